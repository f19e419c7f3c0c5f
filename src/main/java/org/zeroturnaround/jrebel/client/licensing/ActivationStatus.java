/*
 * Immutable pair of a numeric activation status code and a message. Each is-predicate compares the
 * code with one fixed value, so at most one returns true, and a code outside 12 to 16 makes them
 * all return false. Equality compares both fields and treats two null messages as equal.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.apache.commons.lang3.ObjectUtils;

public class ActivationStatus {

  private final int status;

  private final String message;

  public ActivationStatus(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public boolean isTimeout() {
    return status == 14;
  }

  public boolean isConfirmed() {
    return status == 13;
  }

  public boolean isPending() {
    return status == 12;
  }

  public boolean isActivated() {
    return status == 16;
  }

  public boolean isConfirmationEmailFailed() {
    return status == 15;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ActivationStatus)) {
      return false;
    }
    ActivationStatus other = (ActivationStatus) o;
    if (status != other.status) {
      return false;
    }
    if (!ObjectUtils.equals(message, other.message)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "ActivationStatus[ "
        + "status=" + status
        + ", message=" + message
        + "]";
  }

  @Override
  public int hashCode() {
    // Always throws, so instances cannot serve as keys in hash-based collections.
    throw new UnsupportedOperationException("Implement when you need it");
  }

}
