/*
 * Mutable holder behind PluginInfo, filled by setters while a plugin jar is inspected and while
 * properties are applied, then serialized into the cache. Several answers are derived rather than
 * stored: disabled-by-default negates enabled-by-default, third-party means an author is set, and
 * the category tests compare against fixed constants.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginInfoImpl implements PluginInfo {

  /**
   * Kept fixed so that cache files written earlier still deserialize while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private String jarName;
  private String className;
  private String id;
  private String name;
  private String description;
  private String author;
  private String website;

  /**
   * Entries start in the default category until a properties token or a setter replaces it.
   */
  private Item category = PluginCategory.DEFAULT;
  /**
   * Stays false unless a true token in the properties file sets it, so plugins count as disabled
   * by default.
   */
  private boolean enabledByDefault = false;
  private boolean corePlugin = false;
  private boolean htmlDescription;
  private String supportedVersions;
  private String testedVersions;

  public String getJarName() {
    return jarName;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public Item getCategory() {
    return category;
  }

  /**
   * Accepts null, which the category tests then treat as no match.
   */
  public void setCategory(Item category) {
    this.category = category;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  public boolean isDisabledByDefault() {
    return !isEnabledByDefault();
  }

  public boolean isCorePlugin() {
    return corePlugin;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }

  public boolean is3rdParty() {
    // Any non-null author returned by the plugin marks it as third-party.
    return getAuthor() != null;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public void setHtmlDescription(boolean htmlDescription) {
    this.htmlDescription = htmlDescription;
  }

  public String getSupportedVersions() {
    return supportedVersions;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public String getTestedVersions() {
    return testedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public boolean isServerPlugin() {
    // Calling equals on the constant means a null category yields false instead of throwing.
    return PluginCategory.SERVER.equals(getCategory());
  }

  public boolean isFrameworkPlugin() {
    return PluginCategory.FRAMEWORK.equals(getCategory());
  }

  public boolean isMiscellaneousPlugin() {
    return PluginCategory.MISC.equals(getCategory());
  }

  @Override
  public String toString() {
    // Insertion order keeps the printed fields in this fixed sequence; the versions and the HTML
    // flag are left out.
    Map<String, Object> data = new LinkedHashMap<String, Object>();
    data.put("jarName", getJarName());
    data.put("className", getClassName());
    data.put("id", getId());
    data.put("name", getName());
    data.put("description", getDescription());
    data.put("author", getAuthor());
    data.put("website", getWebsite());
    data.put("category", getCategory());
    data.put("enabledByDefault", isEnabledByDefault());
    data.put("core", isCorePlugin());
    return "PluginInfo " + data;
  }

}
