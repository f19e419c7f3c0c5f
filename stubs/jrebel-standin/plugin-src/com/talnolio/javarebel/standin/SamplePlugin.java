/*
 * A small plug-in carried in the stand-in agent jar's plugins/ folder.
 */
package com.talnolio.javarebel.standin;

import org.zeroturnaround.javarebel.Plugin;

public class SamplePlugin implements Plugin {

  public String getId() {
    return "sample";
  }

  public String getName() {
    return "Sample plugin";
  }

  public String getDescription() {
    return "<li>Reloads the sample framework's configuration.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "1.x";
  }

  public String getTestedVersions() {
    return "1.2";
  }
}
