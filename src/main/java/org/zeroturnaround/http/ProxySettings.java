/*
 * Holds the host, port, user and password for an HTTP proxy as public final fields set once by the
 * constructor.
 */
package org.zeroturnaround.http;

public class ProxySettings {

  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final char[] proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, char[] proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }
}
