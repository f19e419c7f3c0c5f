package org.zeroturnaround.common;

/**
 * A computation of one argument.
 */
public interface Function1<A, R> {

  R apply(A a);
}
