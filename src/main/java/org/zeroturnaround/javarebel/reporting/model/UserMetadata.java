/*
 * Holds who is using JRebel and from which IDE: the user, the IDE, its product name and version,
 * and the IDE plugin's version, as public final fields.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadata {

  public final String rebelUser;
  public final String ide;
  public final String ideProduct;
  public final String ideVersion;
  public final String idePluginVersion;

  public UserMetadata(String rebelUser, String ide, String ideProduct, String ideVersion, String idePluginVersion) {
    this.rebelUser = rebelUser;
    this.ide = ide;
    this.ideProduct = ideProduct;
    this.ideVersion = ideVersion;
    this.idePluginVersion = idePluginVersion;
  }
}
