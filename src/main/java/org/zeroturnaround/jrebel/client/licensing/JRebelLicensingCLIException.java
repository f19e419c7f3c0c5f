package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * A failed call of the agent jar's licensing CLI, with the exit code of the call.
 */
public class JRebelLicensingCLIException extends Licensing.ActivationException {

  private static final long serialVersionUID = 1L;

  private final int exitCode;

  public JRebelLicensingCLIException(String message, int exitCode) {
    super(INVALID_LICENSE, null, message);
    this.exitCode = exitCode;
  }

  public JRebelLicensingCLIException(String message, int exitCode, Throwable cause) {
    super(INVALID_LICENSE, cause instanceof Exception ? (Exception) cause : new Exception(cause), message);
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
