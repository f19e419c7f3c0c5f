package org.zeroturnaround.common.options;

/**
 * A configuration option: its key, the value configured for it (null if none) and its default.
 */
public class Option<T> {

  private final String key;
  private final T value;
  private final T defaultValue;

  public Option(String key, T value, T defaultValue) {
    this.key = key;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public String getKey() {
    return key;
  }

  public T getValue() {
    return value;
  }

  public T getDefault() {
    return defaultValue;
  }

  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }
}
