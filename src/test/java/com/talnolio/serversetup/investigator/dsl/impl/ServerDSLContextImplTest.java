/*
 * Tests the server-investigation DSL context against small folder trees built in a temporary
 * directory. The context keeps state between calls: the current folder, the opened text and the
 * last found string. Each test therefore relies on the order of its calls. It covers wildcard
 * folder walking, searching opened archive entries and text files, XPath reads and
 * operating-system conditions. It also checks that a rule set keeps running after unexpected
 * exceptions when its hook allows that.
 */
package com.talnolio.serversetup.investigator.dsl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.investigator.dsl.exceptions.StringNotFoundException;
import com.talnolio.serversetup.investigator.dsl.exceptions.UnsupportedOSException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.testutil.Jars;

public class ServerDSLContextImplTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Passes only if the step throws a ConditionIsFalseException whose class equals the given type
   * exactly, so a subclass does not satisfy the base type. If the step completes, fail raises an
   * AssertionError, which this catch does not take, so the test fails. Other exceptions propagate
   * as well.
   */
  private void expect(Class<? extends ConditionIsFalseException> type, Runnable step) {
    try {
      step.run();
      fail("expected " + type.getSimpleName());
    }
    catch (ConditionIsFalseException e) {
      assertEquals(type, e.getClass());
    }
  }

  @Test
  public void wildcardFoldersAreWalkedAllOrNothing() throws Exception {
    // Two candidates for the wildcard: only wlserver_10 contains the full server/lib path.
    new File(tmp.getRoot(), "wlserver_9/server").mkdirs();
    new File(tmp.getRoot(), "wlserver_10/server/lib").mkdirs();
    ServerDSLContextImpl context = new ServerDSLContextImpl(tmp.getRoot());

    // The wildcard matches both folders, but only the one where every following segment exists
    // becomes the current folder.
    context.gotoFolder("wlserver*", "server", "lib");
    assertEquals(new File(tmp.getRoot(), "wlserver_10/server/lib"), context.getCurrentFolder());
    context.backToRootFolder();
    // No match has server/missing, so the call throws and (checked next) leaves the context at the
    // root rather than partway down.
    expect(NotFoundException.class, () -> context.gotoFolder("wlserver*", "server", "missing"));
    assertEquals(tmp.getRoot(), context.getCurrentFolder());
    context.gotoFolder();
    // folderExists accepts a directory, while fileExists rejects the same directory with
    // NotFoundException.
    context.folderExists("wlserver_9");
    expect(NotFoundException.class, () -> context.fileExists("wlserver_9"));

    List<String> servers = new ArrayList<String>();
    // The result holds the one subfolder inside each wlserver_* match, so both names are "server".
    for (File f : context.findWildcardedFoldersForPath("wlserver*")) {
      servers.add(f.getName());
    }
    assertEquals("[server, server]", servers.toString());
    // A pattern with no match yields an empty list instead of throwing.
    assertEquals(0, context.findWildcardedFoldersForPath("none*").size());
  }

  @Test
  public void findsSearchTheWholeOpenedText() throws Exception {
    Jars.manifestJar(new File(tmp.getRoot(), "start.jar"), "Implementation-Version", "9.2.3", "Main-Class", "org.eclipse.jetty.start.Main");
    FileUtils.writeStringToFile(new File(tmp.getRoot(), "asenv.conf"), "# AS_DEF_DOMAINS_PATH=old\n AS_DEF_DOMAINS_PATH = \"../domains\"\n", "UTF-8");
    ServerDSLContextImpl context = new ServerDSLContextImpl(tmp.getRoot());

    // The part before "!" names the archive and may hold a wildcard; the part after it names the
    // entry inside.
    context.openArchiveEntry("start*.jar!META-INF/MANIFEST.MF");
    // The lookup ignores case ("main-class" finds Main-Class), and the part after the colon keeps
    // its leading space.
    assertEquals(" org.eclipse.jetty.start.Main", context.findManifestProperty("main-class").getStringPartAfterChar(':'));
    assertEquals(" 9.2.3", context.findManifestProperty("Implementation-Version").getStringPartAfterChar(':'));
    expect(StringNotFoundException.class, () -> context.findManifestProperty("Bundle-Version"));
    // A failed find clears the found string, so the next getStringPartAfterChar has nothing to cut
    // and throws.
    assertNull(context.getFoundString());
    expect(StringNotFoundException.class, () -> context.getStringPartAfterChar(':'));
    expect(NotFoundException.class, () -> context.openArchiveEntry("start.jar!META-INF/missing"));
    // asenv.conf exists but is not an archive, which is reported as NotFoundException like a
    // missing entry.
    expect(NotFoundException.class, () -> context.openArchiveEntry("asenv.conf!META-INF/MANIFEST.MF"));

    context.openTextFile("asenv.*");
    // findProperty skips the commented "#" line and accepts spaces around "="; the result keeps
    // the space and the quotes.
    assertEquals(" \"../domains\"", context.findProperty("AS_DEF_DOMAINS_PATH").getStringPartAfterChar('='));
    assertEquals("# AS_DEF_DOMAINS_PATH=old", context.findStringStartsWith("#").getFoundString());
    // "=old$" matches only the comment line; cutting at its first '=' leaves "old".
    assertEquals("old", context.findStringForPattern(Pattern.compile("=old$")).getStringPartAfterChar('='));
    context.reset();
    // The second line does end with a quote, so the failure shows that reset dropped the opened
    // text.
    expect(StringNotFoundException.class, () -> context.findStringEndsWith("\""));
  }

  @Test
  public void xpathAndOperatingSystemConditions() throws Exception {
    FileUtils.writeStringToFile(new File(tmp.getRoot(), "WAS.product"),
        "<?xml version=\"1.0\"?><!DOCTYPE product SYSTEM \"missing.dtd\"><product><version>8.5.5.0</version><name/></product>", "UTF-8");
    FileUtils.writeStringToFile(new File(tmp.getRoot(), "broken.xml"), "<product>", "UTF-8");
    ServerDSLContextImpl context = new ServerDSLContextImpl(tmp.getRoot());

    // The DOCTYPE names a DTD file that does not exist, yet parsing succeeds; openTextFile returns
    // the context for chaining.
    assertEquals("8.5.5.0", context.openTextFile("WAS.product").getTextForXPath("/product/version"));
    // An element that exists but is empty counts as not found.
    expect(StringNotFoundException.class, () -> context.getTextForXPath("/product/name"));
    // Malformed XML fails with the base ConditionIsFalseException itself, not a subclass.
    expect(ConditionIsFalseException.class, () -> context.openTextFile("broken.xml").getTextForXPath("/product"));

    context.setOperatingSystem(OperatingSystem.WINDOWS);
    context.isOperatingSystem(OperatingSystem.WINDOWS);
    expect(UnsupportedOSException.class, () -> context.isOperatingSystem(OperatingSystem.LINUX));
    // A context built from another one carries over its operating system setting.
    assertEquals(OperatingSystem.WINDOWS, new ServerDSLContextImpl(context, tmp.getRoot()).getOS());
    expect(ConditionIsFalseException.class, context::fail);
  }

  /** Every rule fails unexpectedly; the hook asks to go on with the next rule. */
  public static class GoOnAfterFailures extends ServerRuleSet {
    /**
     * Counts rule invocations so the test can see that the second rule still ran.
     */
    int rulesRun;

    public void ruleA() {
      rulesRun++;
      throw new IllegalStateException("a");
    }

    public void ruleB() {
      rulesRun++;
      throw new IllegalStateException("b");
    }

    @Override
    protected boolean stopRulesForUnexpectedException(Throwable unexpectedException) {
      return false;
    }
  }

  @Test
  public void unexpectedRuleFailureStopsOnlyWhenTheHookSaysSo() {
    GoOnAfterFailures rules = new GoOnAfterFailures();
    rules.init(new ServerDSLContextImpl(tmp.getRoot()));
    rules.check();
    // Both rules ran although each threw, because the hook returned false; the order of the two is
    // not checked.
    assertEquals(2, rules.rulesRun);
  }
}
