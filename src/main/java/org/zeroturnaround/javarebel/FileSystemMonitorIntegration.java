/*
 * Contract for registering and removing FileSystemMonitor instances, plus hooks for delayed
 * listener registration, debugger detach, and virtual file system register, add, change and remove
 * events on File paths.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Extends the ways to notify changes in Resources.
 * 
 */
public interface FileSystemMonitorIntegration {

  void registerFileSystemMonitor(FileSystemMonitor monitor);

  void removeFileSystemMonitor(FileSystemMonitor monitor);

  void delayRegisteringListeners();

  void registerDelaydListeners();

  void debuggerDetached();

  void virtualFSNotifyRegisterPath(File path);

  void virtualFSNotifyFireAdd(File path);

  void virtualFSNotifyFireChange(File path);

  void virtualFSNotifyFireRemove(File path);

}
