/*
 * Resolves an environment variable as set by a JBoss configuration script; getJavaHome asks for
 * JAVA_HOME. The script is bin/<scriptName>.conf on Unix or bin/<scriptName>.conf.bat on Windows.
 * A generated helper script in tmpDir sources that file when it exists and echoes the variable.
 * The last output line is returned, and an empty line or an IOException gives none.
 */
package org.zeroturnaround.common.server.jboss;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JBossVariables {
  private static final String JAVA_HOME = "JAVA_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;
  private final String scriptName;

  public JBossVariables(File serverHome, String scriptName, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
    this.scriptName = scriptName;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromEnv(JAVA_HOME, env);
  }

  public Maybe<String> resolveVariableFromEnv(String name, Map<String, String> env) {
    try {
      final boolean windows = EnvironmentUtil.isWindows();
      // This is the extension of the server's configuration script, which differs from the
      // helper's own .bat or .sh extension chosen in makeResolverScript.
      final String ext = windows ? ".conf.bat" : ".conf";

      File resolverScript = makeResolverScript(name, windows);

      // echo the value of the variable
      String confScript = new File(serverHome, "bin/" + scriptName + ext).getAbsolutePath();
      // Only the configuration script path is passed, so it arrives as %1 or $1; e.g. scriptName
      // "run" on Unix gives serverHome/bin/run.conf.
      org.zeroturnaround.common.exec.SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), confScript);
      String output = result.lastLineOfOutput();
      return !output.isEmpty() ? Maybe.some(output) : Maybe.<String>none();
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    return Maybe.none();
  }

  private File makeResolverScript(String name, boolean windows) throws IOException {
    String command = null;
    // @echo off stops the batch file from echoing its commands, so the variable's value is what
    // gets printed; a missing configuration file is skipped.
    if (windows) {
      command =
        "@echo off\n" +
        "@if exist \"%1\" call \"%1\"\n" +
        "@echo %" + name + "%";
    }
    else {
      // The file is sourced with . so its assignments are visible to the echo that follows in the
      // same shell; the -r test skips it when it cannot be read.
      command =
        "if [ -r \"$1\" ]; then\n" +
        " . \"$1\"\n" +
        "fi\n" +
        "echo $" + name;
    }

    final String ext = windows ? ".bat" : ".sh";
    File resolverScript = new File(tmpDir, "resolve_env_jboss_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

  public static void main(String[] args) {
    JBossVariables vars = new JBossVariables(new File("C:/opt/containers/jboss-6.1.0.Final"), "run", new File("C:/tmp"), Collections.<String, String>emptyMap());
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      System.out.println("JAVA_HOME=" + javaHome.get());
    }
  }
}
