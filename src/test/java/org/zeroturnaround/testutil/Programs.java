package org.zeroturnaround.testutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.exec.SafeExec;

/**
 * Starts the project's programs in their own JVM, as a user does, on the built classes and libraries.
 */
public class Programs {

  /**
   * Using bin/java under java.home runs the children on the same JVM as the tests.
   */
  public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();

  public static File standinAgent() {
    // The path is made absolute so it stays right whatever directory a child runs in.
    return new File(System.getProperty("standin.agent", "target/standin/jrebel.jar")).getAbsoluteFile();
  }

  /** @param jvmArgs system properties and other JVM options, then the main class and its arguments */
  public static SafeExec.ExecResult run(File rebelBase, String... jvmArgsMainAndArgs) throws IOException {
    List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Drebel.base=" + rebelBase.getAbsolutePath(),
        "-Djava.io.tmpdir=" + rebelBase.getAbsolutePath(), "-cp", "target/classes" + File.pathSeparator + "target/lib/*"));
    cmd.addAll(Arrays.asList(jvmArgsMainAndArgs));
    return SafeExec.execute(cmd.toArray(new String[cmd.size()]));
  }
}
