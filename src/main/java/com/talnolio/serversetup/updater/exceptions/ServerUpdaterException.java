package com.talnolio.serversetup.updater.exceptions;

/**
 * Base class for all the exceptions that are thrown inside the setup
 * of the server.
 */
public abstract class ServerUpdaterException extends RuntimeException {

  private static final long serialVersionUID = 14851043059149328L;

  /**
   * Unchecked, so modifiers can throw it through signatures that declare only IOException. This
   * form leaves the message and cause null.
   */
  public ServerUpdaterException() {
    
  }
  
  public ServerUpdaterException(String message) {
    super(message);
  }

  public ServerUpdaterException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServerUpdaterException(Throwable cause) {
    super(cause);
  }
}
