/*
 * Determines a Tomcat server's Java home from JRE_HOME as its bin/setenv and bin/setclasspath
 * scripts leave it. getJavaHome writes a helper script to tmpDir and runs it with the two script
 * paths as arguments. It accepts the last output line only when JavaHomeJVM.isValid approves it.
 * Otherwise, or on an IOException, which is logged, it returns none.
 */
package org.zeroturnaround.common.server.tomcat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.server.JavaHomeResolver;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Resolves the Java home by sourcing the server's setenv and setclasspath scripts
 * and reading the resulting JRE_HOME.
 */
public class CatalinaJavaHomeResolver implements JavaHomeResolver {

  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;

  public CatalinaJavaHomeResolver(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  @Override
  public Maybe<String> getJavaHome() {
    try {
      final boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";
      File resolverScript = makeResolverScript(JRE_HOME, windows);
      String setenv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setclasspath = new File(serverHome, "bin/setclasspath" + ext).getAbsolutePath();
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), setenv, setclasspath);
      String javaHome = result.lastLineOfOutput();
      // Only output that JavaHomeJVM.isValid accepts is returned; a plain emptiness check is not
      // enough here.
      return JavaHomeJVM.isValid(javaHome) ? Maybe.some(javaHome) : Maybe.<String>none();
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    return Maybe.none();
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command = null;
    // Both variants clear CLASSPATH first so a value already in the environment does not flow into
    // the sourced scripts. setenv is optional, guarded by an existence or readability test, while
    // setclasspath is always loaded after it, so its assignments win.
    if (windows) {
      command =
        "@echo off\n" +
          "SET CLASSPATH=\n" +
          "if exist \"%1\" call \"%1\"\n" +
          "call \"%2\"\n" +
          "echo %" + name + "%";
    }
    else {
      command =
        "CLASSPATH=\n" +
          "if [ -r \"$1\" ]; then\n" +
          " . \"$1\"\n" +
          "fi\n" +
          ". \"$2\"\n" +
          "echo $" + name;
    }
    final String ext = windows ? ".bat" : ".sh";
    // The file name does not include name, so every call writes to the same helper file.
    File resolverScript = new File(tmpDir, "resolve_JAVA_HOME_catalina" + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

  /**
   * Runs the resolver against a fixed Tomcat directory with an empty environment map and prints
   * the result only when one is found.
   */
  public static void main(String[] args) {
    CatalinaJavaHomeResolver vars = new CatalinaJavaHomeResolver(new File("M:/opt/apache-tomcat-7.0.12"), new File("C:/tmp"), Collections.<String, String>emptyMap());
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      System.out.println("JAVA_HOME=" + javaHome.get());
    }
  }

}
