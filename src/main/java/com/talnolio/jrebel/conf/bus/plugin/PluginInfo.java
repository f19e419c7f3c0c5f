/*
 * Read-only description of one plugin. It is Serializable so that whole collections can be stored
 * in, and loaded from, the cache file with object streams.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.Serializable;

public interface PluginInfo extends Serializable {

  public String getJarName();

  public String getClassName();

  public String getId();

  public String getName();

  public String getDescription();

  public String getAuthor();

  public String getWebsite();

  public Item getCategory();

  public String getSupportedVersions();

  public String getTestedVersions();

  public boolean isEnabledByDefault();

  /**
   * In the shown implementation this is always the negation of isEnabledByDefault.
   */
  public boolean isDisabledByDefault();

  public boolean is3rdParty();

  public boolean isCorePlugin();

  public boolean isHtmlDescription();

  public boolean isServerPlugin();

  public boolean isFrameworkPlugin();

  public boolean isMiscellaneousPlugin();

}
