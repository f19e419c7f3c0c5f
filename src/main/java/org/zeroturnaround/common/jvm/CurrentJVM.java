/*
 * Answers questions about the running JVM from its system properties and from the java executable
 * path that JVMUtil supplies. The version checks go by the prefix of java.version, and
 * needsRebelBootstrap combines the vendor check with the Java 5 check.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The JVM this process runs in.
 */
public class CurrentJVM implements JavaVM, JavaVM2 {

  @Override
  public String pathToJavaExe() {
    return JVMUtil.getPathToJavaFallback();
  }

  @Override
  public long lastModified() {
    return new File(pathToJavaExe()).lastModified();
  }

  @Override
  public boolean isIBM() {
    String vendor = System.getProperty(JVMUtil.JAVA_VENDOR);
    return vendor != null && vendor.contains("IBM");
  }

  @Override
  public boolean needsRebelBootstrap() {
    // A bootstrap is needed on a JVM whose vendor contains IBM, or on any JVM whose version starts
    // with 1.4.
    return isIBM() || !isJava5OrLater();
  }

  @Override
  public String getJavaVersion() {
    return System.getProperty(JVMUtil.JAVA_VERSION);
  }

  @Override
  public String getDetailedVersion() {
    Map<String, String> props = getVersionProperties();
    return JVMUtil.getDetailedJavaVersion(props.get(JVMUtil.JAVA_VM_NAME), props.get(JVMUtil.JAVA_VM_VERSION), props.get(JVMUtil.JAVA_VM_INFO),
        props.get(JVMUtil.JAVA_VM_VENDOR), props.get(JVMUtil.OS_ARCH));
  }

  @Override
  public Map<String, String> getVersionProperties() {
    Map<String, String> props = new HashMap<String, String>();
    // Each of these five names becomes a key, with a null value if that property is unset.
    for (String name : new String[] { JVMUtil.JAVA_VM_NAME, JVMUtil.JAVA_VM_VERSION, JVMUtil.JAVA_VM_INFO, JVMUtil.JAVA_VM_VENDOR, JVMUtil.OS_ARCH }) {
      props.put(name, System.getProperty(name));
    }
    return props;
  }

  @Override
  public boolean isJava5OrLater() {
    String ver = getJavaVersion();
    // A missing version counts as Java 5 or later; only a 1.4 prefix, e.g. "1.4.2", gives false.
    return ver == null || !ver.startsWith("1.4");
  }

  @Override
  public boolean isJava6OrLater() {
    String ver = getJavaVersion();
    // This is the same rule with 1.5 also excluded: "1.5.0" gives false, while "1.6.0" or null
    // gives true.
    return ver == null || (!ver.startsWith("1.4") && !ver.startsWith("1.5"));
  }
}
