/*
 * JRebel client for command-line use, built from a jar file; it produces the installation
 * arguments for a given JVM without progress reporting and returns them as one string.
 */
package org.zeroturnaround.jrebel.client.cli;

import java.io.File;

import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class StandaloneJRebel extends JRebel {

  public StandaloneJRebel(File jarFile) {
    super(jarFile);
  }

  public String getInstallationArgs(JavaVM vm) throws Exception {
    // config file not used
    StringArgStore argStore = new StringArgStore("");
    return argStore.preview(super.getInstallationArgs(vm, ProgressMonitor.NONE));
  }
}
