/*
 * ConditionIsFalseException subtype for an operating system that is not supported, with an
 * optional message.
 */
package com.talnolio.serversetup.investigator.dsl.exceptions;

public class UnsupportedOSException extends ConditionIsFalseException {

  private static final long serialVersionUID = -3241288176051963038L;

  public UnsupportedOSException() {
  }

  public UnsupportedOSException(String s) {
    super(s);
  }

}
