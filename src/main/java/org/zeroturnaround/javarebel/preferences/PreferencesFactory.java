package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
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

      public synchronized void put(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        OutputStream out = null;
        try {
          dir.mkdirs();
          out = new FileOutputStream(file);
          props.store(out, null);
        }
        catch (IOException e) {
          JRebelClientAdapter.getInstance().error(e);
        }
        finally {
          IOUtil.silentClosing(out);
        }
      }

      private Properties load() {
        Properties props = new Properties();
        if (file.isFile()) {
          InputStream in = null;
          try {
            in = new FileInputStream(file);
            props.load(in);
          }
          catch (IOException e) {
            JRebelClientAdapter.getInstance().error(e);
          }
          finally {
            IOUtil.silentClosing(in);
          }
        }
        return props;
      }
    };
  }
}
