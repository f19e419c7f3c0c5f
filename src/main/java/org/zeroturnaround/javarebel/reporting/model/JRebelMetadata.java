/*
 * Immutable holder pairing the core and version strings that statistics messages report.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class JRebelMetadata {

  public final String core;
  public final String version;

  public JRebelMetadata(String core, String version) {
    this.core = core;
    this.version = version;
  }
}
