/*
 * Tells the operating system family from the os.name property, and whether an architecture string
 * names a 64-bit one.
 */
package org.zeroturnaround.jrebel.client.common;

import java.util.Locale;

public class EnvironmentUtil {

  private static String osName() {
    // A missing os.name becomes the empty string, which matches no family; English lower-casing
    // keeps results independent of the default locale.
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  }

  public static boolean isWindows() {
    return osName().startsWith("win");
  }

  public static boolean isLinux() {
    return osName().startsWith("linux");
  }

  public static boolean isMac() {
    return osName().startsWith("mac");
  }

  public static boolean is64Bit(String osArch) {
    return osArch != null && osArch.contains("64");
  }
}
