/*
 * Static null checks that throw NullPointerException, used to reject missing required arguments
 * before they are stored.
 */
package com.talnolio.serversetup.investigator.assertions;

/**
 * Assertion class for internal server update library assertions.
 */
public final class Assertion {

  private Assertion() {
    // prevent instance creation
  }

  public static void notNull(final Object obj) {
    if (obj == null) {
      throw new NullPointerException("Object is null");
    }
  }

  /**
   * Checks the array itself and then each element; for example notNulls(root, null, version)
   * throws on the second argument.
   */
  public static void notNulls(final Object... objects) {
    if (objects == null) {
      throw new NullPointerException("Array is null");
    }

    for (Object obj : objects) {
      if (obj == null) {
        throw new NullPointerException("Object is null");
      }
    }
  }
}
