package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Collection of JVM arguments and system properties needed for JRebel.
 * 
 * @see org.zeroturnaround.common.args.Arg
 */
public class RebelArgs {

  // Non-triple args:
  public static ArgOpaque NOVERIFY = Arg.simple("-noverify");

  // Triple args:
  // Make sure shared classes are disabled at startup.
  public static ArgTriple<String> SHARECLASSES_NONE = Arg.triple("-Xshareclasses", ":", "none").withValuesMatching("none");

  /** Path of the configuration file as rebel.properties */
  public static ArgTriple<String> configFile(JRebelConfiguration config) {
    // Passes the configuration file path as the rebel.properties system property.
    return Arg.propertyWithPath("rebel.properties", config.getConfigurationFile());
  }

  public static ArgTriple<String> agent(File rebelJar) {
    // The pattern only matches values ending in "jrebel.jar". For example "/opt/jrebel.jar"
    // matches, but "jrebel1234.jar" does not.
    return Arg.tripleWithPath("-javaagent", ":", rebelJar).withValuesMatching(".*jrebel\\.jar");
  }

  public static ArgTriple<Pair<String, String[]>> nativeAgent(File rebelLib) {
    // Matches a value containing "libjrebel" anywhere, or either Windows library name
    // "jrebel32.dll" or "jrebel64.dll".
    return Arg.agentWithPaths("-agentpath", ":", rebelLib).withValuesMatching(
        ".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*");
  }

  public static ArgTriple<String[]> bootClasspath(File... cp) {
    // "/p" prepends to the boot classpath. The pattern needs "jrebel" followed later by
    // "bootstrap", e.g. ".../jrebel/bootstrap.jar".
    return Arg.tripleWithPaths("-Xbootclasspath/p", ":", cp).withValuesMatching(".*jrebel.*bootstrap.*");
  }

  /** Set notification url */
  public static ArgTriple<String> notificationUrl(String url) {
    return Arg.property("rebel.notification.url", url);
  }

  /** Rebel log option */
  public static ArgTriple<String> rebelLog(JRebelConfiguration config) {
    return Arg.option(config.rebelLog());
  }

  /** Set debug logging */
  public static ArgTriple<String> rebelLogDebug() {
    // Setting rebel.log to "true" turns on debug logging.
    return Arg.property("rebel.log", "true");
  }

  /** Log file path */
  public static ArgTriple<String> logFile(JRebelConfiguration config) {
    return Arg.optionWithPath(config.logFile());
  }

  /** Set rebel.workspace.path */
  public static ArgTriple<String> rebelWorkspacePath(File path) {
    return Arg.propertyWithPath("rebel.workspace.path", path);
  }

  /** Set rebel.env.ide */
  public static ArgTriple<String> rebelEnvIde(String id) {
    return Arg.property("rebel.env.ide", id);
  }

  /** Set rebel.env.ide.product */
  public static ArgTriple<String> rebelEnvIdeProduct(String product) {
    return Arg.property("rebel.env.ide.product", product);
  }

  /** Set rebel.env.ide.version */
  public static ArgTriple<String> rebelEnvIdeVersion(String version) {
    return Arg.property("rebel.env.ide.version", version);
  }

  /** Set rebel.env.ide.plugin.version */
  public static ArgTriple<String> rebelEnvIdePluginVersion(String version) {
    return Arg.property("rebel.env.ide.plugin.version", version);
  }

  /** Set rebel.metadata.path */
  public static ArgTriple<String> rebelMetadataPath(File path) {
    return Arg.propertyWithPath("rebel.metadata.path", path);
  }

  /** Set rebel.base */
  public static ArgTriple<String> rebelBasePath(File path) {
    return Arg.propertyWithPath("rebel.base", path);
  }

  /** HTTP Proxy host */
  public static ArgTriple<String> httpProxyHost(String host) {
    return Arg.property("http.proxyHost", host);
  }

  /** HTTP Proxy port */
  public static ArgTriple<String> httpProxyPort(String port) {
    // The port is passed as the string it was given, with no parsing or range check.
    return Arg.property("http.proxyPort", port);
  }

  /** HTTP Non Proxy hosts */
  public static ArgTriple<String> httpNonProxyHosts(String hosts) {
    return Arg.property("http.nonProxyHosts", hosts);
  }

}
