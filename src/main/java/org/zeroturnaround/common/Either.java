/*
 * Holds one of two values. The isRight flag says which slot is live, and the other slot stays
 * null.
 */
package org.zeroturnaround.common;

/**
 * A value of one of two types: left (by convention the failure) or right (the success).
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L left) {
    return new Either<L, R>(left, null, false);
  }

  public static <L, R> Either<L, R> right(R right) {
    return new Either<L, R>(null, right, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  /**
   * Reading the side that is not held throws IllegalStateException; the held side may itself be
   * null, as with left(null).
   */
  public L getLeft() {
    if (isRight) {
      throw new IllegalStateException("Either is right");
    }
    return left;
  }

  public R getRight() {
    if (!isRight) {
      throw new IllegalStateException("Either is left");
    }
    return right;
  }
}
