/*
 * Records once that the application server is running: the first fireServerRunning call logs and
 * adds a "server" statistics item. Glassfish.count calls it when its countdown reaches zero.
 */
package org.zeroturnaround.javarebel;

import java.util.Arrays;

public class StartupIntegration {

  private static final Logger log = LoggerFactory.getLogger("StartupIntegration");

  /**
   * volatile, so the flag written by one thread is visible to threads that call later.
   */
  private static volatile boolean running = false;

  public static final void fireServerRunning() {
    if (!running) {
      running = true;
      log.info("Server is now running.");
      StatisticsCollectorFactory.getInstance().addStatisticsItem("server", null, (String) null);
    }
  }

  public static class Glassfish {
    /**
     * Starts at 3 and is decremented under the class lock, firing only when it is exactly 0: calls
     * one to three go 3→2→1→0 and fire on the third. Later calls go negative and never fire again.
     */
    private static int counter = 3;

    public static synchronized void count() {
      counter--;
      if (log.isTraceEnabled()) log.trace("Glassfish, ServerRunningLatch counter = " + counter + ", touched from: " + Arrays.toString(Thread.currentThread().getStackTrace()));
      if (counter == 0) {
        fireServerRunning();
      }
    }
  }

}
