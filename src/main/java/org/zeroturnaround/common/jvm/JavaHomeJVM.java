/*
 * Describes a JVM by its home directory. The executable is located under that home, falling back
 * to bare "java" on PATH when none is found, and everything else is inherited. isValid reports
 * whether an executable exists under the home.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaHomeJVM extends JavaExeJVM {

  public final File javaHome;

  public JavaHomeJVM(String javaHome, File tmpDir) {
    this(new File(javaHome), tmpDir);
  }

  public JavaHomeJVM(File javaHome, File tmpDir) {
    super(JVMUtil.getPathToJava(javaHome).getOrElse("java"), tmpDir);
    JRebelClientAdapter.getInstance().debug("JavaHomeJVM() javaHome=" + javaHome);
    this.javaHome = javaHome;
  }

  public static boolean isValid(String javaHome) {
    return JVMUtil.getPathToJava(new File(javaHome)).isDefined();
  }

  public boolean isValid() {
    return JVMUtil.getPathToJava(getJavaHome()).isDefined();
  }

  public File getJavaHome() {
    return javaHome;
  }

}
