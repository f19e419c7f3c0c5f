package com.talnolio.serversetup.investigator.dsl;

import java.util.Locale;

/**
 * Operating system class. Simplifies the situation by only having the most popular OS's there is.
 * If other OS is used then it's UNKNOWN. If other parameters are needed then other tools must be used.
 */
public enum OperatingSystem {
  WINDOWS, LINUX, MAC_OS, UNKNOWN;

  /**
   * Read once at class load. Lowercased with ENGLISH so the result does not depend on the default
   * locale. A missing property gives "", which is UNKNOWN.
   */
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

  /**
   * Prefix checks, Windows first, e.g. "windows 10" gives WINDOWS and "mac os x" gives MAC_OS.
   */
  public static OperatingSystem current() {
    if (isWindows()) {
      return WINDOWS;
    }
    if (isMac()) {
      return MAC_OS;
    }
    if (isLinux()) {
      return LINUX;
    }
    return UNKNOWN;
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("win");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }
}
