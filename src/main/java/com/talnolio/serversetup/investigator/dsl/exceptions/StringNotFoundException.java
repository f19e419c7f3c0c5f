/*
 * ConditionIsFalseException subtype for a searched string that was not found, with an optional
 * message.
 */
package com.talnolio.serversetup.investigator.dsl.exceptions;

public class StringNotFoundException extends ConditionIsFalseException {

  private static final long serialVersionUID = -2992117140836437589L;

  public StringNotFoundException() {
  }

  public StringNotFoundException(String s) {
    super(s);
  }

}
