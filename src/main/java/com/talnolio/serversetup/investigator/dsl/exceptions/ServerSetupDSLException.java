/*
 * Abstract unchecked base for the DSL's exceptions, offering the usual RuntimeException message
 * and cause constructors, so callers need not declare them.
 */
package com.talnolio.serversetup.investigator.dsl.exceptions;

public abstract class ServerSetupDSLException extends RuntimeException {

  private static final long serialVersionUID = 6068504731540082645L;

  public ServerSetupDSLException() {
  }

  public ServerSetupDSLException(String message) {
    super(message);
  }

  public ServerSetupDSLException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServerSetupDSLException(Throwable cause) {
    super(cause);
  }

}
