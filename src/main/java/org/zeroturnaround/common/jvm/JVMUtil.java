package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JVMUtil {

  // TODO API: should these be in JavaVM? String-only is not fun to program with, but surely more convenient for users (no
  // classes, fewer jar size, much less API)
  /**
   * java.home {@link System#getProperty(String) system property} constant with String value of {@code java.home}.
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_HOME = "java.home";

  /**
   * java.version {@link System#getProperty(String) system property} constant with String value of {@code java.version}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VERSION = "java.version";

  /**
   * java.vendor {@link System#getProperty(String) system property} constant with String value of {@code java.vendor}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VENDOR = "java.vendor";

  /**
   * java.vm.name {@link System#getProperty(String) system property} constant with String value of {@code java.vm.name}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VM_NAME = "java.vm.name";

  /**
   * java.vm.version {@link System#getProperty(String) system property} constant with String value of
   * {@code java.vm.version}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VM_VERSION = "java.vm.version";

  /**
   * java.vm.info {@link System#getProperty(String) system property} constant with String value of {@code java.vm.info}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VM_INFO = "java.vm.info";

  /**
   * java.vm.vendor {@link System#getProperty(String) system property} constant with String value of
   * {@code java.vm.vendor}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String JAVA_VM_VENDOR = "java.vm.vendor";

  /**
   * os.arch {@link System#getProperty(String) system property} constant with String value of {@code os.arch}
   * <p/>
   * Returns the value of the specified system property if the system property is defined. Returns <code>null</code> if
   * the system property isn't defined.
   * 
   * @see System#getProperty(String)
   */
  public static final String OS_ARCH = "os.arch";

  /**
   * Uses {@link #JAVA_HOME} System property to find 'java'. In case the java.home is wrong or cant be found, uses
   * {@code 'java'}.
   * 
   * @return the default path to java according to this JVM settings, or 'java' if cant be determined.
   */
  public static String getPathToJavaFallback() {
    // This is the java.home of the JVM running this code, not of any target JVM.
    String javaHomeProp = System.getProperty(JAVA_HOME);
    File javaHome = javaHomeProp != null ? new File(javaHomeProp) : null;
    return getPathToJava(javaHome).getOrElse("java");
  }

  public static Maybe<String> getPathToJava(File installLocation) {
    if (installLocation != null) {
      File javaExe = findJavaExecutable(installLocation);
      if (javaExe != null) {
        return Maybe.some(javaExe.getAbsolutePath());
      }
    }
    return Maybe.none();
  }

  /**
   * The outer loop runs over these names, so "java" in any location wins over "java.exe", and the
   * j9 names are tried only when neither exists.
   */
  private static final String[] candidateJavaFiles = { "java", "java.exe", "j9", "j9.exe" };

  /**
   * Both paths are relative to the install location. jre/bin is tried first, so a JDK root holding
   * both jre/bin/java and bin/java returns jre/bin/java.
   */
  private static final String[] candidateJavaLocations = { "jre" + File.separatorChar + "bin" + File.separatorChar, "bin" + File.separatorChar };

  /**
   * Attempts to find the java location within a JVM install location
   * 
   * @param vmInstallLocation
   */
  public static File findJavaExecutable(File vmInstallLocation) {
    JRebelClientAdapter jRebel = JRebelClientAdapter.getInstance();
    jRebel.debug("JVMUtil.findJavaExecutable() vmInstallLocation=" + vmInstallLocation);

    for (int i = 0; i < candidateJavaFiles.length; i++) {
      for (int j = 0; j < candidateJavaLocations.length; j++) {
        File javaFile = new File(vmInstallLocation, candidateJavaLocations[j] + candidateJavaFiles[i]);
        // isFile rejects both directories and missing entries.
        if (javaFile.isFile()) {
          return javaFile;
        }
      }
    }
    return null;
  }

  /**
   * Matches eight digits, an underscore and more digits. In "prototype-ca80cdd6_20100723_1648_zt"
   * it finds "20100723_1648". "prototype-ca80cdd6_20100630_zt" has no digits after the underscore,
   * so there vmInfo stays unchanged.
   */
  private static final Pattern IBM_VM_INFO = Pattern.compile("\\d{8}_\\d+");

  public static String getDetailedJavaVersion(String vmName, String vmVersion, String vmInfo, String vmVendor, String osArch) {
    // The vm.info value is shortened only for vendors whose name contains "IBM". Every other
    // vendor's value is used as given.
    if (vmVendor != null && vmVendor.contains("IBM")) {
      // shopfloor prototype-ca80cdd6_20100723_1648_zt
      // shopfloor prototype-ca80cdd6_20100630_zt
      Matcher m = IBM_VM_INFO.matcher(vmInfo);
      if (m.find()) {
        vmInfo = m.group();
      }
    }
    // A null osArch counts as "64", and any value without "64" in it counts as "32". For example,
    // amd64 gives 64 and x86 gives 32.
    String jrebelArch = osArch != null && !osArch.contains("64") ? "32" : "64";
    // Null parts show up as the text "null". For example: NameX_1.6_infoY_64.
    return vmName + "_" + vmVersion + "_" + vmInfo + "_" + jrebelArch;
  }

}
