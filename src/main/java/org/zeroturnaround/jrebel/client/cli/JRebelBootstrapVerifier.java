/*
 * Checks a bootstrap jar against a Java executable; it takes the JRebel jar, the bootstrap jar and
 * the java executable as its three arguments. It reads the target VM's version properties and the
 * jrebel-bootstrap.properties entry inside the jar. When both yield the same detailed Java
 * version, it exits with 0. Otherwise it asks JRebel for a bootstrap jar matching that VM, prints
 * its path if one is returned, and exits with 2.
 */
package org.zeroturnaround.jrebel.client.cli;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.zip.ZipUtil;

/*
 * Verifies that bootstrap jar exists and is for correct VM.
 */
public class JRebelBootstrapVerifier {

  public static void main(String args[]) throws Exception {
    // shouldn't pollute console
    SilentOutJRebelClientAdapter.init();
    // arg1 - jr jar
    File jarFile = new File(args[0]);
    StandaloneJRebel jrebel = new StandaloneJRebel(jarFile);
    // arg2 - bootstrap jar
    File bootstrapJarFile = new File(args[1]);
    // java exe
    File javaExe = new File(args[2]);

    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    JavaExeJVM vm = new JavaExeJVM(javaExe.getAbsolutePath(), tmpDir);
    Map<String, String> javaProps = vm.getVersionProperties();
    // A path that is not a regular file leaves bytes null, which counts as a mismatch below and
    // leads to the new-bootstrap branch.
    byte[] bytes = bootstrapJarFile.isFile() ? ZipUtil.unpackEntry(bootstrapJarFile, "jrebel-bootstrap.properties") : null;
    Properties bootstrapProps = new Properties();
    if (bytes != null) {
      bootstrapProps.load(new ByteArrayInputStream(bytes));
    }
    if (bytes != null && compare(javaProps, bootstrapProps)) {
      System.exit(0);
    } else {
      // NB!!! must show new bootstrap path!
      File newBootstrap = jrebel.getBootstrapJarFile(vm, ProgressMonitor.NONE);
      if (newBootstrap != null) {
        System.out.println(newBootstrap.getAbsolutePath());
      }
      System.exit(2);
    }
  }

  /**
   * Both sides go through the same JVMUtil.getDetailedJavaVersion call, built from VM name,
   * version, info, vendor and OS architecture. A difference in anything that function uses
   * therefore makes the jar count as stale.
   */
  public static boolean compare(Map<String, String> javaProps, Properties bootstrapProps) {
    String vmName = javaProps.get("java.vm.name");
    String vmVersion = javaProps.get("java.vm.version");
    String vmInfo = javaProps.get("java.vm.info");
    String vmVendor = javaProps.get("java.vm.vendor");
    String osArch = javaProps.get("os.arch");
    String javaVer = JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
    String bootstrapVmName = bootstrapProps.getProperty("java.vm.name");
    String bootstrapVmVersion = bootstrapProps.getProperty("java.vm.version");
    String bootstrapVmInfo = bootstrapProps.getProperty("java.vm.info");
    String bootstrapVmVendor = bootstrapProps.getProperty("java.vm.vendor");
    String bootstrapOsArch = bootstrapProps.getProperty("os.arch");
    String bootstrapVer = JVMUtil.getDetailedJavaVersion(bootstrapVmName, bootstrapVmVersion, bootstrapVmInfo, bootstrapVmVendor, bootstrapOsArch);
    return javaVer.equals(bootstrapVer);
  }
}
