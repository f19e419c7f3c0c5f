/*
 * Wraps an optional value in which null means absent, so some refuses null and nullable chooses
 * between some and none. getOrElse and orElse supply fallbacks, and map applies its function only
 * to a present value, turning a null result into none.
 */
package org.zeroturnaround.common;

import java.util.NoSuchElementException;

/**
 * An optional value: either some non-null value or none.
 */
public final class Maybe<T> {

  /**
   * Shared by every none() call; the unchecked cast in none() works because this instance carries
   * no value.
   */
  private static final Maybe<Object> NONE = new Maybe<Object>(null);

  private final T value;

  private Maybe(T value) {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> none() {
    return (Maybe<T>) NONE;
  }

  public static <T> Maybe<T> some(T value) {
    if (value == null) {
      throw new IllegalArgumentException("Maybe.some() needs a value");
    }
    return new Maybe<T>(value);
  }

  public static <T> Maybe<T> nullable(T value) {
    return value == null ? Maybe.<T>none() : some(value);
  }

  public boolean isDefined() {
    return value != null;
  }

  public T get() {
    if (value == null) {
      throw new NoSuchElementException("Maybe.none() has no value");
    }
    return value;
  }

  public T getOrElse(T other) {
    return value != null ? value : other;
  }

  public Maybe<T> orElse(Maybe<T> other) {
    return value != null ? this : other;
  }

  /**
   * The supplier is called only when no value is held.
   */
  public Maybe<T> orElse(Function0<Maybe<T>> other) {
    return value != null ? this : other.apply();
  }

  public <R> Maybe<R> map(Function1<? super T, ? extends R> f) {
    return value != null ? Maybe.<R>nullable(f.apply(value)) : Maybe.<R>none();
  }
}
