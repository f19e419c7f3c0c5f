/*
 * Resolves an environment variable the way a Geronimo server's startup scripts would set it;
 * getJavaHome asks for JRE_HOME. A helper script is written to tmpDir and run with serverHome's
 * bin/setenv and bin/setjavaenv paths as its two arguments. It loads both and echoes the variable,
 * and the last line printed becomes the result. An empty value or an IOException gives none.
 */
package org.zeroturnaround.common.server.geronimo;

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

public class GeronimoVariables {
  private static final String JRE_HOME = "JRE_HOME";

  private final File serverHome;
  private final File tmpDir;
  private final Map<String, String> env;

  public GeronimoVariables(File serverHome, File tmpDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.tmpDir = tmpDir;
    this.env = env;
  }

  public Maybe<String> getJavaHome() {
    return resolveVariableFromEnv(JRE_HOME, env);
  }

  /**
   * The helper script runs with the env argument, not the field; getJavaHome passes the field.
   */
  public Maybe<String> resolveVariableFromEnv(String name, Map<String, String> env) {
    try {
      final boolean windows = EnvironmentUtil.isWindows();
      String ext = windows ? ".bat" : ".sh";
      // The helper is rewritten on every call at a path fixed by the name, so earlier copies are
      // overwritten; e.g. JRE_HOME on Windows gives resolve_env_geronimo_JRE_HOME.bat.
      File resolverScript = makeResolverScript(name, windows);
      String setEnv = new File(serverHome, "bin/setenv" + ext).getAbsolutePath();
      String setJavaEnv = new File(serverHome, "bin/setjavaenv" + ext).getAbsolutePath();
      SafeExec.ExecResult result = SafeExec.execute(env, resolverScript.getAbsolutePath(), setEnv, setJavaEnv);
      String output = result.lastLineOfOutput();
      // Output is checked only for emptiness, so any non-empty last line is returned.
      return !output.isEmpty() ? Maybe.some(output) : Maybe.<String>none();
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    return Maybe.none();
  }

  /**
   * Generate script that sources environment script and echoes value of a variable
   */
  private File makeResolverScript(String name, boolean windows) throws IOException {
    final String ext = windows ? ".bat" : ".sh";
    String command = null;
    // Each batch line starts with @ so its command is not echoed; setenv (%1) is called only if it
    // exists, while setjavaenv (%2) is always called.
    if (windows) {
      command =
        "@if exist \"%1\" call \"%1\"\n" +
        "@call \"%2\"\n" +
        "@echo %" + name + "%";
    }
    else {
      // Sourcing with . keeps the scripts' assignments in this shell so the echo sees them; the -r
      // test skips a missing or unreadable setenv.
      command =
        "if [ -r \"$1\" ]; then\n" +
        " . \"$1\"\n" +
        "fi\n" +
        ". \"$2\"\n" +
        "echo $" + name;
    }

    File resolverScript = new File(tmpDir, "resolve_env_geronimo_" + name + ext);
    FileUtils.writeStringToFile(resolverScript, command);
    FileUtilsBackports.setExecutable(resolverScript, true);
    return resolverScript;
  }

  public static void main(String[] args) {
    GeronimoVariables vars = new GeronimoVariables(new File("C:/opt/containers/geronimo-tomcat6-javaee5-2.1.2"), new File("C:/tmp"), Collections
        .<String, String>emptyMap());
    Maybe<String> javaHome = vars.getJavaHome();
    if (javaHome.isDefined()) {
      System.out.println(javaHome.get());
    }
  }
}
