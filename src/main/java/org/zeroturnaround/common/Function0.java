package org.zeroturnaround.common;

/**
 * A computation with no arguments.
 */
public interface Function0<R> {

  R apply();
}
