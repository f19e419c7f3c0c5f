/*
 * Stand-in for the JRebel agent jar's entry points: no agent runs, this only does what the client programs drive.
 * With -Drebel.bootstrap=<path>, main writes a bootstrap jar at <path> that records the running VM
 * (jrebel-bootstrap.properties); premain does nothing.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class StandInAgent {

  private static final String[] VM_PROPERTIES = { "java.vm.name", "java.vm.version", "java.vm.info", "java.vm.vendor", "os.arch" };

  public static void main(String[] args) throws IOException {
    String bootstrap = System.getProperty("rebel.bootstrap");
    if (bootstrap != null) {
      writeBootstrap(new File(bootstrap));
    }
    System.exit(0);
  }

  public static void premain(String args) {
  }

  public static void premain(String args, Instrumentation instrumentation) {
  }

  private static void writeBootstrap(File file) throws IOException {
    Properties props = new Properties();
    for (String name : VM_PROPERTIES) {
      String value = System.getProperty(name);
      if (value != null) {
        props.setProperty(name, value);
      }
    }
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      out.putNextEntry(new ZipEntry("jrebel-bootstrap.properties"));
      props.store(out, "JRebel bootstrap");
      out.closeEntry();
    }
  }
}
