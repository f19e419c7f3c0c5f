/*
 * A value key for a bootstrap jar, built from two version strings and used where keys are compared
 * or hashed.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

/**
 * Identifies a bootstrap jar: the JRebel implementation version and the detailed Java version it was made for.
 */
public class BootstrapKey {

  private final String jrebelImplementationVersion;
  private final String detailedJavaVersion;

  public BootstrapKey(String jrebelImplementationVersion, String detailedJavaVersion) {
    this.jrebelImplementationVersion = jrebelImplementationVersion;
    this.detailedJavaVersion = detailedJavaVersion;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BootstrapKey)) {
      return false;
    }
    BootstrapKey other = (BootstrapKey) obj;
    // String.valueOf maps null to "null", so two keys with null in the same place are equal
    // without a separate null check.
    return String.valueOf(jrebelImplementationVersion).equals(String.valueOf(other.jrebelImplementationVersion))
        && String.valueOf(detailedJavaVersion).equals(String.valueOf(other.detailedJavaVersion));
  }

  @Override
  public int hashCode() {
    // Hashing toString keeps hashCode consistent with equals, since both treat null as the text
    // "null".
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return jrebelImplementationVersion + "|" + detailedJavaVersion;
  }
}
