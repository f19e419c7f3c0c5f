package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Provide notifications on files and directories so that {@link ResourceIntegration}
 * could change sources.
 * 
 */
public interface FileSystemMonitor {

  void init(File directory) throws Exception;

  void destroy();

  boolean register(File file, FileEventListener fel);

  boolean unregister(FileEventListener fel);

  int getPriority();

  String getSystemParamterName();

  /**
   * These three notifications are mirrored by methods of the same names on
   * FileSystemMonitorIntegration.
   */
  void delayRegisteringListeners();

  boolean registerDelaydListeners();

  void debuggerDetached();

}
