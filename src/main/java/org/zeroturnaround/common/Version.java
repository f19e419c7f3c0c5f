/*
 * Parses version text into three integers and an optional qualifier, falling back to 0.0.0 when
 * the text is null, malformed or holds too large a number. Comparison goes by major, then minor,
 * then micro, so versions that differ only in their qualifier compare as equal.
 */
package org.zeroturnaround.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A major.minor.micro version with an optional qualifier; only the numbers take part in comparison.
 */
public class Version implements Comparable<Version> {

  /**
   * Up to three dot-separated numbers, then an optional qualifier after an optional '.', '-' or
   * '_', with surrounding white space ignored; for example, "6.1-beta" gives 6, 1, 0 and the
   * qualifier "beta".
   */
  private static final Pattern VERSION = Pattern.compile("\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[.\\-_]?(.+?))?\\s*");

  private final int major;
  private final int minor;
  private final int micro;
  private final String qualifier;

  public Version(int major, int minor, int micro, String qualifier) {
    this.major = major;
    this.minor = minor;
    this.micro = micro;
    this.qualifier = qualifier;
  }

  /** Parses 6.0.0, 5.4 or 6.0.0-fake; missing parts are 0, unparsable text gives 0.0.0. */
  public static Version parse(String text) {
    if (text != null) {
      Matcher m = VERSION.matcher(text);
      if (m.matches()) {
        try {
          return new Version(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)), m.group(4));
        } catch (NumberFormatException e) {
          // too large a number
        }
      }
    }
    return new Version(0, 0, 0, null);
  }

  private static int toInt(String part) {
    return part == null ? 0 : Integer.parseInt(part);
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMicro() {
    return micro;
  }

  public String getQualifier() {
    return qualifier;
  }

  @Override
  public int compareTo(Version other) {
    if (major != other.major) {
      return major < other.major ? -1 : 1;
    }
    if (minor != other.minor) {
      return minor < other.minor ? -1 : 1;
    }
    if (micro != other.micro) {
      return micro < other.micro ? -1 : 1;
    }
    return 0;
  }

  @Override
  public String toString() {
    // The qualifier is always written after '-', so "6.1_x" prints as "6.1.0-x".
    return major + "." + minor + "." + micro + (qualifier != null ? "-" + qualifier : "");
  }
}
