/*
 * Describes one detected server installation: its root folder, type, version, optional domain
 * folders and optional extra named string lists. All values are fixed at construction; the map is
 * copied into an unmodifiable view and lists handed out by getExtraProperty are read-only
 * wrappers.
 */
package com.talnolio.serversetup.investigator.dsl;

import com.talnolio.serversetup.investigator.assertions.Assertion;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container descriptor class
 */
public class ContainerInfo {

  public static final String EXTRA_JAVAHOME = "java.home";

  private final ServerVersion version;
  private final ServerType type;
  private final File root;
  private final File[] domainFolders;
  private final Map<String, List<String>> extraProperties;

  public ContainerInfo(File root, ServerType type, ServerVersion version, File[] domainFolders) {
    this(root, type, version, domainFolders, null);
  }

  public ContainerInfo(File root, ServerType type, ServerVersion version, File[] domainFolders, Map<String, List<String>> extraProperties) {
    // Root, type and version are required and a null one throws NullPointerException; domain
    // folders and extra properties may be null.
    Assertion.notNulls(root, type, version);

    this.version = version;
    this.type = type;
    this.root = root;
    // Cloned so later changes to the caller's array do not show here; null stays null rather than
    // becoming an empty array.
    this.domainFolders = domainFolders == null ? null : domainFolders.clone();
    if (extraProperties != null) {
      // The copy is shallow: the map is new, but its list values are the caller's own lists.
      this.extraProperties = Collections.unmodifiableMap(new HashMap<String, List<String>>(extraProperties));
    } else {
      this.extraProperties = java.util.Collections.emptyMap();
    }
  }

  /**
   * Retrieves extra container information
   * 
   * @param propertyName
   * @return property values (immutable) or null
   */
  public List<String> getExtraProperty(String propertyName) {
    // An unknown name returns null, not an empty list.
    List<String> result = extraProperties.get(propertyName);
    if (result != null) {
      return Collections.unmodifiableList(result);
    }
    return result;
  }

  /**
   * @return the root
   */
  public File getRoot() {
    return root;
  }

  /**
   * @return the domainFolders
   */
  public File[] getDomainFolders() {
    return domainFolders;
  }

  /**
   * @return the version
   */
  public ServerVersion getVersion() {
    return version;
  }

  /**
   * @return the type
   */
  public ServerType getType() {
    return type;
  }

  @Override
  public String toString() {
    // Joins the type's display name and the version text with a space, e.g. Tomcat followed by the
    // version's own toString.
    return type.displayName() + " " + version.toString();
  }

}
