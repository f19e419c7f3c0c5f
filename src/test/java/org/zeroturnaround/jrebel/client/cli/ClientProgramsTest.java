/*
 * Runs the command-line entry points as separate Java processes through Programs.run, passing the
 * temporary folder and the agent jar from Programs. Each run returns the exit code, standard
 * output and error output, and the assertions pass the error output as the message so a failure
 * shows what the process printed. The tests cover the argument generator, the bootstrap cache that
 * builds a bootstrap jar for the running JVM under bootcache, the verifier that checks such a jar,
 * and the plugin info cache generator.
 */
package org.zeroturnaround.jrebel.client.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.exec.SafeExec.ExecResult;
import org.zeroturnaround.zip.ZipUtil;
import org.zeroturnaround.testutil.Programs;

public class ClientProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final File agent = Programs.standinAgent();

  @Test
  public void argsGeneratorPrintsOnlyTheJvmArguments() throws Exception {
    ExecResult result = Programs.run(tmp.getRoot(), JRebelArgsGenerator.class.getName(), agent.getPath());
    assertEquals(result.errorOutput, 0, result.exitCode);
    assertEquals("-javaagent:" + agent.getAbsolutePath(), result.output);
  }

  @Test
  public void bootstrapJarIsMadeOnceForThisJvmThenTakenFromTheCache() throws Exception {
    ExecResult first = Programs.run(tmp.getRoot(), JRebelBootstrapCache.class.getName(), agent.getPath());
    assertEquals(first.errorOutput, 0, first.exitCode);
    File bootstrap = new File(first.output);
    // The bootstrap jar is expected in a bootcache folder under the temporary root.
    assertEquals(new File(tmp.getRoot(), "bootcache"), bootstrap.getParentFile());
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(ZipUtil.unpackEntry(bootstrap, "jrebel-bootstrap.properties")));
    // The properties entry inside the jar records the VM version it was made for, which ties the
    // cached jar to this JVM.
    assertEquals(System.getProperty("java.vm.version"), props.getProperty("java.vm.version"));

    ExecResult second = Programs.run(tmp.getRoot(), JRebelBootstrapCache.class.getName(), agent.getPath());
    assertEquals(first.output, second.output);
    // The second run reuses the jar: it prints the same path and the folder still holds a single
    // jar.
    assertEquals(1, new File(tmp.getRoot(), "bootcache").list((dir, name) -> name.endsWith(".jar")).length);
  }

  @Test
  public void verifierAcceptsTheBootstrapOfThatJavaAndReplacesAnother() throws Exception {
    String made = Programs.run(tmp.getRoot(), JRebelBootstrapCache.class.getName(), agent.getPath()).output;
    // With a bootstrap made for this Java, the verifier exits 0 and prints nothing.
    ExecResult match = Programs.run(tmp.getRoot(), JRebelBootstrapVerifier.class.getName(), agent.getPath(), made, Programs.JAVA);
    assertEquals(match.errorOutput, 0, match.exitCode);
    assertEquals("", match.output);

    File other = new File(tmp.getRoot(), "other-bootstrap.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(other))) {
      out.putNextEntry(new ZipEntry("jrebel-bootstrap.properties"));
      // A hand-made jar whose properties describe a different VM name, version and architecture.
      out.write("java.vm.name=Other VM\njava.vm.version=1.0\nos.arch=x86\n".getBytes("UTF-8"));
    }
    ExecResult mismatch = Programs.run(tmp.getRoot(), JRebelBootstrapVerifier.class.getName(), agent.getPath(), other.getPath(), Programs.JAVA);
    // Exit code 2 means a replacement was made, and its path is printed on standard output.
    assertEquals(2, mismatch.exitCode);
    File replacement = new File(mismatch.output.trim());
    assertTrue(replacement.isFile());
    assertNotEquals(other, replacement);

    // Neither a missing file nor the agent jar itself is accepted as a bootstrap; both must also
    // lead to exit 2 and a new file.
    for (String unusable : new String[] { new File(tmp.getRoot(), "missing.jar").getPath(), agent.getPath() }) {
      ExecResult replaced = Programs.run(tmp.getRoot(), JRebelBootstrapVerifier.class.getName(), agent.getPath(), unusable, Programs.JAVA);
      assertEquals(replaced.errorOutput, 2, replaced.exitCode);
      assertTrue(new File(replaced.output.trim()).isFile());
    }
  }

  @Test
  public void pluginInfoCacheIsWrittenBesideTheJarAndReadBack() throws Exception {
    File jar = new File(tmp.newFolder("agent"), "jrebel.jar");
    FileUtils.copyFile(agent, jar);
    String main = com.talnolio.jrebel.conf.bus.plugin.Main.class.getName();

    ExecResult generated = Programs.run(tmp.getRoot(), main, "-generate-plugininfo-cache", jar.getPath());
    assertEquals(generated.output + generated.errorOutput, 0, generated.exitCode);
    // The cache file is named jrebel.plugininfo and placed in the folder of the given jar.
    assertTrue(new File(jar.getParentFile(), "jrebel.plugininfo").isFile());

    // With -DoutFile=sysout the standard output is expected to contain an HTML table row for the
    // sample plugin.
    ExecResult html = Programs.run(tmp.getRoot(), "-DoutFile=sysout", main, "-generate-plugininfo-cache", jar.getPath());
    assertEquals(0, html.exitCode);
    assertTrue(html.output, html.output.contains("<td><label class=\"fw\">Sample</label></td>\n  <td><div>sample</div></td>"));

    // Without the jar path the program prints its usage line and exits 1.
    ExecResult usage = Programs.run(tmp.getRoot(), main, "-generate-plugininfo-cache");
    assertEquals(1, usage.exitCode);
    assertEquals("Invalid arguments. Use -generate-plugininfo-cache /path/to/jrebel.jar\n", usage.output);
  }
}
