package org.zeroturnaround.javarebel;

/**
 * A JRebel plug-in, named by the {@code JavaRebel-Plugin} attribute of its jar's manifest.
 */
public interface Plugin {

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();
}
