package org.zeroturnaround.jrebel.client.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IOUtil {

  /** Closes the given closeable, if any, ignoring any failure. */
  public static void silentClosing(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        // ignored
      }
    }
  }

  /** @return the properties in the file; none if it is missing, and a read failure is logged */
  public static Properties loadProperties(File file) {
    Properties props = new Properties();
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        props.load(in);
      } catch (IOException e) {
        JRebelClientAdapter.getInstance().error(e);
      } finally {
        silentClosing(in);
      }
    }
    return props;
  }

  /** Stores the properties in the file, making its folder; a write failure is logged. */
  public static void storeProperties(Properties props, File file, String comment) {
    OutputStream out = null;
    try {
      file.getParentFile().mkdirs();
      out = new FileOutputStream(file);
      props.store(out, comment);
    } catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    } finally {
      silentClosing(out);
    }
  }
}
