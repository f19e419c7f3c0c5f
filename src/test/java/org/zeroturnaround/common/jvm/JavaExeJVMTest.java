/*
 * Tests how a JVM found by its Java home is queried and cached, using the running JVM's java.home
 * as a real installation. Version properties are read by launching that Java with a support jar
 * unpacked into the given work folder. A cache hands out one object per home path, and a folder
 * with no Java executable falls back to plain "java".
 */
package org.zeroturnaround.common.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaExeJVMTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final String javaHome = System.getProperty("java.home");

  @Test
  public void readsVersionPropertiesOfARealJavaThroughLaunchingSupport() throws Exception {
    // The temporary root is the work folder where launchingsupport.jar is placed, as checked at
    // the end.
    JavaHomeJVM jvm = new JavaHomeJVM(javaHome, tmp.getRoot());
    assertTrue(jvm.isValid());
    Map<String, String> props = jvm.getVersionProperties();
    assertEquals(System.getProperty("java.vm.name"), props.get(JVMUtil.JAVA_VM_NAME));
    assertEquals(System.getProperty("os.arch"), props.get(JVMUtil.OS_ARCH));
    // The launched JVM is the same installation, so its detailed version equals the current JVM's.
    assertEquals(new CurrentJVM().getDetailedVersion(), jvm.getDetailedVersion());
    assertEquals(System.getProperty("java.vendor"), jvm.evaluateSystemProperty(JVMUtil.JAVA_VENDOR));
    assertTrue(new File(tmp.getRoot(), "launchingsupport.jar").isFile());
  }

  @Test
  public void cacheKeepsOneVmPerPath() {
    JVMCache cache = new JVMCache(tmp.getRoot());
    JavaVM vm = cache.getJavaHomeJVM(javaHome);
    // A second request for the same path returns the identical instance.
    assertSame(vm, cache.getJavaHomeJVM(javaHome));
    assertEquals(new File(javaHome, "bin/java").getAbsolutePath(), vm.pathToJavaExe());
    assertTrue(vm.isJava6OrLater());
  }

  @Test
  public void missingJavaHomeFallsBackToJavaOnPath() {
    JavaHomeJVM jvm = new JavaHomeJVM(tmp.getRoot(), tmp.getRoot());
    // With no bin/java under the given home, the plain command name is used and the JVM is
    // reported invalid.
    assertEquals("java", jvm.pathToJavaExe());
    assertEquals(false, jvm.isValid());
  }
}
