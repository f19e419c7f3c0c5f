/*
 * Declares a paired enter and exit hook around resource monitoring.
 */
package org.zeroturnaround.javarebel;

public interface MiscIntegration {

  void enterResourceMonitor();
  void exitResourceMonitor();
}
