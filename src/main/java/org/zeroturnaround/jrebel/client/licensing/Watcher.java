/*
 * Keeps one process-wide watcher of licensing status. init creates it and starts a daemon thread
 * named "rebel.lwatch"; dispose stops that thread. The thread holds the watcher's monitor except
 * while waiting. It asks the current licensing to load its status, then waits for the refresh
 * interval or for a notifyAll from wakeup or updateRefreshInterval. Statuses arrive through
 * gotSomeLicensingStatus, which notifies listeners when the status differs from the last one. It
 * also switches between hourly refreshes and a 60-second poll while activation is pending, and an
 * invalid status triggers a trial-registration check that may start a retrying daemon timer.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {
  
  /**
   * Taken once at class load. If no host adapter is set yet, this is the buffering wrapper, which
   * forwards messages once an adapter appears.
   */
  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();
  
  /**
   * Null before init and after dispose. The static entry points that read it check for null and
   * then do nothing or return null; licensingGetter does not check.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>();
  
  private final LicensingGetter licensingGetter;
  
  private volatile Thread refreshThread;
  
  /**
   * In seconds, unlike delayApiAvailabilityCheck, which is in milliseconds. The refresh thread
   * reads it at the start of every wait, so a change applies to the next wait or after a
   * notifyAll.
   */
  static volatile long delayRefreshIntervalSeconds = 60 * 60;
  
  static volatile long delayApiAvailabilityCheck = 1000 * 60;
  
  /**
   * Time in milliseconds when 60-second polling started; 0 means no poll window is open.
   */
  private long pollStartTime = 0;
  /**
   * Null until a status is known; in license-server mode it starts as the initial loading status.
   */
  volatile LicensingStatus lastLicensingStatus;
  private final ListenerList<Listener> licenseStatusChangeListeners = new ListenerList<Listener>();
  
  /**
   * Shared by all watchers. It is updated only when a licensing object is available, otherwise the
   * previous value stands; dispose resets it to false.
   */
  private static final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();
  /**
   * Holds at most one retry timer, installed and removed by compare-and-set so concurrent checks
   * do not leave two timers registered.
   */
  private static final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  /**
   * In license-server mode the getter is not consulted and the status starts as loading. Otherwise
   * the status comes from the getter's licensing and stays null if the getter or its licensing is
   * null.
   */
  private Watcher(final LicensingGetter licensingGetter2) {    
    this.licensingGetter = licensingGetter2;

    log.trace("isProbablyLicenseServer: " + isProbablyLicenseServer());
    log.trace("licensingGetter is null: " + (licensingGetter2 == null));

    if (!isProbablyLicenseServer()) {
      if (licensingGetter2 != null) {
        JRebelLicensing licensing = licensingGetter2.getLicensing2();
        if (licensing != null) {
          this.lastLicensingStatus = licensingGetter2.getLicensing2().getLicensingStatus();
          log.trace("got status: " + lastLicensingStatus);
        } else {
          log.trace("No jrebel license from licensing getter");
        }
      }
    } else {
      this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    }
  }
  
  
  /**
   * Racing callers may each build a Watcher, but only the compare-and-set winner starts the seat
   * reserver and the refresh thread; the other object is dropped. The test flag shortens the API
   * retry delay to 5000 ms even for a caller that loses the race.
   */
  static void init(LicensingGetter licensingGetter2, boolean test) {
    if (instance.get() == null) {
      final Watcher newone = new Watcher(licensingGetter2);
      if (test) {
        delayApiAvailabilityCheck = 5000;
      }
      
      if (instance.compareAndSet(null, newone)) {
        LicenseServerSeatReserver.init();
        newone.refreshThread = new Thread(new Runnable() {
          public void run() {
            // The loop holds the monitor for its whole life and wait releases it, so
            // gotSomeLicensingStatus and wakeup can take the monitor only while this thread is
            // waiting.
            synchronized (newone) {
              while (!Thread.currentThread().isInterrupted()) {
                try {
                  // Failures are logged and the loop goes on, so one bad refresh does not end the
                  // watcher.
                  newone.refreshLicenseStatus();
                } catch (Exception e) {
                  log.error(e);
                }

                try {
                  log.trace("waiting for " + delayRefreshIntervalSeconds + " sec");
                  newone.wait(delayRefreshIntervalSeconds * 1000);
                } catch (InterruptedException ie) {
                  log.trace("Watcher shutting down");
                  // Restores the interrupt flag that the exception cleared, so the loop condition
                  // sees it and the thread exits; dispose depends on this.
                  Thread.currentThread().interrupt();
                }
              }
            }
          }
        }, "rebel.lwatch");
        // Daemon, so this thread does not keep the JVM alive.
        newone.refreshThread.setDaemon(true);
        newone.refreshThread.start();
      }
    }
  }

  /**
   * Performs init. Does nothing if init was performed before.
   * 
   * @param licensingGetter2 getter used to obtain the current licensing
   */
  public static void init(LicensingGetter licensingGetter2) {
    init(licensingGetter2, false);
  }
  
  /**
   * Requires init to have run. Before it or after dispose the instance is null and this throws
   * NullPointerException.
   */
  public static LicensingGetter licensingGetter() {
    return instance.get().licensingGetter;
  }

  /**
   * Determines whether the preferred license setting points to a license server.
   */
  public boolean isProbablyLicenseServer() {
    try {
      // Any exception while reading or casting the setting, including a null value, gives false.
      Integer prefLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
      return 1 == prefLicense.intValue()
          || 2 == prefLicense.intValue();
    } catch (Exception e) {
      return false;
    }
  }
    
  public static interface Listener {
    public void licenseStatusChanged(LicensingStatus newLicensingStatus);
  }

  /**
   * @param listener subscribe a license status change listener; it is notified on the next
   *          detected change of the licensing status.
   */
  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange " + listener);
    Watcher watcher = instance.get();
    // Listeners added before init or after dispose are dropped without notice.
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.add(listener);
    }
  }

  /**
   * @param listener unsubscribe a license status change listener
   */
  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener " + listener);
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.remove(listener);
    }
  }
  
  /**
   * Neither compares nor notifies. The loaded status reaches listeners only if it is passed to
   * gotSomeLicensingStatus.
   */
  private void refreshLicenseStatus() {
    log.trace("Watcher.refreshLicenseStatus");
    final JRebelLicensing currentLicensing = licensingGetter.getLicensing2();
    if (currentLicensing != null) {
      // only the side effect of loading the status is needed here
      currentLicensing.getLicensingStatus();
    } 
  }

  /**
   * A null status, or a call with no watcher, is ignored.
   */
  public static void gotSomeLicensingStatus(LicensingStatus status) {
      log.trace("Watcher.gotSomeLicensingStatus() " + status);
      final Watcher watcher = instance.get();

      if (watcher != null) {
        synchronized (watcher) {
          if (status != null) {
            // This check runs before the change notification and may start the retry timer.
            if (status.isValid() == false) {
              // invalid status, checking whether the trial registration API is available
              isTrialRegistrationAPIAvailable();
            }

            // By the equals contract, a first status after a null lastLicensingStatus counts as a
            // change.
            if (!status.equals(watcher.lastLicensingStatus)) {
              log.debug("detected change in license. notifying listeners");
              log.debug("previous: " + watcher.lastLicensingStatus);
              log.debug("new: " + status);
              watcher.licenseStatusChanged(status);
            }

            // The poll window closes after 25 minutes. If polling started at t, a status arriving
            // at t+26 min gives an age of 1,560,000 ms, which is more than 1,500,000, so the
            // interval returns to 3600 seconds. This runs after notification, so a change that
            // just opened the window cannot close it in the same call.
            if (watcher.pollStartTime != 0) {
              long age = System.currentTimeMillis() - watcher.pollStartTime;
              log.trace("poller age is " + age / 1000 + " seconds");
              if (age > 25 * 60 * 1000) {
                watcher.pollStartTime = 0;
                delayRefreshIntervalSeconds = 60 * 60;
                log.trace("poller stopped");
              }
            }
          }
        }
      }
  }
  
  /**
   * Each listener's exception is logged so the remaining listeners are still called.
   */
  public void licenseStatusChanged(final LicensingStatus newStatus) {
    log.trace("Watcher.licenseStatusChanged() " + newStatus);
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    for (Listener listener : licenseStatusChangeListeners.getListeners()) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }    
  }

  /**
   * A pending activation sets 60-second polling, records the start time, and calls notifyAll to
   * end the current hour-long wait so a refresh runs at once. Any other status restores hourly
   * refreshes. The monitor is reentrant when this is reached from gotSomeLicensingStatus.
   */
  private void updateRefreshInterval(LicensingStatus newStatus) {
    if (newStatus.hasActivationStatus() && newStatus.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = 60;
      pollStartTime = System.currentTimeMillis();
      synchronized (this) {
        notifyAll();
      }
    } else {
      delayRefreshIntervalSeconds = 60 * 60;
    }
    log.trace("updateRefreshInterval to " + delayRefreshIntervalSeconds);
  }

  /**
   * Returns the last licensing status seen by the watcher, or null if it is not initialized.
   */
  public static LicensingStatus getLastLicensingStatus() {
    Watcher initialized = instance.get();   
      String report = initialized == null ? "instance is not initialized" :
          initialized.lastLicensingStatus != null  ? initialized.lastLicensingStatus.toString() : null;
      log.trace("Watcher.getLastLicensingStatus() " + report);

    return initialized == null ? null : initialized.lastLicensingStatus;
    
  }

  /**
   * Ends the refresh thread's current wait early so a refresh runs now; it has no effect before
   * init.
   */
  public static void wakeup() {
    Watcher watcher = instance.get();
    if (watcher != null) {
      synchronized (watcher) {
        watcher.notifyAll();
      }
    }
  }
  
  static boolean isApiAvailabilityCheckTimerPresented() {
    return licenseAvailCheckTimer.get() != null;
  }
  
  /**
   * Synchronized on the class, as are stopConnectionCheckTimer and dispose. Without a license it
   * returns the availability flag; while the flag is false and no timer exists, it schedules a
   * daemon task that calls this method again every delayApiAvailabilityCheck ms (60000, or 5000 in
   * test mode), first after one delay. With a license it stops the timer and returns the flag.
   */
  private static synchronized boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    JRebelLicensing licensing = null;
    Watcher initialized = instance.get();
    if (initialized != null) {
      licensing = initialized.licensingGetter.getLicensing2();
      if (licensing != null) {
        trialRegistrationAPIAvailable.set(licensing.isTrialRegistrationAvailable());
      }
    }

    LicensingStatus status = getLastLicensingStatus();
    boolean hasLicense = status == null ? false : status.hasLicense();
    if (hasLicense == false) {
      boolean returned;
      if (trialRegistrationAPIAvailable.get() == false) {
        returned = false;
        // keep checking periodically until the registration API becomes available
        if (licenseAvailCheckTimer.get() == null) {
         
          log.trace("Create timer to check Registration API availability, delay is "
              + delayApiAvailabilityCheck + "ms");
          final Timer timer =
              new Timer("JRRegAPIAvailCheckTimer", true);
          // The loser of a concurrent install cancels its own timer, so only one timer runs.
          if (licenseAvailCheckTimer.compareAndSet(null, timer)) {
           timer.schedule(new TimerTask() {
              @Override
              public void run() {
                if (checkTrialRegistrationAPIAvailable() == true) {
                  log.trace("LicenseAPI is available, timer is cancelling");
                  timer.cancel();
                  timer.purge();
                  // Clears the slot only if it still holds this timer, so a newer timer is not
                  // removed.
                  licenseAvailCheckTimer.compareAndSet(timer, null);
                } else {
                  log.trace("Timer LicenseAPI availability checking task has not detected connection");
                }
              }
            }, delayApiAvailabilityCheck, delayApiAvailabilityCheck);
          } else {
            log.trace("Purge created timer because some process already has created one, time delay "
                + delayApiAvailabilityCheck + "ms");
            timer.cancel();
            timer.purge();
          }
        }
      } else {
        returned = true;
      }
      
      return returned;
    } else {
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
      return trialRegistrationAPIAvailable.get();
    }
  }
  
  public static synchronized void stopConnectionCheckTimer() {
    // getAndSet hands each timer to exactly one caller; with no timer installed, nothing happens.
    Timer timer = licenseAvailCheckTimer.getAndSet(null);
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
  }
  
  public static synchronized void dispose() {
    // Cleared first, so static entry points stop acting on this watcher while it shuts down.
    Watcher theInstance = instance.getAndSet(null);
    stopConnectionCheckTimer();
    trialRegistrationAPIAvailable.set(false);
    if (theInstance != null) {
      theInstance.lastLicensingStatus = null;
      theInstance.licenseStatusChangeListeners.clear();
      Thread refresht = theInstance.refreshThread;
      if (refresht != null) {
        // The interrupt breaks the current wait, or sets the flag that stops the next one, and
        // join blocks until the loop has exited.
        refresht.interrupt();
        try {
          refresht.join();
        } catch (InterruptedException ex) {
          // ignore
        }
      }
      theInstance.refreshThread = null;
    }
    
  }
  
  /**
   * Public form of the check that also logs its result.
   */
  public static boolean isTrialRegistrationAPIAvailable() {
    boolean result = checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable=" + result);
    return result;
  }

}
