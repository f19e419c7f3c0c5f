package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress monitor that can report whether the monitored work was cancelled.
 */
public interface ProgressMonitor2 {
                                       
  public boolean isCancelled();
  
}
