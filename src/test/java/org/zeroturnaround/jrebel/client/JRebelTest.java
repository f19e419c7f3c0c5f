/*
 * Checks the JRebel class against agent jars made by Jars.agentJar with a chosen version and
 * optional manifest attributes in a temporary folder. The version read from the jar decides which
 * capability flags the object reports. The installation arguments, applied to a StringArgStore
 * with preview, replace any existing agent options and can be undone again. Griffin jars resolve a
 * native library from a lib folder, jars that fail the checks are refused at construction, and the
 * last test swaps the static adapter instance to see messages logged before an adapter exists.
 */
package org.zeroturnaround.jrebel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.CurrentJVM;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.testutil.Jars;

public class JRebelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void versionDecidesTheCapabilities() throws Exception {
    JRebel six = new JRebel(Jars.agentJar(new File(tmp.getRoot(), "6/jrebel.jar"), "6.0.0"));
    assertEquals(0, new Version(6, 0, 0, null).compareTo(six.getVersion()));
    assertEquals("6.0.0 (6.0.0-test)", six.getFullVersionString());
    assertEquals("jrebel-test-6.0.0-test", six.getImplementationVersion());
    assertTrue(six.hasCLILicensingAPI());
    assertTrue(six.supportsLicenseServer2());
    assertFalse(six.isGriffin());
    assertFalse(six.needsNoVerifyWithJavaagent());

    // A 5.4 jar is expected to lack the CLI licensing API but still have the activation API.
    JRebel old = new JRebel(Jars.agentJar(new File(tmp.getRoot(), "5/jrebel.jar"), "5.4"));
    assertFalse(old.hasCLILicensingAPI());
    assertTrue(old.hasActivationAPI());
    // An unparsable version string is not rejected at construction; it only turns off
    // version-gated options such as statistics.
    JRebel unparsable = new JRebel(Jars.agentJar(new File(tmp.getRoot(), "x/jrebel.jar"), "nightly"));
    assertFalse(unparsable.hasStatisticsOption());
    // A 3.6.2 jar is expected to need -noverify with -javaagent, unlike the 6.0.0 jar above.
    assertTrue(new JRebel(Jars.agentJar(new File(tmp.getRoot(), "3/jrebel.jar"), "3.6.2")).needsNoVerifyWithJavaagent());
  }

  @Test
  public void installArgumentsKeepTheAgentThroughTheMergedUndo() throws Exception {
    File jar = Jars.agentJar(new File(tmp.getRoot(), "jrebel.jar"), "6.0.0");
    JRebel jrebel = new JRebel(jar);
    // An agent option pointing at another jar path still counts as enabled.
    StringArgStore existing = new StringArgStore("-Xmx1g -noverify -javaagent:/old/jrebel.jar -Drebel.notification.url=x");
    assertTrue(jrebel.isEnabledIn(existing));

    String installed = existing.preview(jrebel.getInstallationArguments(new CurrentJVM(), ProgressMonitor.NONE));
    // Installing drops -noverify, the old -javaagent and the -Drebel option, and appends a
    // -javaagent with the new jar's absolute path, so only -Xmx1g survives from the original line.
    assertEquals("-Xmx1g -javaagent:" + jar.getAbsolutePath(), installed);
    assertTrue(jrebel.isEnabledIn(new StringArgStore(installed)));

    String undone = new StringArgStore(installed).preview(jrebel.getUndoInstallationArguments());
    // Undo removes the agent again and leaves the unrelated heap option.
    assertEquals("-Xmx1g", undone);
    assertFalse(jrebel.isEnabledIn(new StringArgStore(undone)));
  }

  @Test
  public void griffinUsesTheNativeAgentOfItsLibFolder() throws Exception {
    File jar = Jars.agentJar(new File(tmp.getRoot(), "jrebel.jar"), "6.0.0", "JRebel-Implementation", "Griffin");
    File lib = tmp.newFolder("lib");
    // The file name depends on whether the running JVM's architecture string contains 64, so the
    // empty file matches the name expected on this machine.
    String bits = System.getProperty("os.arch").contains("64") ? "64" : "32";
    File agentLib = new File(lib, "libjrebel" + bits + ".so");
    agentLib.createNewFile();
    JRebel jrebel = new JRebel(jar);
    assertTrue(jrebel.isGriffin());
    assertTrue(jrebel.getImplementationVersion().endsWith("-griffin"));

    String args = new StringArgStore("").preview(jrebel.getInstallationArguments(new CurrentJVM(), ProgressMonitor.NONE));
    // For Griffin the installation argument is -agentpath to that native library instead of
    // -javaagent.
    assertEquals("-agentpath:" + agentLib.getAbsolutePath(), args);
    assertTrue(jrebel.isEnabledIn(new StringArgStore(args)));
  }

  @Test
  public void aJarThatIsNoJRebelIsRefused() throws Exception {
    File other = Jars.manifestJar(new File(tmp.getRoot(), "other.jar"), "Specification-Title", "other");
    assertEquals("The specified file is not a valid jrebel.jar", assertThrows(IllegalArgumentException.class, () -> new JRebel(other)).getMessage());
    File missing = new File(tmp.getRoot(), "missing.jar");
    // A missing path fails with a different message than an existing jar whose manifest does not
    // qualify.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> new JRebel(missing)).getMessage().startsWith("Expected jrebel.jar, but argument was not a file"));
  }

  /** An adapter that keeps the info messages it gets. */
  static class RecordingAdapter extends SimpleJRebelClientAdapter {
    final List<String> messages = new ArrayList<String>();

    /**
     * Replaces the static instance field inherited from the adapter hierarchy and returns the old
     * value so the caller can restore it.
     */
    static JRebelClientAdapter swap(JRebelClientAdapter adapter) {
      JRebelClientAdapter previous = instance;
      instance = adapter;
      return previous;
    }

    @Override
    public void info(String message) {
      messages.add(message);
    }
  }

  @Test
  public void messagesLoggedBeforeTheAdapterIsSetReachIt() {
    // Clearing the instance first means the early message is logged while no adapter is set; the
    // finally block puts the original back so other tests are not affected.
    JRebelClientAdapter previous = RecordingAdapter.swap(null);
    try {
      JRebelClientAdapter.getInstance().info("early");
      RecordingAdapter adapter = new RecordingAdapter();
      RecordingAdapter.swap(adapter);
      JRebelClientAdapter.getInstance().info("late");
      // Only the last two messages are compared because the adapter may hold others; the early one
      // must have been delivered once the adapter was set, in order before the late one.
      assertEquals(Arrays.asList("early", "late"), adapter.messages.subList(adapter.messages.size() - 2, adapter.messages.size()));
    } finally {
      RecordingAdapter.swap(previous);
    }
  }
}
