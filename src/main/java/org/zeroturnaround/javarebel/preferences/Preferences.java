/*
 * Reads and stores string values by key, with a default available on read.
 */
package org.zeroturnaround.javarebel.preferences;

/**
 * Values kept between runs.
 */
public interface Preferences {

  String get(String key);

  String get(String key, String defaultValue);

  void put(String key, String value);
}
