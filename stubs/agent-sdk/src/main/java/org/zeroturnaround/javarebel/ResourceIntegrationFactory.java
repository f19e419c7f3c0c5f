/*
 * Stand-in for the JRebel agent's ResourceIntegrationFactory. The agent's instance exists only inside a JVM that runs
 * the agent; none runs here, so there is no instance and FileSystemMonitorIntegrationFactory uses its own no-op.
 */
package org.zeroturnaround.javarebel;

public class ResourceIntegrationFactory {

  public static Object getInstance() {
    return null;
  }
}
