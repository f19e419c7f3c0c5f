/*
 * Command-line entry that takes the JRebel jar path and prints the absolute path of the bootstrap
 * jar for the running JVM, with client output silenced.
 */
package org.zeroturnaround.jrebel.client.cli;

import java.io.File;

import org.zeroturnaround.common.jvm.CurrentJVM;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelBootstrapCache {
  public static void main(String args[]) throws Exception {
    System.out.print(getBootstrapJar(args[0]));
  }

  public static String getBootstrapJar(String jarPath) throws Exception {
    // shouldn't pollute console
    SilentOutJRebelClientAdapter.init();
    File jarFile = new File(jarPath);
    StandaloneJRebel jrebel = new StandaloneJRebel(jarFile);
    File bootJar = jrebel.getBootstrapJarFile(new CurrentJVM(), ProgressMonitor.NONE);
    if (bootJar == null) {
      // Printed in place of a path when no bootstrap jar is returned.
      return "N/A";
    }
    return bootJar.getAbsolutePath();
  }
}
