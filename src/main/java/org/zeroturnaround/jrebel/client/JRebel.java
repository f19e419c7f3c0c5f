/*
 * Wraps a JRebel agent jar and answers what a client needs to install it into a JVM: which
 * implementation and version the jar is, which features that version offers, where native
 * libraries, the manual and caches are, and how to reach licensing and plugin data. The
 * implementation name and the version are read from the jar on first use and cached in fields.
 * getInstallationArgs chooses between the native agent, a bootstrap jar with the javaagent, or the
 * javaagent alone, then merges the removals from getUndoInstallationArgs into the same changes.
 * isEnabledIn looks for the agent arguments in an argument store.
 */
package org.zeroturnaround.jrebel.client;

import com.talnolio.jrebel.conf.bus.plugin.PluginCache;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.CurrentJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.jvm.JavaVM2;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrapUtil;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingSameProcess;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebel {
  
  protected static final String BOOTSTRAP_CACHE_DIR = "bootcache";

  private final JRebelJar jrebelJar;

  /**
   * Null until isGriffin first reads the jar's implementation name.
   */
  private Boolean griffin = null;
  /**
   * Null until getVersion first reads it from the jar.
   */
  private Version version = null; 
  
  public JRebel(File jarFile) {
    this.jrebelJar = new JRebelJar(jarFile);
  }
  
  public File getJarFile() {
    return jrebelJar.getFile();
  }

  public boolean isEmbedded() {
    return false;
  }
  
  /**
   * Synchronized so the null check and caching run one thread at a time; only the exact name
   * Griffin counts.
   */
  public synchronized boolean isGriffin() {
    if (griffin == null) {
      griffin = "Griffin".equals(jrebelJar.getJRebelImplementation());
    }
    return griffin;
  }

  public boolean hasNativeAgentFor(String osArch) {
    File libFolder = getNativeAgentFolder();
    boolean vm64bit = EnvironmentUtil.is64Bit(osArch);
    boolean libFolderExists = libFolder.exists();
    // Short-circuits so the library lookup runs only when the folder exists; the lookup picks the
    // library for the current OS at the given bitness.
    boolean agentLibForOsFound =
        libFolderExists && new JRebelNativeAgent(libFolder).agentLibForCurrentOS(vm64bit).isDefined();

    JRebelClientAdapter.getInstance().debug("check DLL for OS with hasNativeAgentFor(" + osArch + "): vm64bit="
        + vm64bit + ", hasLibFolder[" + libFolder.getAbsolutePath() + "]=" + libFolderExists
        + ", hasDLLForOS=" + agentLibForOsFound);

    return agentLibForOsFound;
  }

  public JRebelNativeAgent getNativeAgent() {
    return new JRebelNativeAgent(getNativeAgentFolder());
  }

  private File getNativeAgentFolder() {
    File libFolder = jrebelJar.getFile().getParentFile();
    // A jar directly in a folder named lib uses that folder, otherwise its lib subfolder, e.g.
    // /opt/jrebel/jrebel.jar gives /opt/jrebel/lib.
    if (!"lib".equals(libFolder.getName())) {
      libFolder = new File(libFolder, "lib");  // try to check inside folder lib
    }
    return libFolder;
  }

  public boolean supports(JavaVM vm) {
    // Griffin jars need Java 6 or later; other jars accept any VM.
    return isGriffin() ? vm.isJava6OrLater() : true;
  }

  public boolean needsBootstrapWith(JavaVM vm) {
    // Griffin needs the bootstrap only when the OS rules out the native agent; for other jars the
    // VM decides.
    return isGriffin() ? !useNativeAgent() : vm.needsRebelBootstrap();
  }

  public URL getLocalReferenceManualUrl() {
    File docDir = new File(getJarFile().getParent(), "doc");
    File manual = new File(docDir, "index.html");

    try {
      // Null when doc/index.html beside the jar is missing or its URL cannot be formed.
      return manual.exists() ? manual.toURI().toURL() : null;
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public File getJRebelJarCopyDir() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getBootstrapCacheDir() {
    return new File(JRebelCommon.getUserHomeDir(), BOOTSTRAP_CACHE_DIR);
  }

  /**
   * Get the JRebelLicensing object from, the current classpath or via old-style jrebel.jar, depending on version/configuration.
   */
  public JRebelLicensing getLicensing(JRebelConfiguration config) {
    JavaVM currentJVM = new CurrentJVM();
    // Callers without an IDE name are reported as CLI.
    return getLicensing(config, currentJVM, "CLI");
  }

  /**
   * Get the JRebelLicensing object from, the current classpath or via old-style jrebel.jar, depending on version/configuration.
   */
  public JRebelLicensing getLicensing(JRebelConfiguration config, String ideName) {
    try {
      JavaVM currentJVM = new CurrentJVM();
      return getLicensing(config, currentJVM, ideName);
    } catch(RuntimeException e) {
      // Runtime failures are reported to the client adapter, then rethrown unchanged.
      JRebelClientAdapter.getInstance().error(e);
      throw e;
    }
  }

  public JRebelLicensing getLicensing(JRebelConfiguration config, JavaVM currentJVM, String ideName) {
    // Jars from version 5.4.1 on get the CLI licensing implementation; older jars take the
    // fallback below.
    if (hasCLILicensingAPI()) {
      return new JRebelLicensingCLI(config, this, currentJVM, ideName);
    } else {
      // fallback for versions without the CLI licensing API
      JRebelClientAdapter.getInstance().error("Getting license via jrebel.jar");

      // The jar is copied to the user home directory first, and the copy, not the original, is
      // passed to same-process licensing.
      jrebelJar.copyTo(getJRebelJarCopyDir());
      return new JRebelLicensingSameProcess(config, jrebelJar.getCopiedFile(), JRebelLicensing.class.getClassLoader(), ideName);
    }
  }


  public JRebelCoreInterface getCoreInterface(String pathToJava) {
    return new JRebelCoreInterface(pathToJava, getJarFile().getAbsolutePath());
  }

  public File getBootstrapJarFile(JavaVM jvm, ProgressMonitor monitor) throws Exception {
    return new File(JRebelBootstrapUtil.getBootstrapPath(this, jvm, monitor));
  }

  public Collection<PluginInfo> getPluginInfos() {
    // The plugin cache is tried first; null means a miss, and the jar is then read directly.
    Collection<PluginInfo> pluginInfos = PluginCache.loadAllInfos(getJarFile());
    if (pluginInfos == null) {
      pluginInfos = PluginUtil.readAllInfos(getJarFile());
    }

    return pluginInfos;
  }
  
  public Version getVersion() {
    if (version == null) {
      this.version = jrebelJar.getVersion();
    }
    return version;
  }

  public String getImplementationVersion() {
    // E.g. title JRebel and version 5.1.2 give JRebel-5.1.2, with -griffin appended for Griffin
    // jars.
    return jrebelJar.getImplementationTitle()
            + "-" + jrebelJar.getImplementationVersionString()
            + (isGriffin() ? "-griffin" : "");
  }

  public String getVersionString() {
    return jrebelJar.getVersionString();
  }

  public String getFullVersionString() {
    return jrebelJar.getFullVersionString();
  }
  
  public boolean needsNoVerifyWithJavaagent() {
    // Only non-Griffin jars with major version below 4 need noverify alongside the javaagent.
    return !isGriffin() && getVersion().getMajor() < 4;
  }

  public boolean hasStatisticsOption() {
    // Each feature check here holds when the jar version is at least the given one, e.g. a 5.1.0
    // jar has statistics but not the activation API.
    return new Version(5, 0, 1, null).compareTo(getVersion()) <= 0;
  }

  public boolean hasActivationAPI() {
    return new Version(5, 1, 4, null).compareTo(getVersion()) <= 0;
  }

  public boolean hasCLILicensingAPI() {
    return new Version(5, 4, 1, null).compareTo(getVersion()) <= 0;
  }

  public boolean supportsLicenseServer2() {
    return new Version(5, 1, 2, null).compareTo(getVersion()) <= 0;
  }

  public boolean supportsSingleLicenseValidation() {
    return new Version(5, 1, 2, null).compareTo(getVersion()) <= 0;
  }

  /**
   * Returns the arguments that need to be added to JVM to start JRebel.
   */
  public ArgChanges getInstallationArguments(JavaVM vm, ProgressMonitor monitor) throws Exception {
    return getInstallationArgs(vm, monitor);
  }

  /**
   * Returns set of arguments to revert the changes done by installation arguments.
   * When applied to JVM that has had the installation arguments applied to it the result
   * will be equal to original JVM before installation arguments were applied to it.
   *
   * ie. original.add(this.getInstallationArguments()).add(this.getUndoInstallationArguments()) == original
   */
  public ArgChanges getUndoInstallationArguments() {
    return getUndoInstallationArgs();
  }

  protected ArgChanges getInstallationArgs(JavaVM vm, ProgressMonitor monitor) throws Exception {
    try {
      JRebelConfiguration config = JRebelConfiguration.getDefault();
      RebelArgsBuilder args = new RebelArgsBuilder(this);
      if (isGriffin()) {
        // The native agent is attempted only on a supported OS and when the VM is a JavaVM2 that
        // can report its properties.
        boolean una = useNativeAgent();
        boolean jvm2 = vm instanceof JavaVM2;
        boolean usingNativeAgent = una && jvm2;

        JRebelClientAdapter.getInstance().debug("UsingNativeAgent (1st): " + usingNativeAgent
            + ", useNativeAgent()=" + una + ", JavaVM2=" + jvm2);

        if (usingNativeAgent) {
          String osArch = ((JavaVM2) vm).getVersionProperties().get("os.arch");

          JRebelClientAdapter.getInstance().debug("UsingNativeAgent (2st): osArch=" + osArch);

          // Without os.arch no library can be chosen, so this falls back.
          boolean hasForOs = osArch == null ? false : hasNativeAgentFor(osArch);

          JRebelClientAdapter.getInstance().debug("UsingNativeAgent (3st): hasNativeAgentForOS=" + hasForOs);

          if (hasForOs) {
            args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
          } else {
            // No library for this architecture, so the bootstrap and javaagent path below is taken
            // instead.
            usingNativeAgent = false;
          }
        }

        JRebelClientAdapter.getInstance().info("UsingNativeAgent: " + usingNativeAgent);

        if (!usingNativeAgent) {
          // Griffin without the native agent: the bootstrap jar goes on the boot classpath without
          // the agent jar, and the agent loads through javaagent.
          args.bootClasspathWithoutAgentJar(getBootstrapJarFile(vm, monitor));
          args.javaagent();
        }
      } else if (vm.needsRebelBootstrap()) {
        // VMs needing the bootstrap get the agent jar on the boot classpath and noverify; other
        // VMs get the javaagent instead.
        args.bootClasspathWithAgentJar(getBootstrapJarFile(vm, monitor));
        args.noverify();
      } else {
        args.javaagent();
        args.optNoverify();
      }

      args.proxySettings(config);
      // Undo removals are merged into the same changes returned to the caller.
      args.changes.merge(getUndoInstallationArgs());

      return args.changes;
    } finally {
      // Runs whether the arguments were built or an exception was thrown, including a failure in
      // getBootstrapJarFile.
      monitor.done();
    }
  }

  protected ArgChanges getUndoInstallationArgs() {
    // Builds removals only, covering each argument form installation can add; the config and log
    // entries depend on the default configuration.
    ArgChanges changes = new ArgChanges();

    // remove agent based on argument
    File dummyFile = new File(".");
    changes.remove(RebelArgs.agent(dummyFile));
    // remove native-agent based on argument
    changes.remove(RebelArgs.nativeAgent(dummyFile));
    // remove bootstrap based on argument
    changes.remove(RebelArgs.bootClasspath());
    // remove no-verify
    changes.remove(RebelArgs.NOVERIFY);
    // remove shareclasses=none
    changes.remove(RebelArgs.SHARECLASSES_NONE);
    // remove rebel.metadata.path
    changes.remove(RebelArgs.rebelMetadataPath(dummyFile));

    JRebelConfiguration config = JRebelConfiguration.getDefault();
    // remove rebel.config
    changes.remove(RebelArgs.configFile(config));
    // remove rebel.log
    changes.remove(RebelArgs.logFile(config));
    // remove notification url
    changes.remove(RebelArgs.notificationUrl(""));

    return changes;
  }

  public boolean isEnabledIn(IArgStore argStore) {
    File dummyFile = new File(".");
    // Counts as enabled when any of the three agent forms is present; noverify or properties alone
    // do not count.
    return argStore.contains(RebelArgs.agent(dummyFile))
    || argStore.contains(RebelArgs.bootClasspath())
    || argStore.contains(RebelArgs.nativeAgent(dummyFile));
  }
  
  private boolean useNativeAgent() {
    JRebelClientAdapter.getInstance().debug("os.name is " + System.getProperty("os.name"));
    // Chosen by OS family alone; the architecture is checked later in hasNativeAgentFor.
    return EnvironmentUtil.isLinux() || EnvironmentUtil.isMac() || EnvironmentUtil.isWindows();
  }
  
}
