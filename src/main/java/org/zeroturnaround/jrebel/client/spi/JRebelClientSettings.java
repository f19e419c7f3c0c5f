/*
 * Base settings: defines property-name constants, reports network proxy use for licensing as on,
 * and returns null for every property. The buffering adapter hands out a fresh instance when no
 * host adapter is set.
 */
package org.zeroturnaround.jrebel.client.spi;

public class JRebelClientSettings {
  public final static String PROPERTY_REBEL_ENV_IDE           = "rebel.env.ide";
  public final static String PROPERTY_REBEL_ENV_IDE_PRODUCT   = "rebel.env.ide.product";
  public final static String PROPERTY_REBEL_ENV_IDE_VERSION   = "rebel.env.ide.version";
  public final static String PROPERTY_REBEL_VERSION           = "rebel.version";

  public final static String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION  = "rebel.env.ide.plugin.version";
  
  
  public boolean isUsingNetworkProxyForLicensing() {
    return true;
  }
  /**
   * @return the named property, or null by default
   */
  public String getProperty(String name) {
    return null;
  }


}
