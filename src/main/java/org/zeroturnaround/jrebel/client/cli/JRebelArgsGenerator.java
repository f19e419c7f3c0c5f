/*
 * Command-line entry that takes the JRebel jar path as its first argument and prints the
 * installation arguments for the running JVM to standard output, with no trailing newline.
 */
package org.zeroturnaround.jrebel.client.cli;

import java.io.File;

import org.zeroturnaround.common.jvm.CurrentJVM;

public class JRebelArgsGenerator {

  public static void main(String args[]) throws Exception {
    // shouldn't pollute console
    SilentOutJRebelClientAdapter.init();
    File jarFile = new File(args[0]);
    StandaloneJRebel jrebel = new StandaloneJRebel(jarFile);
    String jrebelArgs = jrebel.getInstallationArgs(new CurrentJVM());
    System.out.print(jrebelArgs);
  }
}
