package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileUtilsBackports {

  /**
   * Sets given file executable flag to {@code true} for user in *nix systems. Does nothing in Windows.
   */
  public static void setExecutable(File file, boolean executable) {
    try {
      if (!EnvironmentUtil.isWindows()) {
        SafeExec.execute("chmod", "u+x", file.getAbsolutePath());
      }
    }
    catch (IOException e) {
      // A failed chmod is only reported to the client adapter, not rethrown, so callers cannot
      // tell whether the flag was set.
      JRebelClientAdapter.getInstance().error(e);
    }
  }
}
