/*
 * Tests how the Java home of several application servers is resolved from their own scripts,
 * config files and a given environment map. Results come back as Maybe values: defined on success,
 * undefined when nothing usable is found. The running JVM's java.home is used as the real Java
 * location these resolvers accept. Each test writes only the files it needs under a temporary
 * root, so a missing file is itself a tested case.
 */
package org.zeroturnaround.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.server.geronimo.GeronimoVariables;
import org.zeroturnaround.common.server.jboss.JBossVariables;
import org.zeroturnaround.common.server.tomcat.CatalinaJavaHomeResolver;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.server.websphere.WASVariables;

public class JavaHomeResolversTest {

  private static final Map<String, String> NO_ENV = Collections.emptyMap();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final String jdk = System.getProperty("java.home");

  /**
   * Writes UTF-8 text under the temporary root, creating parent folders as needed.
   */
  private File write(String path, String text) throws IOException {
    File file = new File(tmp.getRoot(), path);
    FileUtils.writeStringToFile(file, text, "UTF-8");
    return file;
  }

  @Test
  public void catalinaSetenvWinsOverSetclasspathAndNeedsARealJava() throws IOException {
    write("tomcat/bin/setclasspath.sh", "if [ -z \"$JRE_HOME\" ]; then JRE_HOME=/no/such/jre; fi\n");
    File tomcat = new File(tmp.getRoot(), "tomcat");
    // setclasspath.sh alone sets JRE_HOME to a path that does not exist, and that value is
    // rejected.
    assertFalse(new CatalinaJavaHomeResolver(tomcat, tmp.getRoot(), NO_ENV).getJavaHome().isDefined());

    write("tomcat/bin/setenv.sh", "JRE_HOME=" + jdk + "\n");
    // Once setenv.sh names a real Java, that value is returned.
    assertEquals(jdk, new CatalinaJavaHomeResolver(tomcat, tmp.getRoot(), NO_ENV).getJavaHome().get());
  }

  @Test
  public void jbossReadsTheConfScriptElseTheGivenEnvironment() throws IOException {
    File jboss = new File(tmp.getRoot(), "jboss");
    Map<String, String> env = Collections.singletonMap("JAVA_HOME", "/from/env");
    // With no standalone.conf present, JAVA_HOME comes from the given environment map.
    assertEquals("/from/env", new JBossVariables(jboss, "standalone", tmp.getRoot(), env).getJavaHome().get());

    write("jboss/bin/standalone.conf", "echo noise\nJAVA_HOME=\"" + jdk + "\"\n");
    // The conf script's value overrides the environment, and its echo output does not disturb the
    // result.
    assertEquals(jdk, new JBossVariables(jboss, "standalone", tmp.getRoot(), env).getJavaHome().get());
    Map<String, String> unset = Collections.singletonMap("JAVA_HOME", "");
    // The "run" profile has no conf script, and the map's JAVA_HOME is empty, so nothing is
    // resolved.
    assertFalse(new JBossVariables(jboss, "run", tmp.getRoot(), unset).getJavaHome().isDefined());
  }

  @Test
  public void weblogicSourcesSetDomainEnvQuietly() throws IOException {
    write("domain/bin/setDomainEnv.sh", "echo Setting domain environment\nJAVA_HOME=\"" + jdk + "\"\nexport JAVA_HOME\n");
    WLSVariables vars = new WLSVariables(Maybe.<File>none(), new File(tmp.getRoot(), "domain"), tmp.getRoot());
    // The echo line printed while sourcing the script does not end up in the value.
    assertEquals(jdk, vars.getJavaHome().get());
    // A variable the script never sets resolves to undefined.
    assertFalse(vars.resolveVariableFromDomainEnv("WLS_TEST_NEVER_SET").isDefined());
  }

  @Test
  public void weblogicFallsBackToProductProperties() throws IOException {
    write("wls/.product.properties", "WLS_JAVA_HOME=" + jdk + "\n");
    // The domain folder does not exist, so only the product properties file can supply values.
    WLSVariables vars = new WLSVariables(Maybe.some(new File(tmp.getRoot(), "wls")), new File(tmp.getRoot(), "nodomain"), tmp.getRoot());
    assertEquals(jdk, vars.resolveVariableFromProductProperties("WLS_JAVA_HOME").get());
    // A key absent from the properties file is undefined.
    assertFalse(vars.resolveVariableFromProductProperties("OTHER").isDefined());
  }

  @Test
  public void geronimoSourcesSetjavaenv() throws IOException {
    write("geronimo/bin/setjavaenv.sh", "echo Using setjavaenv\nJRE_HOME=" + jdk + "\n");
    assertEquals(jdk, new GeronimoVariables(new File(tmp.getRoot(), "geronimo"), tmp.getRoot(), NO_ENV).getJavaHome().get());
    // Overwrites the script with one that no longer sets JRE_HOME.
    write("geronimo/bin/setjavaenv.sh", "GERONIMO_OPTS=-Xmx1g\n");
    Map<String, String> unset = Collections.singletonMap("JRE_HOME", "");
    // With JRE_HOME empty in the map as well, no Java home is found.
    assertFalse(new GeronimoVariables(new File(tmp.getRoot(), "geronimo"), tmp.getRoot(), unset).getJavaHome().isDefined());
  }

  @Test
  public void websphereExpandsMacrosThroughServerNodeAndCell() throws IOException {
    String cell = "profiles/P/config/cells/C/";
    write(cell + "variables.xml", "<VariableMap><entries symbolicName=\"WAS_INSTALL_ROOT\" value=\"/opt/was\"/></VariableMap>");
    write(cell + "nodes/N/variables.xml", "<?xml version=\"1.0\"?><variables:VariableMap xmlns:variables=\"http://x\">"
        + "<entries symbolicName=\"JAVA_HOME\" value=\"${WAS_INSTALL_ROOT}/java\"/></variables:VariableMap>");
    File serverXml = write(cell + "nodes/N/servers/server1/server.xml", "<Server/>");
    // The node-level JAVA_HOME refers to a cell-level variable, and expanding it gives
    // /opt/was/java. The namespaced root element is read like the plain one.
    assertEquals("/opt/was/java", WASVariables.fromServerXmlPath(serverXml).getJavaHome().get());

    write(cell + "nodes/N/servers/server1/variables.xml",
        "<VariableMap><entries symbolicName=\"JAVA_HOME\" value=\"${LOOP}\"/><entries symbolicName=\"LOOP\" value=\"${JAVA_HOME}\"/></VariableMap>");
    // The server-level entry takes precedence over the node's JAVA_HOME, and the cycle ends as
    // undefined instead of looping.
    assertFalse(WASVariables.fromServerXmlPath(serverXml).getJavaHome().isDefined());
    // A server.xml path with no config folders around it resolves to nothing.
    assertFalse(WASVariables.fromServerXmlPath(new File(tmp.getRoot(), "none/server.xml")).getJavaHome().isDefined());
  }
}
