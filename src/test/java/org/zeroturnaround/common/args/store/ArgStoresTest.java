/*
 * Tests the argument stores that apply ArgChanges to JVM options kept in different forms. These
 * are a command-line string, a list of strings, a GlassFish domain.xml and a Liberty jvm.options
 * file. Each store answers contains, and each builds the changed result with preview; apply writes
 * it back to the file-based stores. The shared helpers build a JRebel agent argument whose value
 * pattern matches any path ending in jrebel.jar, so agent(new File(".")) serves as a
 * match-anything key for lookups and removals.
 */
package org.zeroturnaround.common.args.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.xml.XmlUtil;

public class ArgStoresTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static ArgTriple<String> agent(File jar) {
    return Arg.tripleWithPath("-javaagent", ":", jar).withValuesMatching(".*jrebel\\.jar");
  }

  /** Install additions followed by the undo removals of the same keys, as JRebel merges them. */
  private static ArgChanges installThenUndo(File jar) {
    // Install changes: the agent for the given jar plus one system property.
    ArgChanges changes = new ArgChanges().add(agent(jar)).add(Arg.property("rebel.remoting_plugin", "true"));
    // The merged removals name the agent key again; the tests below show the new agent still ends
    // up present.
    return changes.merge(new ArgChanges().remove(agent(new File("."))).remove(Arg.simple("-noverify"))
        .remove(Arg.property("rebel.notification.url", "")));
  }

  @Test
  public void stringStoreRemovesFirstThenAddsReplacingMatches() {
    // The quoted value "a b" must stay one argument; the URL property is one of the keys removed
    // later.
    StringArgStore store = new StringArgStore("-Xmx512m -javaagent:/old/jrebel.jar -noverify -Dx=\"a b\" -Drebel.notification.url=http://x");
    assertTrue(store.contains(agent(new File("."))));
    // The value pattern is compared with the unquoted value a b.
    assertTrue(store.contains(Arg.property("x", "").withValuesMatching("a b")));

    String result = store.preview(installThenUndo(new File("/new/jrebel.jar")));
    // Trace: removals run first, dropping the old agent, -noverify and the notification property.
    // The additions are then appended at the end, so the new agent survives even though the merge
    // also removes its key. Untouched arguments keep their order and quoting.
    assertEquals("-Xmx512m -Dx=\"a b\" -javaagent:/new/jrebel.jar -Drebel.remoting_plugin=true", result);
    assertFalse(new StringArgStore(result).contains(Arg.simple("-noverify")));
  }

  @Test
  public void valuePatternDecidesWhatMatches() {
    StringArgStore store = new StringArgStore("-javaagent:/opt/other-agent.jar -javaagent:\"/my dir/jrebel.jar\"");
    String result = store.preview(new ArgChanges().remove(agent(new File("."))));
    // Only the agent whose value ends in jrebel.jar is removed, even though its path is quoted and
    // holds a space; the other agent fails the value pattern and stays.
    assertEquals("-javaagent:/opt/other-agent.jar", result);
  }

  @Test
  public void listStoreFormatsThroughTheFormatterAndLeavesItsInputAlone() {
    List<String> args = Arrays.asList("-Dold=1");
    StringListArgStore store = new StringListArgStore(args, ArgFormatter.QUOTED);
    File jar = new File("/my dir/jrebel.jar");
    List<String> result = store.preview(new ArgChanges().add(agent(jar)).add(Arg.property("name", "two words")));
    // QUOTED wraps values that contain spaces in quotes; the expected path uses getAbsolutePath so
    // it matches how the store renders the file.
    assertEquals(Arrays.asList("-Dold=1", "-javaagent:\"" + jar.getAbsolutePath() + "\"", "-Dname=\"two words\""), result);
    // preview returns a new list; the caller's list still holds its single element.
    assertEquals(Arrays.asList("-Dold=1"), args);
  }

  @Test
  public void glassfishDomainXmlGainsTheAgentAndLosesOldOptions() throws Exception {
    File domainXml = tmp.newFile("domain.xml");
    FileUtils.writeStringToFile(domainXml, "<domain><configs>"
        + "<config name=\"default-config\"><java-config><jvm-options>-Ddefault=1</jvm-options></java-config></config>"
        + "<config name=\"server-config\"><java-config debug-enabled=\"false\"><jvm-options>-Xmx512m</jvm-options>"
        + "<jvm-options>-noverify</jvm-options></java-config></config></configs></domain>", "UTF-8");
    GlassFishXmlArgStore store = new GlassFishXmlArgStore(domainXml);
    assertTrue(store.contains(Arg.simple("-noverify")));
    // Only the server-config section is read, so an option that appears only under default-config
    // is not seen.
    assertFalse(store.contains(Arg.simple("-Ddefault=1")));

    store.apply(installThenUndo(new File("/opt/jrebel.jar")));
    String written = FileUtils.readFileToString(domainXml, "UTF-8");
    // Options under default-config are left untouched by apply.
    assertTrue(written, written.contains("<jvm-options>-Ddefault=1</jvm-options>"));
    // New options are appended inside server-config's java-config after the remaining -Xmx512m;
    // its attribute is kept and -noverify is gone.
    assertTrue(written, written.contains("<java-config debug-enabled=\"false\"><jvm-options>-Xmx512m</jvm-options>"
        + "<jvm-options>-javaagent:/opt/jrebel.jar</jvm-options><jvm-options>-Drebel.remoting_plugin=true</jvm-options></java-config>"));
    // Re-reading from disk confirms the changes were written, not just held in memory.
    GlassFishXmlArgStore reread = new GlassFishXmlArgStore(domainXml);
    assertTrue(reread.contains(agent(new File("."))));
    assertFalse(reread.contains(Arg.simple("-noverify")));

    File latin = tmp.newFile("latin.xml");
    FileUtils.writeStringToFile(latin, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><jvm-options>-Dcity=J\u00e4rva</jvm-options>", "ISO-8859-1");
    String serialized = XmlUtil.writeXmlToString(XmlUtil.loadXmlFile(latin));
    // A file declared as ISO-8859-1 keeps its non-ASCII character through a load and serialize
    // round trip.
    assertTrue(serialized, serialized.endsWith("<jvm-options>-Dcity=J\u00e4rva</jvm-options>"));
  }

  @Test
  public void libertyJvmOptionsFileIsRewrittenOrRemoved() throws Exception {
    File jvmOptions = tmp.newFile("jvm.options");
    FileUtils.writeStringToFile(jvmOptions, "-Xmx1g\n-javaagent:/old/jrebel.jar\n", "UTF-8");
    WASLibertyTextFileArgStore store = new WASLibertyTextFileArgStore(jvmOptions);
    assertTrue(store.contains(agent(new File("."))));
    // The store joins lines with the platform line separator, so the expectations use it too.
    String lineSep = System.getProperty("line.separator");
    // preview returns the new text without writing; the file is only changed by apply below.
    assertEquals("-Xmx1g" + lineSep + "-javaagent:/new/jrebel.jar" + lineSep,
        store.preview(new ArgChanges().add(agent(new File("/new/jrebel.jar")))));

    store.apply(new ArgChanges().remove(agent(new File("."))));
    assertEquals("-Xmx1g" + lineSep, FileUtils.readFileToString(jvmOptions, "UTF-8"));
    new WASLibertyTextFileArgStore(jvmOptions).apply(new ArgChanges().remove(Arg.simple("-Xmx1g")));
    // Removing the last remaining option deletes the file instead of leaving it empty.
    assertFalse(jvmOptions.exists());

    WASLibertyTextFileArgStore unwritable = new WASLibertyTextFileArgStore(tmp.newFolder("jvm.options.d"));
    // The target path is a directory, so writing fails and apply surfaces a RuntimeException.
    assertThrows(RuntimeException.class, () -> unwritable.apply(new ArgChanges().add(Arg.simple("-Xmx1g"))));
  }
}
