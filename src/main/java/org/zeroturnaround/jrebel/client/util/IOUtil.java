package org.zeroturnaround.jrebel.client.util;

import java.io.Closeable;

public class IOUtil {

  /** Closes the given closeable, if any, ignoring any failure. */
  public static void silentClosing(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      }
      catch (Exception e) {
        // ignored
      }
    }
  }
}
