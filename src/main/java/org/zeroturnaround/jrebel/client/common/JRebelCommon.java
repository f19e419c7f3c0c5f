/*
 * Resolves JRebel's base directory once per process and caches it. The lookup tries the
 * rebel.metadata.path property, then rebel.base, then the REBEL_BASE environment variable.
 * Otherwise it uses .jrebel under the user's home directory, and it creates the chosen directory
 * when it is missing.
 */
package org.zeroturnaround.jrebel.client.common;

import java.io.File;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelCommon {

  private static final String PARAMETER_USER_HOME = "user.home";
  private static final String USER_HOME_JREBEL_DIR = ".jrebel";

  /**
   * System property that can be used to override REBEL_BASE
   */
  public static final String PARAMETER_REBEL_METADATA_PATH = "rebel.metadata.path";

  /**
   * Environment variable holding the location of JRebel's base directory
   */
  private static final String ENV_REBEL_BASE = "REBEL_BASE";
  private static final String PARAMETER_REBEL_BASE = "rebel.base";

  /**
   * Set on the first getUserHomeDir call and reused after that, so later changes to the properties
   * or environment are not seen.
   */
  private static File cachedRebelBaseDir = null;

  /**
   * Returns JRebel's base directory, resolved on first call and cached afterwards.
   *
   * @return JRebel base directory
   */

  public synchronized static File getUserHomeDir() {
    if (cachedRebelBaseDir == null) {
      cachedRebelBaseDir = getUserHomeDirInternal();
    }
    return cachedRebelBaseDir;
  }

  private static File getUserHomeDirInternal() {
    JRebelClientAdapter log = JRebelClientAdapter.getInstance();
    String path = System.getProperty(PARAMETER_REBEL_METADATA_PATH);
    String source = PARAMETER_REBEL_METADATA_PATH;

    // Blank or whitespace-only values count as unset, so the next source is tried.
    if (path == null || path.trim().isEmpty()) {
      path = System.getProperty(PARAMETER_REBEL_BASE);
      source = PARAMETER_REBEL_BASE;
    }
    if (path == null || path.trim().isEmpty()) {
      path = System.getenv(ENV_REBEL_BASE);
      source = ENV_REBEL_BASE;
    }
    // For example, with rebel.metadata.path set to spaces and rebel.base set to " /opt/jr ",
    // rebel.base is used and /opt/jr is returned after trimming.
    if (path != null && !path.trim().isEmpty()) {
      log.info("Found rebel home from " + source + "=" + path);
      File ret = new File(path.trim());
      // A failed creation or a path that is not a directory only logs an error; the File is still
      // returned.
      if (!ret.exists()) {
        if (!ret.mkdirs()) {
          log.error("JRebel base directory [" + path + "] could not be created");
        }
      } else if (!ret.isDirectory()) {
        log.error("JRebel base directory [" + path + "] is not a directory");
      }
      return ret;
    }
    File fallbackDir = new File(System.getProperty(PARAMETER_USER_HOME), USER_HOME_JREBEL_DIR);
    if (!fallbackDir.exists()) {
      if (!fallbackDir.mkdirs()) {
        log.error("JRebel base directory [" + fallbackDir.getAbsolutePath() + "] could not be created");
      }
    }
    log.info("Using rebel home [" + fallbackDir.getAbsolutePath() + "]");
    return fallbackDir;
  }
}
