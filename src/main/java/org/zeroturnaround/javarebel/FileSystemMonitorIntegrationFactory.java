/*
 * Resolves a single shared FileSystemMonitorIntegration when the class is initialized. The object
 * from ResourceIntegrationFactory is used when it also implements this interface. Otherwise an
 * anonymous implementation is used whose every method does nothing. Callers can therefore call any
 * method on getInstance() without a null check.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public class FileSystemMonitorIntegrationFactory {

  private static final FileSystemMonitorIntegration INSTANCE;
  static {
    Object inst = ResourceIntegrationFactory.getInstance();

    if (!(inst instanceof FileSystemMonitorIntegration)) {
      inst = new FileSystemMonitorIntegration() {
        public void registerFileSystemMonitor(FileSystemMonitor fileSystemMonitor) {}

        public void removeFileSystemMonitor(FileSystemMonitor fsMonitor) {}

        public void delayRegisteringListeners() {}

        public void registerDelaydListeners() {}

        public void debuggerDetached() {}

        public void virtualFSNotifyRegisterPath(File path) {}

        public void virtualFSNotifyFireAdd(File path) {}

        public void virtualFSNotifyFireChange(File path) {}

        public void virtualFSNotifyFireRemove(File path) {}
      };
    }
    // This cast cannot fail, because the instanceof check above replaced any non-matching object.
    INSTANCE = (FileSystemMonitorIntegration) inst;
  }

  public static FileSystemMonitorIntegration getInstance() {
    return INSTANCE;
  }

}
