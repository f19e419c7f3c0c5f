/*
 * Exposes four request details: the full URL, the URI, the method and the query string.
 */
package org.zeroturnaround.javarebel;

public interface RebelHttpServletRequest {

  public StringBuffer getRequestURL();

  public String getRequestURI();

  public String getMethod();

  public String getQueryString();

}
