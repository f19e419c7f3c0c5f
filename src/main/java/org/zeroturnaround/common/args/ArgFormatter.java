/*
 * Formats command-line values and paths in one of three fixed modes picked through the shared
 * constants: left unchanged, wrapped in double quotes, or with paths rewritten by the
 * short-file-name utility. In formatPath the short-name mode wins over quoting, though no constant
 * turns both on.
 */
package org.zeroturnaround.common.args;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.ShortFilenameUtil;

public class ArgFormatter {

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  // identity
  public static final ArgFormatter ID = new ArgFormatter(false, false);
  // add quotes to values with spaces
  public static final ArgFormatter QUOTED = new ArgFormatter(false, true);

  // replace paths with Windows short names
  public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter(true, false);

  // use MSDOS path short names (8.3) (Windows only)
  private final boolean useWindowsShortNames;
  // escape values using quotes if they contain spaces
  private final boolean useQuotes;

  /**
   * The first flag is stored as useWindowsShortNames; the constructor is private, so the three
   * constants are the only instances.
   */
  private ArgFormatter(boolean ifWindowsReplaceSpacesWithShortNames, boolean useQuotes) {
    useWindowsShortNames = ifWindowsReplaceSpacesWithShortNames;
    this.useQuotes = useQuotes;
  }

  public String formatValue(String val) {
    // Quoting applies only when the value holds a space, and val must not be null in quoting mode.
    if (useQuotes && val.contains(" ")) {
      // Inner quotes are backslash-escaped, e.g. a b"c becomes "a b\"c".
      String cooked = "\"" + val.replace("\"", "\\\"") + "\"";
      log.debug("ArgFormatter.formatValue: [" + val + "] -> [" + cooked + "]");
      return cooked;
    } else {
      return val;
    }
  }

  public String formatPath(String path) {
    if (useWindowsShortNames) {
      path = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(path);
    } else if (useQuotes) {
      String orgPath = path;
      // Trailing backslashes are stripped so none sits right before the closing quote, e.g. C:\My
      // Dir\ becomes "C:\My Dir". Unlike formatValue, every path is quoted in this mode, even one
      // with no spaces.
      while (path != null && path.endsWith("\\")) {
        path = path.substring(0, path.length() - 1);
      }
      path = "\"" + path + "\"";
      log.debug("ArgFormatter.formatPath w quotes: [" + orgPath + "] -> [" + path + "]");
    }
    return path;
  }

  @Override
  public String toString() {
    return "ArgFormatter (useWindowsShortNames=" + useWindowsShortNames + ",useQuotes=" + useQuotes + ')';
  }
}
