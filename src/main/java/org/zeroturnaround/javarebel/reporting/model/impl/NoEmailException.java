package org.zeroturnaround.javarebel.reporting.model.impl;

/**
 * The licence of a message that is identified by e-mail has no e-mail.
 */
public class NoEmailException extends RuntimeException {

  /**
   * Unchecked, so methods need not declare it; the message is fixed.
   */
  public NoEmailException() {
    super("The license has no e-mail");
  }
}
