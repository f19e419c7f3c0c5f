/*
 * Holds the CDI bean descriptor file name and its path inside an exploded web application.
 */
package org.zeroturnaround.javarebel.weld;

public final class CDIConstants {

  private CDIConstants() {}

  public static String BEAN_DESCRIPTOR_FILENAME = "beans.xml";

  public static String BEANS_XML_LOCATION_IN_WAR =
      "WEB-INF/" + BEAN_DESCRIPTOR_FILENAME;
}
