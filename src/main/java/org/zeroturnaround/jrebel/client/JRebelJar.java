package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.JarUtil;

/**
 * Encapsulates JRebel specifics for the jrebel.jar (or jrebelNNNN.jar) file.
 *
 */
public class JRebelJar {

  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();
  /**
   * Shared by all instances. Read and written only inside the static synchronized preprocessAgent,
   * so the class lock guards it.
   */
  private static File lastCopyOfNonSpacedAgent = null;
  private final File file;
  private File copiedFile = null;

  /**
   * Accepts only an existing regular file whose manifest specification title is exactly "jrebel".
   * A null, a directory or any other jar fails fast with IllegalArgumentException.
   */
  public JRebelJar(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    } else if (!file.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + file);
    } else if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }

    this.file = file;
  }

  /**
   * @return reference to the jrebel.jar.
   */
  public File getFile() {
    return file;
  }

  public File getCopiedFile() {
    // The final file reference is the per-instance lock guarding copiedFile. Until copyTo
    // succeeds, the original jar is returned.
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  /**
   * Create copy of jrebel-NNNN.jar in the specified dir
   */
  protected File copyTo(File destDir) {
    synchronized (file) {
      // The copy is made at most once per instance. Later calls return the first copy even when a
      // different destDir is passed.
      if (copiedFile != null) {
        return copiedFile;
      } else {
        try {
          File destFile = new File(destDir, "jrebel.jar");
          // An existing destination is removed before copying. The directory is created only when
          // it is missing.
          if (destFile.exists()) {
            destFile.delete();
          } else if (!destDir.exists()) {
            destDir.mkdirs();
          }

          org.apache.commons.io.FileUtils.copyFile(file, destFile);
          copiedFile = destFile;
          return copiedFile;
        } catch (IOException e) {
          // Copy failures surface unchecked, and copiedFile stays null so a later call can retry.
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Check whether contents of lib subfolder of src folder
   * is equal to content of dst counterpart.
   * If not then copy full content of src subfolder into dst.
   */
  private static boolean copyLibFolderIfChanged(File srcFolder, File dstFolder) {
    File from = new File(srcFolder, "lib");
    File to = new File(dstFolder, "lib");
    // A source without a lib folder counts as success, so callers do not fail.
    if (!from.isDirectory()) {
      //nothing to copy
      return true;
    }
    try {
      if (to.isDirectory()) {
        //compare files, if there is any difference then recreate the full content
        boolean recreate = false;
        // Only top-level regular files are compared. Subfolders are neither compared nor copied.
        for (File f : from.listFiles()) {
          if (f.isFile()) {
            long orig = FileUtils.checksumCRC32(f);
            File d = new File(to, f.getName());
            if (!d.isFile() || orig != FileUtils.checksumCRC32(d)) {
              recreate = true;
              break;
            }
          }
        }
        if (recreate) {
          //delete the full folder content (including subfolders if there were detected any) if some file is missing there
          //or differs
          FileUtils.deleteDirectory(to);
        }
      }
      // mkdirs returns false when the folder already exists. In that case its content is cleaned
      // so no stale jars remain. deleteOnExit is registered only for a folder created here.
      if (!to.mkdirs()) {
        //it is not problem if folder still exists, just clean its content
        if (to.isDirectory()) {
          FileUtils.cleanDirectory(to);
        }
      } else {
        to.deleteOnExit();
      }
      log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
      for (File f : from.listFiles()) {
        if (f.isFile()) {
          //copy whole content of /lib
          File newone = new File(to, f.getName());
          FileUtils.copyFile(f, newone);
          // Files are registered after their folder. The JVM deletes in reverse registration
          // order, so files go before the folder.
          newone.deleteOnExit();
          log.info("Copied " + f.getName() + " to " + newone.getAbsolutePath());
        }
      }
      return true;
    } catch (Exception ex) {
      // Any failure is reported as false. Callers turn it into an IOException.
      log.error(ex);
      return false;
    }
  }

  /**
   * Prepare jrebel agent for current JVM instance.
   * If current path to agent has spaces in its path string
   * then make copy to folder strictly without such spaces.
   *
   * @param copyJrebelIfPathHasSpaces is <code>true</code> then for spaces in
   * path a copy of JRebel agent and whole content of /lib subfolder
   * will be copied to some folder without spaces, otherwise doesn't.
   * @param originalAgent origianl agent file that was detected as appropriate
   * to the current system settings.
   * @return original file if there is no spaces or copied folder if spaces are presented.
   */
  public synchronized static File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    if (originalAgent == null) {
      return null;
    } else if (copyJrebelIfPathHasSpaces && doesHaveSpacesInPath(originalAgent)) {
      log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
      // The cached copy is reused only if it still exists and its CRC32 equals the original's.
      // Otherwise a fresh copy goes into a new folder.
      if (lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile()) {
        log.info("Detected path to copy of JRebel agent");
        long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
        long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);
        if (checkSumOriginal == checkSumCopy) {
          log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');
          if (!copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile())) {
            throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + lastCopyOfNonSpacedAgent.getParent() + ']');
          }
          return lastCopyOfNonSpacedAgent;
        }
      }

      log.info("Find accesible non-spaced folder to place a copy of JRebel agent");
      File tempFolder = findNonSpacedAccessibleFolder();
      // With no usable folder, the spaced path is returned rather than failing.
      if (tempFolder == null) {
        log.error("Can;t find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
        return originalAgent;
      } else {
        log.info("Found the folder " + tempFolder);
        // Folder name is ".jr" plus the upper-case hex of the current millis, e.g. 255 gives
        // ".jrFF". Locale.ENGLISH keeps the casing independent of the default locale.
        tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));
        if (!tempFolder.isDirectory() && !tempFolder.mkdirs()) {
          throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');
        } else {
          // Registered before the agent and lib files, so the JVM deletes those files first and
          // the folder is empty when its turn comes.
          tempFolder.deleteOnExit();
        }
        File copyOfAgent = new File(tempFolder, originalAgent.getName());
        log.info("Making copy of the current agent to " + copyOfAgent);
        FileUtils.copyFile(originalAgent, copyOfAgent);
        copyOfAgent.deleteOnExit();
        if (!copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder)) {
          throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + tempFolder.getAbsolutePath() + ']');
        }
        // Cached only after the agent and lib copy both succeeded.
        lastCopyOfNonSpacedAgent = copyOfAgent;

        return copyOfAgent;
      }
    } else {
      return originalAgent;
    }
  }

  /** @param file some file
   * @return <code>true</code> if the absolute path of this file has a space char.
   */
  private static boolean doesHaveSpacesInPath(File file) throws IOException {
    // Only the plain space character counts; tabs and other whitespace do not.
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  /**
   * @return <code>true</code> if folder exists and we have reading, writing and executing
   * rights to this folder
   */
  private static boolean isRWXFolder(File file) throws IOException {
    // Execute permission on a directory is needed to access the entries inside it.
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }

  /**
   * @return the folder given by the system property, or the first folder found by walking up from
   * the temp, configuration and user home folders that has no spaces and is accessible
   */
  private static File findNonSpacedAccessibleFolder() throws IOException {
    // The system property takes precedence. Its folder is returned even if mkdirs fails, and it is
    // not checked for spaces or permissions.
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if (nonspaced != null) {
      log.info("Detected defined system property '" + SYSTEMPROPERTY_NONSPACEDFOLDER + "': " + nonspaced);
      File result = new File(nonspaced);
      if (!result.isDirectory() && !result.mkdirs()) {
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }
      return result;
    } else {
      // Start points are tried in this order; a null property is skipped.
      String[] pathStarts = new String[]{
        System.getProperty("java.io.tmpdir"),
        JRebelConfiguration.getConfigurationDirectory().getAbsolutePath(),
        System.getProperty("user.home")
      };
      File result = null;
      for (String s : pathStarts) {
        if (s == null) {
          continue;
        }
        result = new File(s);
        // Walks up the ancestors until a directory without spaces and with rwx access is found.
        // Walking past the root leaves null, and the next start point is tried.
        while (result != null && result.isDirectory()) {
          if (doesHaveSpacesInPath(result) || !isRWXFolder(result)) {
            result = result.getParentFile();
          } else {
            break;
          }
        }
        if (result != null) {
          break;
        }
      }
      return result;
    }
  }

  /**
   * @return implementer of JRebel entry point
   */
  public String getJRebelImplementation() {
    return JarUtil.getJRebelImplementation(file);
  }

  /**
   * @return implementation title of jrebel.jar / jrebelNNNN.jar
   */
  public String getImplementationTitle() {
    return JarUtil.getJarImplementationTitle(file);
  }

  /**
   * @return implementation version of jrebel.jar / jrebelNNNN.jar
   */
  public String getImplementationVersionString() {
    return JarUtil.getJarImplementationVersionString(file);
  }

  /**
   * @return specification version of jrebel.jar / jrebelNNNN.jar
   */
  public org.zeroturnaround.common.Version getVersion() {
    return JarUtil.getJarSpecificationVersion(file);
  }

  /**
   * @return specification version (string) of jrebel.jar / jrebelNNNN.jar
   */
  public String getVersionString() {
    return JarUtil.getJarSpecificationVersionString(file);
  }

  /**
   * @return specification version (string) of jrebel.jar plus in parenthesis the implementation version
   */
  public String getFullVersionString() {
    // Reads the manifest twice, once per version.
    return JarUtil.getJarSpecificationVersionString(file) + " (" + JarUtil.getJarImplementationVersionString(file) + ")";
  }

}
