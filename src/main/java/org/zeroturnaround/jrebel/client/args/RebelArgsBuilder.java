/*
 * Collects JRebel JVM argument changes in one shared ArgChanges through chainable methods, each of
 * which adds arguments built by RebelArgs and returns the same builder. The agent jar and native
 * agent come from the given JRebel instance. The static proxy helper copies the current JVM's
 * proxy system properties so a launched JVM can reuse them.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Builder for JRebel client JVM argument modifications.
 */
public class RebelArgsBuilder {

  /**
   * Every builder method appends to this one instance, so callers read the finished changes from
   * it after chaining.
   */
  public final ArgChanges changes = new ArgChanges();
  private final JRebel rebel;

  public RebelArgsBuilder(JRebel rebel) {
    this.rebel = rebel;
  }

  public RebelArgsBuilder javaagent() {
    changes.add(RebelArgs.agent(rebel.getJarFile()));
    return this;
  }

  public RebelArgsBuilder nativeAgent(boolean vm64bit) {
    // The native library depends on both the OS and the VM bitness, so a 32-bit VM on a 64-bit OS
    // passes false here.
    JRebelNativeAgent nativeAgent = rebel.getNativeAgent();
    Maybe<File> agentLib = nativeAgent.agentLibForCurrentOS(vm64bit);
    if (!agentLib.isDefined()) {
      // Fails before anything is added, leaving changes untouched when no library exists for this
      // OS and bitness.
      throw new IllegalStateException("Trying to use native agent without native library present.");
    }
    changes.add(RebelArgs.nativeAgent(agentLib.get()));
    return this;
  }

  public RebelArgsBuilder bootClasspathWithAgentJar(File bootstrapJarPath) {
    // The bootstrap jar is listed before the agent jar on the prepended boot classpath.
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath, rebel.getJarFile()));
    return this;
  }

  /**
   * Use prepended bootstrap classpath with only the bootstrap jar.
   */
  public RebelArgsBuilder bootClasspathWithoutAgentJar(File bootstrapJarPath) {
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath));
    return this;
  }

  public RebelArgsBuilder optNoverify() {
    // Adds -noverify only when the JRebel instance reports that it needs it; otherwise the builder
    // is returned unchanged.
    if (rebel.needsNoVerifyWithJavaagent()) {
      return noverify();
    } else {
      return this;
    }
  }

  public RebelArgsBuilder noverify() {
    changes.add(RebelArgs.NOVERIFY);
    return this;
  }

  public RebelArgsBuilder shareClassesNone() {
    changes.add(RebelArgs.SHARECLASSES_NONE);
    return this;
  }

  public RebelArgsBuilder rebelWorkspacePath(File path) {
    changes.add(RebelArgs.rebelWorkspacePath(path));
    return this;
  }

  public RebelArgsBuilder rebelMetadataPath(File path) {
    changes.add(RebelArgs.rebelMetadataPath(path));
    return this;
  }

  /** Pass the config file and log file of the given configuration. */
  public RebelArgsBuilder forceConfig(JRebelConfiguration config) {
    changes.add(RebelArgs.configFile(config));
    changes.add(RebelArgs.logFile(config));
    return this;
  }

  public RebelArgsBuilder notificationUrl(String url) {
    changes.add(RebelArgs.notificationUrl(url));
    return this;
  }

  public RebelArgsBuilder proxySettings(JRebelConfiguration config) {
    // Proxy arguments are merged only when passProxySettings, or its default, is true.
    if (config.passProxySettings().getValueOrDefault()) {
      ArgChanges proxyArgs = getProxyArgs();
      changes.merge(proxyArgs);
    }
    return this;
  }

  public static ArgChanges getProxyArgs() {
    ArgChanges changes = new ArgChanges();

    try {
      String proxyHost = System.getProperty("http.proxyHost");
      String proxyPort = System.getProperty("http.proxyPort");
      // Host and port are passed only as a pair. For example, if the host is set but the port is
      // null, neither is added, and only nonProxyHosts is added if present.
      if (proxyHost != null && proxyPort != null) {
        changes.add(RebelArgs.httpProxyHost(proxyHost));
        changes.add(RebelArgs.httpProxyPort(proxyPort));
      }

      String nonProxyHosts = System.getProperty("http.nonProxyHosts");
      if (nonProxyHosts != null) {
        changes.add(RebelArgs.httpNonProxyHosts(nonProxyHosts));
      }
    } catch (Exception e) {
      JRebelClientAdapter.getInstance().error(e);
    }

    return changes;
  }

}
