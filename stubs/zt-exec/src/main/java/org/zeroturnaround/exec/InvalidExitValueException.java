/*
 * Stand-in for zt-exec's InvalidExitValueException. The stand-in ProcessExecutor allows every exit value,
 * so it never throws it; SafeExec still catches it.
 */
package org.zeroturnaround.exec;

public class InvalidExitValueException extends RuntimeException {

  private final ProcessResult result;

  public InvalidExitValueException(String message, ProcessResult result) {
    super(message);
    this.result = result;
  }

  public ProcessResult result() {
    return result;
  }
}
