/*
 * Unchecked exception signalling that a checked condition did not hold; the not-found and
 * unsupported-OS exceptions extend it, so one catch covers all of them.
 */
package com.talnolio.serversetup.investigator.dsl.exceptions;

public class ConditionIsFalseException extends ServerSetupDSLException {

  private static final long serialVersionUID = -7340887194747025444L;

  public ConditionIsFalseException() {
  }

  public ConditionIsFalseException(String s) {
    super(s);
  }

  public ConditionIsFalseException(String s, Throwable throwable) {
    super(s, throwable);
  }

}
