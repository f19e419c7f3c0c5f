/*
 * Runs the CLI in a separate Java process against minimal server layouts built in a temporary
 * folder. Each layout is a jar with manifest attributes plus a few config files. Tests feed
 * answers on stdin and check the exit code and the printed output. They also check the scripts or
 * config the run wrote, the backups it left, and what rollback restores. run is the one path to
 * the process, and enable wraps it with -r, -jr and -y and requires exit code 0.
 */
package com.talnolio.serversetup.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.testutil.Jars;
import org.zeroturnaround.testutil.Programs;

/**
 * Runs the serversetup CLI in its own process on server layouts made in a temp folder.
 */
public class MainTest {

  /**
   * The folder is new for each test and is also the child process's working directory, so files
   * the CLI leaves behind there can be checked.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The JDK of the test JVM is written into server configs as their Java home, so layouts point at
   * a real Java installation.
   */
  private final String jdk = System.getProperty("java.home");
  /**
   * The agent jar given with -jr; generated scripts are expected to contain its absolute path.
   */
  private final String agent = Programs.standinAgent().getPath();
  /**
   * Not final, because one test points it at a copy of the classes in another folder.
   */
  private File classes = new File("target/classes").getAbsoluteFile();

  private static class Result {
    int exitCode;
    String out;
    String err;
  }

  private Result run(String input, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(Programs.JAVA, "-Drebel.base=" + new File(tmp.getRoot(), "rebel-home"),
        "-cp", classes.getPath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*",
        Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = new File(tmp.getRoot(), "out.txt");
    File err = new File(tmp.getRoot(), "err.txt");
    // Output and errors go to files rather than pipes, so the child never waits on a full pipe;
    // each call overwrites the previous out.txt and err.txt.
    Process process = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(out).redirectError(err).start();
    // Closing stdin ends the input, so prompts beyond the given answers read end of input; null
    // input closes it at once.
    try (OutputStream stdin = process.getOutputStream()) {
      if (input != null) {
        stdin.write(input.getBytes(StandardCharsets.UTF_8));
      }
    }
    // waitFor returns false after 120 seconds, which fails the test instead of hanging it.
    assertTrue(process.waitFor(120, TimeUnit.SECONDS));
    Result result = new Result();
    result.exitCode = process.exitValue();
    result.out = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
    result.err = FileUtils.readFileToString(err, StandardCharsets.UTF_8);
    return result;
  }

  /**
   * -y means no questions are asked; on a nonzero exit the assertion message shows the combined
   * output.
   */
  private Result enable(File root, String... more) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-r", root.getPath(), "-jr", agent, "-y"));
    args.addAll(Arrays.asList(more));
    Result result = run(null, args.toArray(new String[args.size()]));
    assertEquals(result.out + result.err, 0, result.exitCode);
    return result;
  }

  /**
   * FileUtils.writeStringToFile creates missing parent folders, so nested layout paths need no
   * mkdirs.
   */
  private File write(String path, String text) throws IOException {
    File file = new File(tmp.getRoot(), path);
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    return file;
  }

  /**
   * Every caller passes the attributes in name, value order.
   */
  private File jar(String path, String... attributes) throws IOException {
    return Jars.manifestJar(new File(tmp.getRoot(), path), attributes);
  }

  private static String read(File file) throws IOException {
    return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  /**
   * The Implementation-Version in catalina.jar is what detection reports as "Tomcat 7.0.52", and
   * setclasspath.sh supplies JRE_HOME.
   */
  private File tomcat() throws IOException {
    jar("tomcat/lib/catalina.jar", "Implementation-Version", "7.0.52");
    write("tomcat/bin/setclasspath.sh", "JRE_HOME=" + jdk + "\n");
    return new File(tmp.getRoot(), "tomcat");
  }

  private File glassfish() throws IOException {
    jar("gf/glassfish/modules/glassfish.jar", "Bundle-Version", "3.1.2");
    // The domains path is relative to the config folder, so "../domains" resolves to
    // glassfish/domains, where domain1 lives.
    write("gf/glassfish/config/asenv.conf", "AS_DEF_DOMAINS_PATH=\"../domains\"\n");
    write("gf/glassfish/domains/domain1/config/domain.xml", "<domain><configs><config name=\"server-config\"><java-config>"
        + "<jvm-options>-Xmx512m</jvm-options></java-config></config></configs></domain>");
    return new File(tmp.getRoot(), "gf");
  }

  @Test
  public void tomcatGetsAStartScriptThatRollbackRemovesWithTheFakeAgent() throws Exception {
    File root = tomcat();
    // -D app.mode=dev and -rt end up in CATALINA_OPTS as -Dapp.mode=dev and
    // -Drebel.remoting_plugin=true.
    Result enabled = enable(root, "-D", "app.mode=dev", "-rt");
    assertTrue(enabled.out, enabled.out.contains("Detected container : Tomcat 7.0.52"));
    File script = new File(root, "bin/catalina-jrebel.sh");
    String text = read(script);
    // The agent path is followed by a space, which shows that more options come after it on the
    // same line.
    assertTrue(text, text.contains("CATALINA_OPTS=\"-javaagent:" + new File(agent).getAbsolutePath() + " "));
    assertTrue(text, text.contains(" -Dapp.mode=dev"));
    assertTrue(text, text.contains(" -Drebel.remoting_plugin=true"));
    assertTrue(script.canExecute());

    // A second enable over the existing script, then a rollback answered "n". The run still exits
    // 0, and two files whose names start with catalina-jrebel.sh remain.
    enable(root);
    Result declined = run("n\n", "-r", root.getPath(), "-jr", agent, "-rb");
    assertEquals(declined.out + declined.err, 0, declined.exitCode);
    assertEquals(2, script.getParentFile().list((dir, name) -> name.startsWith("catalina-jrebel.sh")).length);

    // Rollback without -jr still succeeds: the output announces a generated temporary agent, the
    // script is removed, and no .tmp file is left in the working folder.
    Result rolledBack = run(null, "-r", root.getPath(), "-rb", "-y");
    assertEquals(rolledBack.out + rolledBack.err, 0, rolledBack.exitCode);
    assertTrue(rolledBack.out, rolledBack.out.contains("a temp fake agent stub will be generated"));
    assertFalse(script.exists());
    assertEquals(0, tmp.getRoot().list((dir, name) -> name.startsWith(".tmp")).length);
  }

  /**
   * Without -jr the CLI uses jrebel.jar in the folder above the one holding the classes folder:
   * "my tools/bin/classes" leads to "my tools/jrebel.jar". The space in the path must survive.
   */
  @Test
  public void defaultAgentIsTheOneAboveTheToolFolderEvenWithASpaceInItsPath() throws Exception {
    File tools = new File(tmp.getRoot(), "my tools");
    FileUtils.copyDirectory(classes, new File(tools, "bin/classes"));
    File defaultAgent = new File(tools, "jrebel.jar");
    FileUtils.copyFile(new File(agent), defaultAgent);
    classes = new File(tools, "bin/classes");
    Result result = run(null, "-r", tomcat().getPath(), "-y");
    assertEquals(result.out + result.err, 0, result.exitCode);
    assertTrue(result.out, result.out.contains("The Path to jrebel.jar: " + defaultAgent.getAbsolutePath()));
  }

  /**
   * Detection formats the version with a dash before the qualifier: 7.1.1.Final becomes
   * 7.1.1-Final, and 9.2.3.v20140905 becomes 9.2.3-v20140905.
   */
  @Test
  public void scriptServersAreDetectedAndGetTheirScripts() throws Exception {
    jar("tomee/lib/tomee-catalina-1.7.1.jar", "Implementation-Version", "1.7.1");
    assertTrue(enable(new File(tmp.getRoot(), "tomee")).out.contains("Detected container : TomEE 1.7.1"));
    assertTrue(new File(tmp.getRoot(), "tomee/bin/catalina-jrebel.sh").isFile());

    jar("jboss7/bin/client/jboss-client.jar", "JBossAS-Release-Version", "7.1.1.Final");
    write("jboss7/bin/standalone.sh", "");
    write("jboss7/bin/standalone.conf", "JAVA_HOME=" + jdk + "\n");
    assertTrue(enable(new File(tmp.getRoot(), "jboss7")).out.contains("Detected container : JBoss 7.1.1-Final"));
    // The JBoss wrapper scripts call the stock start script, standalone.sh for JBoss 7 and run.sh
    // for JBoss 6.
    assertTrue(read(new File(tmp.getRoot(), "jboss7/bin/standalone-jrebel.sh")).contains("/standalone.sh\""));

    jar("jboss6/lib/jboss-main.jar", "Specification-Version", "6.1.0.Final");
    write("jboss6/bin/run.conf", "JAVA_HOME=" + jdk + "\n");
    assertTrue(enable(new File(tmp.getRoot(), "jboss6")).out.contains("Detected container : JBoss 6.1.0-Final"));
    assertTrue(read(new File(tmp.getRoot(), "jboss6/bin/run-jrebel.sh")).contains("/run.sh\""));

    jar("jetty/start.jar", "Main-Class", "org.eclipse.jetty.start.Main", "Implementation-Version", "9.2.3.v20140905");
    assertTrue(enable(new File(tmp.getRoot(), "jetty")).out.contains("Detected container : Jetty 9.2.3-v20140905"));
    String jettyScript = read(new File(tmp.getRoot(), "jetty/bin/run-jrebel.sh"));
    // Jetty has no script of its own here, so the generated one launches start.jar with the agent.
    assertTrue(jettyScript, jettyScript.contains("-javaagent:") && jettyScript.contains(" -jar start.jar"));
  }

  @Test
  public void glassfishDomainIsChosenBackedUpAndRestored() throws Exception {
    File root = glassfish();
    Result neither = run(null, "-r", root.getPath(), "-jr", agent, "-y");
    // With neither -d nor -all the run stops with 155 and prints the available domains as a tree.
    assertEquals(155, neither.exitCode);
    assertTrue(neither.err, neither.err.contains("No domain name specified"));
    assertTrue(neither.out, neither.out.contains("\\--domain1"));
    Result both = run(null, "-r", root.getPath(), "-jr", agent, "-y", "-all", "-d", "domain1");
    // -all together with -d is an argument error, 154, unlike the selection errors, which give
    // 155.
    assertEquals(154, both.exitCode);
    assertTrue(both.err, both.err.contains("You have defined both -all and -d options."));
    // -d takes a comma-separated list; one unknown name fails the whole run.
    Result unknown = run(null, "-r", root.getPath(), "-jr", agent, "-y", "-d", "domain1,other");
    assertEquals(155, unknown.exitCode);
    assertTrue(unknown.err, unknown.err.contains("Can't find domain folder for name 'other'"));

    File domainXml = new File(root, "glassfish/domains/domain1/config/domain.xml");
    String original = read(domainXml);
    enable(root, "-d", "domain1");
    String changed = read(domainXml);
    // The agent goes in as a new jvm-options element directly after the existing one.
    assertTrue(changed, changed.contains("<jvm-options>-Xmx512m</jvm-options><jvm-options>-javaagent:"));
    // The backup name is the file name, three dot-free groups of two digits joined by underscores,
    // and .jr.bak; exactly one backup must exist and must hold the original text.
    File[] backups = domainXml.getParentFile().listFiles((dir, name) -> name.matches("domain\\.xml\\.\\d\\d_\\d\\d_\\d\\d\\.jr\\.bak"));
    assertEquals(1, backups.length);
    assertEquals(original, read(backups[0]));

    // Rollback over all domains restores domain.xml and removes the backup, leaving one file in
    // the config folder.
    enable(root, "-all", "-rb");
    assertEquals(original, read(domainXml));
    assertEquals(1, domainXml.getParentFile().list().length);
  }

  @Test
  public void weblogicDomainEnvGetsOneJRebelBlock() throws Exception {
    jar("wls/wlserver_10.3/server/lib/weblogic.jar", "Implementation-Version", "10.3.6.0");
    File domain = new File(tmp.getRoot(), "wls/user_projects/domains/base_domain");
    // domain-registry.xml lists the domain locations that the WebLogic install knows about.
    write("wls/domain-registry.xml", "<domain-registry><domain location=\"" + domain.getAbsolutePath() + "\"/></domain-registry>");
    File domainEnv = write("wls/user_projects/domains/base_domain/bin/setDomainEnv.sh", "JAVA_HOME=\"" + jdk + "\"\nexport JAVA_HOME\n");
    File root = new File(tmp.getRoot(), "wls");

    assertTrue(enable(root, "-d", "base_domain").out.contains("Detected container : WebLogic 10.3.6.0"));
    // A second run, with -nb, must replace the earlier block rather than add one: the original
    // lines come first, then a single "# JRebel start".
    enable(root, "-d", "base_domain", "-nb");
    String text = read(domainEnv);
    assertTrue(text, text.startsWith("JAVA_HOME=\"" + jdk + "\"\nexport JAVA_HOME\n# JRebel start\nJAVA_OPTIONS=\"${JAVA_OPTIONS} -javaagent:"));
    assertEquals(text.indexOf("# JRebel start"), text.lastIndexOf("# JRebel start"));

    enable(root, "-all", "-rb");
    // Rollback restores the file byte for byte, including its trailing newline.
    assertEquals("JAVA_HOME=\"" + jdk + "\"\nexport JAVA_HOME\n", read(domainEnv));

    // The registry now names only "other", and the run starts from the domain folder itself, whose
    // startWebLogic.sh sets DOMAIN_HOME to the wls root. With no -d the run stops with 155, and
    // the tree lists both domains.
    write("wls/domain-registry.xml", "<domain-registry><domain location=\"" + new File(domain.getParentFile(), "other").getAbsolutePath() + "\"/></domain-registry>");
    write("wls/user_projects/domains/base_domain/startWebLogic.sh", "DOMAIN_HOME=\"" + root.getAbsolutePath() + "\"\n");
    Result fromDomain = run(null, "-r", domain.getPath(), "-jr", agent, "-y");
    assertEquals(155, fromDomain.exitCode);
    assertTrue(fromDomain.out, fromDomain.out.contains("  +--other\n  |\n  \\--base_domain"));
  }

  @Test
  public void websphereServerGetsTheAgentAndItsBootstrap() throws Exception {
    write("was/properties/version/WAS.product", "<?xml version=\"1.0\"?><!DOCTYPE product SYSTEM \"product.dtd\"><product><version>8.5.5.0</version></product>");
    String node = "was/profiles/AppSrv01/config/cells/C/nodes/N/";
    File serverXml = write(node + "servers/server1/server.xml",
        "<Server><processDefinitions><jvmEntries genericJvmArguments=\"-Xmx1g\"/></processDefinitions></Server>");
    // JAVA_HOME refers to ${WAS_INSTALL_ROOT}/java, and WAS_INSTALL_ROOT is set to /opt/was in the
    // same file.
    write(node + "variables.xml", "<VariableMap><entries symbolicName=\"JAVA_HOME\" value=\"${WAS_INSTALL_ROOT}/java\"/>"
        + "<entries symbolicName=\"WAS_INSTALL_ROOT\" value=\"/opt/was\"/></VariableMap>");

    Result result = enable(new File(tmp.getRoot(), "was"), "-d", "server1", "-jh", jdk);
    assertTrue(result.out, result.out.contains("Detected container : WebSphere 8.5.5.0"));
    assertTrue(result.out, result.out.contains("JRebel bootstrap has been generated successfuly"));
    String xml = read(serverXml);
    // The agent is appended to the existing generic JVM arguments, after a space.
    assertTrue(xml, xml.contains("genericJvmArguments=\"-Xmx1g -javaagent:" + new File(agent).getAbsolutePath() + "\""));

    // Without -jh and with the answers y, y, y, n, n, the run fails with 155 because bootstrap
    // classes need a Java home.
    Result noJava = run("y\ny\ny\nn\nn\n", "-r", new File(tmp.getRoot(), "was").getPath(), "-jr", agent, "-d", "server1");
    assertEquals(noJava.out + noJava.err, 155, noJava.exitCode);
    assertTrue(noJava.err, noJava.err.contains("Can't prepare bootstrap classes without a java home"));
  }

  @Test
  public void dryRunWritesNothingAndNoBackupStillWrites() throws Exception {
    File root = glassfish();
    File config = new File(root, "glassfish/domains/domain1/config");
    String original = read(new File(config, "domain.xml"));
    Result dry = enable(root, "-all", "-dr");
    // A dry run lists the files it would change as "1:<tab><path>" and leaves domain.xml
    // untouched.
    assertTrue(dry.out, dry.out.contains("1:\t" + new File(config, "domain.xml").getAbsolutePath()));
    assertEquals(original, read(new File(config, "domain.xml")));

    Result noBackup = enable(root, "-all", "-nb");
    assertTrue(noBackup.out.contains("Backup is turned off!"));
    assertTrue(read(new File(config, "domain.xml")).contains("-javaagent:"));
    // -nb still writes the change, but the config folder keeps only domain.xml.
    assertEquals(1, config.list().length);
  }

  @Test
  public void questionsAreAnsweredOnStandardInput() throws Exception {
    File root = tomcat();
    // Answering "n" to the container question cancels the run with exit code 155.
    Result refused = run("n\n", "-r", root.getPath(), "-jr", agent);
    assertEquals(155, refused.exitCode);
    assertTrue(refused.out, refused.out.contains("Is the server container correct? (Y/N): "));
    assertTrue(refused.err, refused.err.contains("Wrong server container detection, the process has been canceled"));

    // An answer that is not recognised prints an error and the question is asked again; "y" and
    // "yes" are both accepted.
    Result accepted = run("maybe\ny\nyes\n", "-r", root.getPath(), "-jr", agent);
    assertEquals(0, accepted.exitCode);
    assertTrue(accepted.out, accepted.out.contains("**ERROR** Can't recognize your answer [maybe]"));
    assertTrue(new File(root, "bin/catalina-jrebel.sh").isFile());
  }

  @Test
  public void wrongStartsEndWithTheirMessages() throws Exception {
    Result help = run(null, "-h");
    assertEquals(0, help.exitCode);
    assertTrue(help.out, help.out.contains("-rb,--rollback"));
    // No arguments at all gives exit code 1. Missing or bad required arguments give 154, and
    // server problems give 155.
    assertEquals(1, run(null).exitCode);

    Result noRoot = run(null, "-jr", agent);
    assertEquals(154, noRoot.exitCode);
    assertTrue(noRoot.err, noRoot.err.contains("You have to define the root folder for the server or its domain"));

    Result noJar = run(null, "-r", tmp.getRoot().getPath(), "-jr", "missing.jar", "-y");
    assertEquals(154, noJar.exitCode);
    assertTrue(noJar.err, noJar.err.contains("Can't find the jrebel.jar for the path"));

    Result noServer = run(null, "-r", tmp.newFolder("empty").getPath(), "-jr", agent, "-y");
    assertEquals(155, noServer.exitCode);
    assertTrue(noServer.err, noServer.err.contains("Can't figure out the server type"));

    // A RELEASE-NOTES version line is enough for Tomcat detection; 4.1.40 is found but refused as
    // unsupported.
    write("old/RELEASE-NOTES", "Apache Tomcat Version 4.1.40\n");
    Result unsupported = run(null, "-r", new File(tmp.getRoot(), "old").getPath(), "-jr", agent, "-y");
    assertEquals(155, unsupported.exitCode);
    assertTrue(unsupported.err, unsupported.err.contains("Detected unsupported server type or server version [Tomcat 4.1.40]"));

    // The classes are in target/classes and no jrebel.jar sits in the folder above it, so the run
    // ends with 156.
    Result noDefaultAgent = run(null, "-r", tomcat().getPath(), "-y");
    assertEquals(156, noDefaultAgent.exitCode);
    assertTrue(noDefaultAgent.err, noDefaultAgent.err.contains("jrebel.jar could not be found"));
  }
}
