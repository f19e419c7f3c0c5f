/*
 * On Windows, rewrites a path so each directory name containing spaces becomes its short name,
 * read from "dir /X" run on the parent directory. The public entry point logs any exception and
 * returns the original path. Results are cached per input path under a class-wide lock. The
 * recursive helper walks from the deepest element up to the root, building the rewritten tail in a
 * remainder string, then prefixes the root. A final element that is a file keeps its name.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class ShortFilenameUtil {

  private static JRebelClientAdapter log = JRebelClientAdapter.getInstance();
  final private static Pattern dirPattern = Pattern.compile("<(.+)>");
  private static HashMap<String, String> pathCache = new HashMap<String, String>();

  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if(EnvironmentUtil.isWindows()) {
      try {
        return getShortFilenamePath(path);
      } catch(Exception e) {
        JRebelClientAdapter.getInstance().error("Couldn't replace path names with short names in '" + path + "': " + e.getMessage());
      }
    }
    return path;
  }

  static synchronized String getShortFilenamePath(String path) throws IOException {
    // Null or blank results are not cached, so those paths are recomputed on every call.
    String shortFilenamePath = pathCache.get(path);
    if (shortFilenamePath == null) {
      shortFilenamePath = getShortFilenamePath(new File(path), true);
      if (shortFilenamePath != null && !shortFilenamePath.trim().isEmpty()) {
        pathCache.put(path, shortFilenamePath);
        log.info("To short filename [" + path + "] -> [" + shortFilenamePath + "]");
      }
    }
    return shortFilenamePath;
  }

  static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces) throws IOException {
    return getShortFilenamePath(path, replaceOnlyIfSpaces, null);
  }

  private static String getShortFilenamePath(File path, boolean replaceOnlyIfSpaces, String remainder) throws IOException {
    // At the root the accumulated tail is appended directly, with no separator added here.
    if (path.getParent() == null) {
      return remainder == null ? path.toString() : path.toString() + remainder;
    }

    String name = path.getName();
    String prefix = path.getParent();

    // Ignore files.
    if (remainder == null && path.isFile()) {
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, name);
    }

    // Skip dirs without spaces.
    if (replaceOnlyIfSpaces && !name.contains(" ")) {
      String newRemainder = remainder == null ? name : name + File.separator + remainder;
      return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
    }

    // Parse short name from dir
    String shortFilename = parseDirX(prefix, name);
    String newRemainder = remainder == null ? shortFilename : shortFilename + File.separator + remainder;
    return getShortFilenamePath(new File(prefix), replaceOnlyIfSpaces, newRemainder);
  }

  private static String parseDirX(String prefix, String name) throws IOException {
    String output = SafeExec.execute("cmd", "/C", "dir", "/X", prefix).output;
    return findShortDirName(name, output.split("\n"));
  }

  // In "dir /X" output the short name precedes the long name after the <...> marker.
  protected static String findShortDirName(String name, String[] lines) {
    for (String line : lines) {
      Matcher m = dirPattern.matcher(line);
      if (m.find()) {
        int i = m.end(0);
        String dirNames = line.substring(i);
        // Collapsing spaces and splitting once leaves the short name in names[0] and the long name
        // last. When an entry has no short name, both are the same single token.
        dirNames = dirNames.replaceAll(" +", " ").trim();
        String[] names = dirNames.split(" ", 2);
        // The match ignores case, so a differently cased name still finds its entry.
        if (names[names.length - 1].equalsIgnoreCase(name)) {
          return names[0];
        }
      }
    }
    return name;
  }

}
