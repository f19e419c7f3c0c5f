/*
 * Parses and orders server version strings of the form prefix-n.n.n-postfix, where each part is
 * optional. A string is split on hyphens, and each part is sorted by a regex into prefix, dotted
 * numeric version or postfix; the numbers are kept as an int array. Ordering compares prefixes
 * first, then numbers component by component, then postfixes. The versionEquals, versionBefore and
 * versionAfter helpers reuse that ordering by building a peer with the same prefix and postfix.
 * Arrays are copied on the way in and out, so an instance cannot be changed after construction.
 */
package com.talnolio.serversetup.investigator.dsl;

import java.util.regex.Pattern;

public class ServerVersion implements Comparable<ServerVersion> {
  
  /**
   * A character class that accepts digits, dots and plus signs, so a part like 4.2.3 counts as a
   * version number while jboss or GA does not.
   */
  private static final Pattern PATTERN_VERSION_NUMBER = Pattern.compile("[[0-9]+\\.]+");
  
  private final String prefix;
  private final int[] version;
  private final String postfix;
  /**
   * True only for the no-arg constructor and for the inputs unknown or empty; compareTo ignores
   * this flag and orders such instances by their UNKNOWN prefix.
   */
  private final boolean unknown;
  
  public ServerVersion() {
    this.prefix = "UNKNOWN";
    this.version = new int[0];
    this.postfix = "";
    this.unknown = true;
  }

  public ServerVersion(String version) {
    if ("unknown".equalsIgnoreCase(version) || "".equals(version)) {
      this.prefix = "UNKNOWN";
      this.version = new int[0];
      this.postfix = "";
      this.unknown = true;
      return;
    }
    // Example: jboss-4.2.3-GA splits into three parts, giving prefix jboss, version [4,2,3] and
    // postfix GA. In 5.1-beta the first of two parts matches the number pattern, so the prefix is
    // empty. A lone hyphen yields no parts, because split drops trailing empty strings.
    String[] splitted = version.split("\\-");
    switch (splitted.length) {
      case 3:
        this.prefix = splitted[0].trim();
        this.version = parseVersionNumber(splitted[1].trim());
        this.postfix = splitted[2].trim();
        break;
      case 2:
        if (PATTERN_VERSION_NUMBER.matcher(splitted[0].trim()).matches()) {
          // <version> <postfix>
          this.prefix = "";
          this.version = parseVersionNumber(splitted[0].trim());
          this.postfix = splitted[1].trim();
        } else {
          if (PATTERN_VERSION_NUMBER.matcher(splitted[1].trim()).matches()) {
            // <prefix> <version>
            this.prefix = splitted[0].trim();
            this.version = parseVersionNumber(splitted[1].trim());
            this.postfix = "";
          } else {
            // <prefix> <postfix>
            this.prefix = splitted[0].trim();
            this.version = new int[0];
            this.postfix = splitted[1].trim();
          }
        }
        break;
      case 1:
        if (PATTERN_VERSION_NUMBER.matcher(splitted[0].trim()).matches()) {
          // only version number
          this.prefix = "";
          this.version = parseVersionNumber(splitted[0].trim());
          this.postfix = "";
        } else {
          // only prefix
          this.prefix = splitted[0].trim();
          this.version = new int[0];
          this.postfix = "";
        }
        break;
      case 0:
        this.prefix = "";
        this.version = new int[0];
        this.postfix = "";
        break;
      default:
        // Four or more hyphen-separated parts, as in a-1-b-c, are rejected.
        throw new IllegalArgumentException("Must have only three parts - <prefix>-<n.u.m.b.e.r>-<postfix> [" + version + ']');
    }
    
    this.unknown = false;
  }

  /**
   * Converts a dotted string to its integer components, so 4.2.3 becomes [4,2,3]; any component
   * that is not an integer aborts the whole parse with a RuntimeException.
   */
  private static int[] parseVersionNumber(String versionString) {
    if (versionString == null || versionString.trim().length() == 0) {
      return new int[0];
    }
    
    String[] upperVersionNumbers = versionString.split("\\.");
    int[] result = new int[upperVersionNumbers.length];
    int index = 0;
    for (String version : upperVersionNumbers) {
      try {
        result[index++] = Integer.parseInt(version.trim());
      }
      catch (NumberFormatException ex) {
        throw new RuntimeException("Can't decode version number [" + versionString + ']');
      }
    }
    return result;
  }

  public ServerVersion(String prefix, int[] version, String postfix) {
    this.prefix = prefix == null ? "" : prefix;
    // Copies the array so later changes by the caller cannot alter this instance.
    this.version = version == null ? new int[0] : version.clone();
    this.postfix = postfix == null ? "" : postfix;
    this.unknown = false;
  }

  public boolean isUnknown() {
    return unknown;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getPostfix() {
    return postfix;
  }

  public int[] getVersion() {
    // Returns a copy so callers cannot change the stored components.
    return version.clone();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(32);
    if (prefix != null && prefix.trim().length() > 0) {
      result.append(prefix);
    }
    
    if (version.length > 0) {
      if (result.length() > 0) {
        result.append('-');
      }
      result.append(versionAsString());
    }
    
    if (postfix != null && postfix.trim().length() > 0) {
      result.append('-').append(postfix);
    }
    
    return result.toString();
  }
  
  public String versionAsString() {
    if (version == null || version.length == 0) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (int i : version) {
      if (!first) {
        result.append('.');
      }
      else {
        first = false;
      }
      result.append(i);
    }
    return result.toString();
  }

  public int compareTo(ServerVersion that) {
    // Different prefixes are ordered by string comparison alone, without looking at the numbers.
    // With equal prefixes, missing trailing components count as 0, so 4.2 equals 4.2.0 and 4.10
    // comes after 4.9; only when all numbers tie does the postfix decide, compared
    // lexicographically.
    if (this.prefix.equals(that.prefix)) {
      int result = 0;
      int[] thatVersion = that.version;
      int maxNum = Math.max(version.length, thatVersion.length);
      for (int i = 0; i < maxNum; i++) {
        int a = (i < version.length ? version[i] : 0);
        int b = (i < thatVersion.length ? thatVersion[i] : 0);
        if (a > b) {
          result = 1;
          break;
        }
        if (a < b) {
          result = -1;
          break;
        }
      }
      if (result != 0) {
        return result;
      }
      return this.postfix.compareTo(that.postfix);
    }
    return this.prefix.compareTo(that.prefix);
  }
  
  /**
   * The peer shares this prefix and postfix, so only the numeric components decide; for 4.2.3,
   * versionEquals(4,2,3,0) is true and so is versionAfter(4,2).
   */
  public boolean versionEquals(int... version) {
    if (version == null) {
      return false;
    }
    return this.compareTo(new ServerVersion(this.prefix, version, this.postfix)) == 0;
  }
  
  public boolean isVersionAtLeast(int... version) {
    // Both checks return false for null, so a null argument gives false here too.
    return versionEquals(version) ||  versionAfter(version);
  }
  
  public boolean versionBefore(int... version) {
    if (version == null) {
      return false;
    }
    return this.compareTo(new ServerVersion(this.prefix, version, this.postfix)) < 0;
  }
  
  public boolean versionAfter(int... version) {
    if (version == null) {
      return false;
    }
    return this.compareTo(new ServerVersion(this.prefix, version, this.postfix)) > 0;
  }

}
