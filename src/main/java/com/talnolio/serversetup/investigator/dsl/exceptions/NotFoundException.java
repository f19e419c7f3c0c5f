/*
 * ConditionIsFalseException subtype for a lookup that found nothing, with an optional message.
 */
package com.talnolio.serversetup.investigator.dsl.exceptions;

public class NotFoundException extends ConditionIsFalseException {

  private static final long serialVersionUID = -3407074605642512057L;

  public NotFoundException() {
  }

  public NotFoundException(String s) {
    super(s);
  }

}
