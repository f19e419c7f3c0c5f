package org.zeroturnaround.javarebel;

/**
 * Gives the configuration; outside the agent it is read from the system properties.
 */
public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration() {
    @Override
    public boolean getBoolean(String name) {
      return Boolean.getBoolean(name);
    }
  };

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
