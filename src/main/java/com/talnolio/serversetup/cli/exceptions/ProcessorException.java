package com.talnolio.serversetup.cli.exceptions;

/**
 * A failure of the server setup that is reported to the user.
 */
public class ProcessorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ProcessorException(String message) {
    super(message);
  }

  public ProcessorException(String message, Throwable cause) {
    super(message, cause);
  }
}
