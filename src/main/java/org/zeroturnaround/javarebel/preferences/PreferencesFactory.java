/*
 * Builds a Preferences view over preferences.properties in the given folder. The file is read anew
 * on each get and rewritten in full on each put. No values are cached, so changes that others
 * write to the file are seen on the next get.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.util.IOUtil;

/**
 * Preferences kept in {@code preferences.properties} in the given folder: read on each get, stored on each put.
 */
public class PreferencesFactory {

  public static Preferences getInstance(File dir) {
    final File file = new File(dir, "preferences.properties");
    return new Preferences() {
      public String get(String key) {
        return load().getProperty(key);
      }

      public String get(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
      }

      // Load, set and store form one read-modify-write step; synchronized keeps two puts through
      // this instance from losing each other's key.
      public synchronized void put(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        IOUtil.storeProperties(props, file, null);
      }

      private Properties load() {
        return IOUtil.loadProperties(file);
      }
    };
  }
}
