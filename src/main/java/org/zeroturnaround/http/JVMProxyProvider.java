/*
 * Finds the proxy for a URL from the standard JVM http.proxy* system properties. The properties
 * are read on each call, so changes take effect on the next request. The host is matched against
 * the pipe-separated http.nonProxyHosts list, where an entry may be exact, "*", a "*suffix", a
 * "prefix*" or a "*middle*" pattern.
 */
package org.zeroturnaround.http;

import java.net.URL;

/** Uses JVM Proxy settings. */
public class JVMProxyProvider implements ProxyProvider {
  
  public ProxySettings getProxyFor(URL url) {
		String proxyHost = System.getProperty("http.proxyHost");
		// Example: with nonProxyHosts "localhost|*.lan", host "build.lan" matches "*.lan" by
		// suffix, so the method returns null and the request goes direct.
		if (!shouldProxy(url.getHost(), proxyHost, System.getProperty("http.nonProxyHosts", ""))) {
			return null;
		}
		if (proxyHost == null || "".equals(proxyHost)) {
			return null;
		}
		int proxyPort;
		try {
	    // A missing or unparsable port falls back to 80.
	    proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
    }
		catch (Exception e) {
			proxyPort = 80;
    }
		return new ProxySettings(
		    proxyHost,
		    proxyPort,
		    System.getProperty("http.proxyUser"),
		    System.getProperty("http.proxyPassword", "").toCharArray()
		);
  }
	
	public static boolean shouldProxy(String host, String proxyHost, String nonProxyHostsString) {
		if (proxyHost == null) return false;
		if (nonProxyHostsString == null || nonProxyHostsString.length() == 0) return true;
		String[] nonProxyHosts = nonProxyHostsString.split("\\|");
		return !arrayContains(nonProxyHosts, host);
	}
    
  public static boolean arrayContains(String[] arr, String val) {
	  if (arr == null || val == null) return false;
	  for (int i = 0; i < arr.length; i++) {
	    String s = arr[i];
	    // The check for "*" must come first. For a lone "*", substring(1, 0) in the next branch
	    // would throw.
	    if (
	      s.equals("*") 
	          || (s.startsWith("*") && s.endsWith("*")
	              && val.indexOf(s.substring(1, s.length() - 1)) != -1)
	      || (s.startsWith("*") 
	          && val.endsWith(s.substring(1)))
	      || (s.endsWith("*") 
	          && val.startsWith(s.substring(0, s.length() - 1)))
	      || s.equals(val)
	    )
	    {
	      return true;
	    }
	  }
	  return false;
	}
}
