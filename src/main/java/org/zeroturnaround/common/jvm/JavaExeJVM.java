/*
 * Describes one Java installation reached through the path to its java executable, and learns
 * facts about it by running it. getJavaVersion runs "-version" and parses the quoted version
 * string. evaluateSystemProperties extracts a helper jar from the classpath into tmpDir, runs it
 * on this JVM with the property names as arguments, and reads the XML it prints. Both results are
 * cached in fields, so the first query of each kind starts a process and later ones may not. The
 * version checks and needsRebelBootstrap build on these, and lastModified is fixed at construction
 * for cache freshness checks.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaExeJVM implements JavaVM, JavaVM2 {

  /**
   * Captures the text inside the quotes, e.g. java version "1.6.0_45" gives 1.6.0_45.
   */
  private static final Pattern JAVA_VERSION = Pattern.compile("java version \"(.*?)\"");
  private final File tmpDir;
  private final String pathToJava;
  private String javaVersion;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;

  /**
   * @param pathToJava
   * @param tmpDir for temporary files
   */
  public JavaExeJVM(final String pathToJava, File tmpDir) {
    // TODO assert pathToJava is there
    this.pathToJava = pathToJava;
    // Stays 0 for a bare "java" or when resolving the file fails.
    long lastModified = 0;

    JRebelClientAdapter.getInstance().debug("JavaExeJVM: pathToJava=" + pathToJava + " tmpDir=" + tmpDir);
    // in case it is java on path -- lastModified not evaluated
    if (!"java".equals(pathToJava)) {
      try {
        // The canonical file resolves links, so this is the timestamp of the real binary.
        lastModified = new File(pathToJava).getCanonicalFile().lastModified();
      } catch (IOException e) {
        // lastModified zero is ok for missing file
        JRebelClientAdapter.getInstance().error(e);
      }
    }
    this.lastModified = lastModified;

    this.tmpDir = tmpDir;
  }

  @Override
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    try {
      // Any failure, including a null vendor value from the helper, yields false.
      return evaluateSystemProperty(JVMUtil.JAVA_VENDOR).contains("IBM");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * True when the vendor check matches or the version is older than 1.5. Both checks may launch
   * this JVM.
   */
  @Override
  public boolean needsRebelBootstrap() {
    // force rebel bootstrapping on IBM VMs and before Java 5
    // TODO detect HP-UX
    return isIBM() || !isJava5OrLater();
  }

  /** parses javaVersion from pathToJava. */
  @Override
  public synchronized String getJavaVersion() {
    // Only a successfully parsed version is cached, so a failed parse leaves null and the next
    // call runs the process again.
    if (javaVersion != null) {
      return javaVersion;
    }
    try {
      SafeExec.ExecResult result = SafeExec.execute(pathToJavaExe(), "-version"); // java version "1.5"
      // works for Oracle and IBM
      String text = result.output.length() > 0 ? result.output : result.errorOutput;
      Matcher m = JAVA_VERSION.matcher(text);
      if (m.find()) {
        javaVersion = m.group(1);
      }
    } catch (IOException e) {
    }
    return javaVersion;
  }

  @Override
  public String getDetailedVersion() {
    // Keys missing from props come through as null and end up as "null" in the detailed string.
    Map<String, String> props = getVersionProperties();

    String vmName = props.get(JVMUtil.JAVA_VM_NAME);
    String vmVersion = props.get(JVMUtil.JAVA_VM_VERSION);
    String vmInfo = props.get(JVMUtil.JAVA_VM_INFO);
    String vmVendor = props.get(JVMUtil.JAVA_VM_VENDOR);
    String osArch = props.get(JVMUtil.OS_ARCH);
    return JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
  }

  @Override
  public Map<String, String> getVersionProperties() {
    try {
      return evaluateSystemProperties(JVMUtil.JAVA_VM_NAME, JVMUtil.JAVA_VM_VERSION, JVMUtil.JAVA_VM_INFO, JVMUtil.JAVA_VM_VENDOR, JVMUtil.OS_ARCH);
      // may return nulls
    } catch (IOException e) {
      // On failure, callers see null for every key.
      return Collections.emptyMap();
    }
  }

  public String evaluateSystemProperty(String property) throws IOException {
    Map<String, String> props = evaluateSystemProperties(property);
    return props.get(property);
  }

  /**
   * Runs the launching support helper on this JVM to read the given system properties; results are cached.
   */
  public Map<String, String> evaluateSystemProperties(String... properties) throws IOException {
    // A cache hit needs every requested name to be present. The whole cached map is then returned,
    // which may hold more keys than were asked for.
    boolean containsAll = true;
    for (String prop : properties) {
      if (!javaProps.containsKey(prop)) {
        containsAll = false;
        break;
      }
    }
    if (containsAll) {
      return javaProps;
    }

    Map<String, String> map = new HashMap<String, String>();

    File launchingSupportJar = new File(tmpDir, "launchingsupport.jar");
    // The jar is extracted only when it is absent or empty; an existing non-empty file is reused
    // as is.
    if (!launchingSupportJar.exists() || launchingSupportJar.length() == 0) {
      InputStream jarStream = JavaHomeJVM.class.getClassLoader().getResourceAsStream("lib/launchingsupport.jar");
      if (jarStream == null) {
        throw new IllegalStateException("lib/launchingsupport.jar not found");
      }
      try {
        OutputStream outStream = FileUtils.openOutputStream(launchingSupportJar);
        try {
          IOUtils.copy(jarStream, outStream);
        } finally {
          IOUtils.closeQuietly(outStream);
        }
      } finally {
        IOUtils.closeQuietly(jarStream);
      }
    }
    if (!launchingSupportJar.exists()) {
      throw new IOException("launchingsupport.jar not found at " + launchingSupportJar);
    }
    String mainType = "org.eclipse.jdt.internal.launching.support.LegacySystemProperties";
    List<String> allArgs = new ArrayList<String>();
    // Command shape: <java> -cp <jar> <main class> prop1 prop2 and so on.
    allArgs.addAll(Arrays.asList(pathToJava, "-cp", launchingSupportJar.getAbsolutePath(), mainType));
    allArgs.addAll(Arrays.asList(properties));

    SafeExec.ExecResult result = SafeExec.execute(allArgs.toArray(new String[allArgs.size()]));
    String text = result.output;
    // Empty output returns an empty map and caches nothing, so the next call tries again.
    if (text != null && text.length() > 0) {
      Document document = XmlUtil.loadXml(text);
      Element envs = document.getDocumentElement();

      // iterate over sub nodes
      NodeList list = envs.getChildNodes();
      final int length = list.getLength();

      for (int i = 0; i < length; i++) {
        Node node = list.item(i);
        short type = node.getNodeType();
        if (type == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          // Only direct child elements named property are read. Per DOM, a missing attribute comes
          // back as an empty string.
          if (element.getNodeName().equals("property")) {
            String name = element.getAttribute("name");
            String value = element.getAttribute("value");
            map.put(name, value);
          }
        }
      }
      // during the lifetime in the map -- they are cached
      for (String prop : properties) {
        // Requested names the helper did not report are cached as null, so asking for them again
        // hits the cache instead of rerunning.
        if (!map.containsKey(prop)) {
          map.put(prop, null);
        }
      }
      javaProps.putAll(map);
    }
    // Returns only this run's properties, while a cache hit returns the full accumulated map.
    return map;
  }

  @Override
  public boolean isJava5OrLater() {
    // java version
    String ver = getJavaVersion();
    // An unknown (null) version counts as 5 or later, and only a "1.4" prefix counts as older.
    return ver == null || !ver.startsWith("1.4");
  }

  @Override
  public boolean isJava6OrLater() {
    String ver = getJavaVersion();
    // E.g. "1.5.0_22" gives false, while null or "1.6.0" gives true.
    return ver == null || (!ver.startsWith("1.4") && !ver.startsWith("1.5"));
  }
}
