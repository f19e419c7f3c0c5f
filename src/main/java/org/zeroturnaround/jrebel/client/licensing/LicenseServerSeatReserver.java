/*
 * Keeps a concurrent license-server seat by calling reserveSeat on a background daemon thread. It
 * does so while the current license comes from a license server, is not an offline lease and is
 * valid. init registers a Watcher listener that starts or stops the loop on each license status
 * change. All state is static, so there is one loop per loaded class. Each pass tries to reserve a
 * seat, sets the next wait from the returned token type, and stops the loop when no seat is
 * granted. Listeners are notified on the first pass after a start and whenever seat possession
 * changes.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Reserves a seat in the license server and maintains this until license ending.
 * 
 */
public final class LicenseServerSeatReserver {

  /**
   * A listener that gets notified when client tries to get a concurrent license server seat.
   */
  public interface InitialSeatReservationListener {

    /**
     * Callback method.
     * 
     */
    void onInitialSeatReservationFinished(boolean seatWasAcquired, boolean noMoreSeats);
  }

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * started prevents a second thread from being spawned, and running controls the loop. Both are
   * volatile because the watcher callback writes them and the worker thread reads them.
   */
  private static volatile boolean started = false;
  private static volatile boolean running = false;
  /**
   * Minutes to wait between reservation passes, set by updateDelay after each pass.
   */
  private static volatile long delayInMinutes = 1;
  /**
   * Copy-on-write lets listeners be added while the worker thread iterates over them during
   * notification.
   */
  private static final CopyOnWriteArrayList<InitialSeatReservationListener> initialSeatReservationListeners = new CopyOnWriteArrayList<InitialSeatReservationListener>();
  
  // whether we got license server seat last time
  private static Boolean gotSeatLastTime = null;
  
  // lock used to wait between reservations and to wake the thread on stop
  private static final Object syncLock = new Object();
  
  /**
   * Initializes seat reserver.
   */
  public static void init() {
    Watcher.listenForLicenseChange(new Watcher.Listener() {
      public void licenseStatusChanged(LicensingStatus licensingStatus) {
        // Reservation runs only for license sources 2 or 3 that are not offline leases and are
        // valid; any other status stops the loop.
        if (hasLicenseServerLicense(licensingStatus) && !licensingStatus.license.isOfflineLease() && licensingStatus.isValid()) {
          start();
        } else {
          stop();
        }
      }
    });
  }

  /**
   * Start reserving seat
   */
  private static void start() {
    log.trace("LicenseServerSeatReserver.start()");
    // A no-op while a thread is already marked started, so repeated valid status events do not
    // create duplicate threads.
    if (!started) {
      started = true;
      // Reset so the first pass after a start always notifies listeners.
      gotSeatLastTime = null;
      Thread thread = new Thread(new Runnable() {
        public void run() {
          running = true;
          while (running) {
            try {
              // An exception from one pass is logged and the loop goes on to the wait, keeping the
              // delay set by the previous pass.
              int tokenType = doPeriodic();
              updateDelay(tokenType);
            }
            catch (Exception e) {
              log.error(e);
            }

            try {
              // The running check and the wait share syncLock with stop(), so a stop cannot slip
              // between them: the thread either sees running false or is woken by notifyAll.
              synchronized (syncLock) {
                if (running) {
                  syncLock.wait(getDelay());
                }
              }
            } catch (InterruptedException e) {
              running = false;
            }

          }
          
          gotSeatLastTime = null;
          log.trace("thread finishing");
        }
      }, "rebel.lssr");
      // Daemon, so the thread does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Stop reserving seat
   */
  private static void stop() {
    log.trace("LicenseServerSeatReserver.stop()");
    // Clearing started lets a later start create a fresh thread; notifyAll wakes a worker blocked
    // in wait so it exits without waiting out the delay.
    synchronized (syncLock) {
      running = false;
      started = false;
      syncLock.notifyAll();
    }
  }

  private static int doPeriodic() {
    log.trace("LicenseServerSeatReserver.doPeriodic()");
    boolean gotSeat = false;
    LicensingStatus result = null;
    try {
      // AssertionError is not an ActivationException, so it passes the catch below, but the
      // finally block still runs, notifying listeners and calling stop.
      if (Watcher.licensingGetter().getLicensing2() == null) {
        throw new AssertionError("Licensing not ready for reserving a seat");
      }

      result = Watcher.licensingGetter().getLicensing2().reserveSeat();
      
      if (result != null && result.isValid()) {
        log.trace("reserved successfully");
        gotSeat = true;
      }
      // The returned license's token type selects the next delay; -1 (no license or activation
      // failure) falls to updateDelay's one-minute default.
      if (result != null && result.license != null) {
        return result.license.getLsTokenType();
      } else {
        return -1;
      }
    } catch (Licensing.ActivationException ignore) {
      log.trace("got error " + ignore);
      JRebelClientAdapter.getInstance().error(ignore);
      return -1;
    } finally {
      // Notifies on the first pass after a start and whenever possession flips; passes of true,
      // true, false notify on the first and third only.
      if (gotSeatLastTime == null || !gotSeatLastTime.equals(gotSeat)) {
        seatStateChanged(gotSeat, result);
      }
      // Any pass without a seat calls stop, so the loop skips the wait and exits after this pass.
      if (!gotSeat) {
        stop();
      }
    }
  }

  private static void seatStateChanged(boolean gotSeat, LicensingStatus result) {
    try {
      gotSeatLastTime = gotSeat;
      log.debug("Got license server seat = " + gotSeat);

      boolean noMoreSeats = false;
      if (result != null) {
        log.debug("error message " + result.error);
        // No free seats is recognised only by this exact error text, which is the already trimmed
        // error field of the result.
        if ("Connection failed. No free seats available.".equals(result.error)) {
          noMoreSeats = true;
        }
      }
      
      log.debug("no more seats: " + noMoreSeats);
      if (gotSeat) {
        notifyInitialSeatReservationListeners(true, false);
      } else {
        notifyInitialSeatReservationListeners(false, noMoreSeats);
      }

    } catch (Exception e) {
      log.error(e);
    }
  }

  private static long getDelay() {
    // Converts minutes to milliseconds for Object.wait; 60 minutes gives 3,600,000 ms.
    return delayInMinutes * 60 * 1000;
  }

  /**
   * Token type 1 polls hourly; 0 and every other value, including -1 after a failure, poll every
   * minute.
   */
  private static void updateDelay(int tokenType) {
    switch (tokenType) {
    case 0:
      // every 1 minute
      delayInMinutes = 1;
      break;
    case 1:
      // every 60 minutes
      delayInMinutes = 60;
      break;
    default:
      delayInMinutes = 1;
      break;
    }
  }

  private static boolean hasLicenseServerLicense(LicensingStatus status) {
    // Only sources 2 and 3 count here, whereas LicensingStatus.hasServerLicense also accepts
    // source 1.
    return (status != null && status.license != null && (2 == status.license.getLicenseSource() || 3 == status.license.getLicenseSource()));
  }

  /**
   * Register license server seat reservation status listener
   */
  public static void addInitialSeatReservationListener(InitialSeatReservationListener listener) {
    initialSeatReservationListeners.add(listener);
  }
  
  /**
   * Notifies registered callbacks, providing success or failure info
   */
  private static void notifyInitialSeatReservationListeners(boolean seatWasAcquired, boolean noMoreSeats) {
    log.debug("notifyInitialSeatReservationListeners. seatWasAcquired: " + seatWasAcquired + " noMoreSeats: " + noMoreSeats);
    
    // Each listener's exception is caught and reported, so one failing listener does not keep the
    // others from being notified.
    for (InitialSeatReservationListener listener : initialSeatReservationListeners) {
      try {
        listener.onInitialSeatReservationFinished(seatWasAcquired, noMoreSeats);
      } catch (Exception e) {
        JRebelClientAdapter.getInstance().error(e);
      }
    }
  }
}
