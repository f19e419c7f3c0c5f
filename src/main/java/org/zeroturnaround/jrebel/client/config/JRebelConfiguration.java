package org.zeroturnaround.jrebel.client.config;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.util.IOUtil;

/**
 * JRebel settings kept in a properties file, {@code jrebel.properties} in the JRebel base directory by default. Keys
 * and defaults:
 * <ul>
 * <li>{@code rebel.log} (false)</li>
 * <li>{@code rebel.log.file} (none)</li>
 * <li>{@code rebel.pass_proxy_settings} (true)</li>
 * <li>{@code rebel.stats.avg_redeploy_seconds} (30)</li>
 * <li>{@code rebel.usage_reporting} (true)</li>
 * <li>{@code rebel.license_server} (none)</li>
 * <li>{@code rebel.preferred_license} (none; 1 or 2 is a license server)</li>
 * </ul>
 */
public class JRebelConfiguration {

  private static JRebelConfiguration defaultConfig;

  private final File configurationFile;

  public JRebelConfiguration(File configurationFile) {
    this.configurationFile = configurationFile;
  }

  public static synchronized JRebelConfiguration getDefault() {
    if (defaultConfig == null) {
      defaultConfig = new JRebelConfiguration(new File(getConfigurationDirectory(), "jrebel.properties"));
    }
    return defaultConfig;
  }

  public static File getConfigurationDirectory() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getConfigurationFile() {
    return configurationFile;
  }

  public Option<Boolean> rebelLog() {
    return new Option<Boolean>("rebel.log", toBoolean(get("rebel.log")), Boolean.FALSE);
  }

  public Option<File> logFile() {
    String value = get("rebel.log.file");
    return new Option<File>("rebel.log.file", value != null ? new File(value) : null, null);
  }

  public Option<Boolean> passProxySettings() {
    return new Option<Boolean>("rebel.pass_proxy_settings", toBoolean(get("rebel.pass_proxy_settings")), Boolean.TRUE);
  }

  public Option<Integer> avgRedeployTime() {
    return new Option<Integer>("rebel.stats.avg_redeploy_seconds", toInteger(get("rebel.stats.avg_redeploy_seconds")), 30);
  }

  public Option<Boolean> usageReportingEnabled() {
    return new Option<Boolean>("rebel.usage_reporting", toBoolean(get("rebel.usage_reporting")), Boolean.TRUE);
  }

  public Option<String> licenseServerUrl() {
    return new Option<String>("rebel.license_server", get("rebel.license_server"), null);
  }

  public Option<Integer> preferredLicense() {
    return new Option<Integer>("rebel.preferred_license", toInteger(get("rebel.preferred_license")), null);
  }

  /** Reads the file on each call, so that changes made to it are seen. */
  private String get(String key) {
    Properties properties = IOUtil.loadProperties(configurationFile);
    String value = properties.getProperty(key);
    return value != null && value.trim().length() > 0 ? value.trim() : null;
  }

  private static Boolean toBoolean(String value) {
    return value != null ? Boolean.valueOf(value) : null;
  }

  private static Integer toInteger(String value) {
    try {
      return value != null ? Integer.valueOf(value) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
