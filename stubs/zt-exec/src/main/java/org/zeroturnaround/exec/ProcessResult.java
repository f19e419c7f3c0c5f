/*
 * Stand-in for zt-exec's ProcessResult: the exit value and the collected stdout of a finished process.
 */
package org.zeroturnaround.exec;

import java.nio.charset.StandardCharsets;

public class ProcessResult {

  private final int exitValue;
  private final byte[] output;

  public ProcessResult(int exitValue, byte[] output) {
    this.exitValue = exitValue;
    this.output = output;
  }

  public int exitValue() {
    return exitValue;
  }

  public byte[] output() {
    return output;
  }

  public String outputUTF8() {
    return output == null ? null : new String(output, StandardCharsets.UTF_8);
  }
}
