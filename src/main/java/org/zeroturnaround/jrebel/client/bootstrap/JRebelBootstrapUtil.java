/*
 * Finds or builds the JRebel bootstrap jar for a given JVM. The public getBootstrapPath looks in a
 * cache keyed by the JRebel implementation version and the JVM's detailed version. When there is
 * no usable entry, it falls back to generating a new jar. Generation makes sure the cache
 * directory exists, then runs a child Java process on the JRebel jar under the progress monitor,
 * writing to a time-based file name in that directory. A generated path is stored back in the
 * cache unless the JVM version is unknown.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Util to generate bootstrap cache.
 */
public class JRebelBootstrapUtil {

  public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

  private static final String JREBEL_BOOTSTRAP_JAR = "jrebel-bootstrap.jar";

  /**
   * Gets desired JRebel bootstrap jar path, if generated bootstrap could not be found generates it.
   */
  public static String getBootstrapPath(final JRebel jrebel, final JavaVM jvm, ProgressMonitor monitor) throws Exception {
    monitor.subTask("Looking up JRebel bootstrap jar");
    BootstrapCache cache = new BootstrapCache(jrebel);
    String javaVersion = jvm.getDetailedVersion();
    // Without a detailed version no cache key can be built, so every such call generates a fresh
    // jar and nothing is stored.
    if (javaVersion == null) {
      JRebelClientAdapter.getInstance().info("Can't recognize JVM version to use bootstrap cache");
      String bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
      // no cache
      JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapPath);
      return bootstrapPath;
    }
    BootstrapKey key = new BootstrapKey(jrebel.getImplementationVersion(), javaVersion);
    if (cache.containsKey(key)) {
      JRebelClientAdapter.getInstance().info("JVM bootstrap cache contains cached bootstrap version");
      String bootstrapPath = cache.get(key);
      // A cached entry may point to a file deleted since it was stored; then a new jar is
      // generated and its path replaces the stale entry under the same key.
      if (!new File(bootstrapPath).exists()) {
        // generate
        bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
        JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapPath);
        cache.put(key, bootstrapPath);
      }
      return bootstrapPath;
    }
    JRebelClientAdapter.getInstance().info("Bootstrap couldn't be found in cache");
    // generate
    String bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
    JRebelClientAdapter.getInstance().info("Generated JRebel bootstrap jar: " + bootstrapPath);
    cache.put(key, bootstrapPath);
    return bootstrapPath;
  }

  private static String generateBootstrap(final JRebel jrebel, final JavaVM jvm, ProgressMonitor monitor) throws Exception {
    File bootstrapDir = jrebel.getBootstrapCacheDir();
    // The child process writes into this directory, so it is created up front, together with any
    // missing parents.
    if (!bootstrapDir.exists()) {
      JRebelClientAdapter.getInstance().info("Creating bootstrap cache : " + bootstrapDir.getAbsolutePath());
      bootstrapDir.mkdirs();
    }
    // The generation runs as a long-running subtask of the monitor, and the path returned by the
    // task becomes this method's result.
    return monitor.syncExecLongRunningSubTask("Generating new JRebel bootstrap jar", new ProgressMonitor.Task<String, Exception>() {

      @Override
      public String run(ProgressMonitor monitor) throws Exception {
        // Delegates to the overload that builds the command line, picking the variant from the
        // JRebel griffin flag.
        return generateBootstrap(jrebel, jvm, jrebel.isGriffin());
      }
    });
  }

  private static String getBootstrapPath(final JRebel jrebel) throws Exception {
    String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
    String uniqueFilename = getUniqueFilename();
    return bootstrapDir + File.separator + uniqueFilename;
  }

  private static String generateBootstrap(final JRebel jrebel, final JavaVM jvm, boolean griffin) throws Exception {
    JRebelClientAdapter.getInstance().info("Bootstrap generating [" + jrebel.getVersionString() + ", " + jvm.getJavaVersion() + ", griffin=" + griffin + ']');
    // The target path is chosen before the child starts and passed on its command line, so the
    // caller learns it without parsing the child's output.
    String bootstrapPath = getBootstrapPath(jrebel);
    List<String> args;
    // Both variants run the JRebel jar itself with -jar. The griffin one names the output through
    // rebel.griffin properties and also loads the jar as a java agent; the other passes the output
    // as rebel.bootstrap.
    if (griffin) {
      args = Arrays.asList(
          jvm.pathToJavaExe(),
          "-Drebel.griffin.bootstrap_run=true",
          "-Drebel.griffin.bootstrap_path=" + bootstrapPath,
          "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
          "-jar",
          jrebel.getJarFile().getAbsolutePath()
      );
    } else {
      args = Arrays.asList(
          jvm.pathToJavaExe(),
          "-Drebel.bootstrap=" + bootstrapPath,
          "-jar",
          jrebel.getJarFile().getAbsolutePath()
      );
    }
    JRebelClientAdapter.getInstance()
      .info("Bootstrap generation args: " + args);
    SafeExec exec = new SafeExec("UTF-8");
    SafeExec.ExecResult result = exec.exec(args.toArray(new String[args.size()]));
    boolean generationSucceeded = false;
    // A non-zero exit logs both output streams as an error and ends in an exception; a zero exit
    // logs them as info and returns the chosen path.
    if (result.exitCode != 0) {
      JRebelClientAdapter.getInstance().error("Bootstrap generator exited with error code " + result.exitCode + ", output from command was:\n" + result.output
          + "\n\nError stream output was:\n" + result.errorOutput);
    } else {
      JRebelClientAdapter.getInstance().info("Bootstrap generator output was:\n" + result.output + "\n\nError stream output was:\n" + result.errorOutput);
      generationSucceeded = true;
    }
    if (!generationSucceeded) {
      throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    }
    return bootstrapPath;
  }

  private static String getUniqueFilename() {
    StringBuilder sb = new StringBuilder();
    sb.append(JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX);
    // The name depends only on the clock, e.g. time 12345 gives "_jrebel_bootstrap_12345.jar".
    sb.append(System.currentTimeMillis());
    sb.append(".jar");
    return sb.toString();
  }

}
