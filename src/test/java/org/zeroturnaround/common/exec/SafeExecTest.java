/*
 * Tests SafeExec, which runs a command with extra environment variables and returns the exit code.
 * It captures text stdout and stderr separately, or raw stdout bytes. The commands run through
 * /bin/sh.
 */
package org.zeroturnaround.common.exec;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class SafeExecTest {

  @Test
  public void runsCommandAndReturnsExitCodeAndBothOutputs() throws Exception {
    SafeExec.ExecResult result = SafeExec.execute(Collections.singletonMap("SAFE_EXEC_TEST", "from-env"),
        "/bin/sh", "-c", "echo first; echo $SAFE_EXEC_TEST; echo oops >&2; exit 3");
    // A non-zero exit code is returned in the result rather than thrown.
    assertEquals(3, result.exitCode);
    assertEquals("first\nfrom-env\n", result.output);
    // The last line comes back without its trailing newline.
    assertEquals("from-env", result.lastLineOfOutput());
    assertEquals("oops\n", result.errorOutput);
  }

  @Test
  public void binaryOutputIsKeptAsBytes() throws Exception {
    SafeExec.BinExecResult result = new SafeExec("UTF-8").execBinOut(SafeExec.EMPTY_ENV, "/bin/sh", "-c", "printf 'a\\001b'");
    assertEquals(0, result.exitCode);
    assertEquals(3, result.output.length);
    // printf emits 'a', a byte of value 1 and 'b', so three raw bytes are kept with 1 in the
    // middle.
    assertEquals(1, result.output[1]);
  }
}
