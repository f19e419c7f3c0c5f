package org.zeroturnaround.javarebel;

/**
 * Listens to changes of a file or directory registered with a {@link FileSystemMonitor}.
 */
public interface FileEventListener {
}
