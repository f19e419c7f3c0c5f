/*
 * Runs the static Watcher against a local registration server. It calls init with a
 * LicensingGetter backed by an AtomicReference, so the licensing can be supplied after init,
 * registers a listener, then calls wakeup to make it read the status. cleanUp disposes the Watcher
 * and clears the property, so its static state does not reach other tests.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.testutil.Programs;

import com.talnolio.standin.StandInServer;

public class WatcherTest {

  private StandInServer server;

  @After
  public void cleanUp() {
    Watcher.dispose();
    System.clearProperty("rebel.registration.url");
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void watcherReadsTheStatusTellsItsListenersAndStops() throws Exception {
    server = StandInServer.start(0);
    System.setProperty("rebel.registration.url", "http://127.0.0.1:" + server.port() + StandInServer.REGISTRATION_PATH);
    // Starts empty, so the Watcher has no licensing to read until it is set below.
    final AtomicReference<JRebelLicensing> current = new AtomicReference<JRebelLicensing>();
    LicensingGetter getter = new LicensingGetter() {
      public JRebelLicensing getLicensing2() {
        return current.get();
      }
    };
    final List<Boolean> seats = new ArrayList<Boolean>();
    // Collects seat reservation results, and the test expects none for the CLI licensing.
    LicenseServerSeatReserver.addInitialSeatReservationListener(new LicenseServerSeatReserver.InitialSeatReservationListener() {
      public void onInitialSeatReservationFinished(boolean seatWasAcquired, boolean noMoreSeats) {
        seats.add(seatWasAcquired);
      }
    });

    Watcher.init(getter);
    assertSame(getter, Watcher.licensingGetter());
    // There is no status until the first check completes.
    assertNull(Watcher.getLastLicensingStatus());

    final LinkedBlockingQueue<LicensingStatus> changes = new LinkedBlockingQueue<LicensingStatus>();
    Watcher.listenForLicenseChange(new Watcher.Listener() {
      public void licenseStatusChanged(LicensingStatus status) {
        changes.add(status);
      }
    });
    current.set(new JRebel(Programs.standinAgent()).getLicensing(JRebelConfiguration.getDefault(), "IDEA"));
    // wakeup is called only after the licensing is set, so the check it triggers sees it.
    Watcher.wakeup();

    // Waits up to 30 seconds for the listener; poll returns null on timeout, which makes the next
    // line fail.
    LicensingStatus told = changes.poll(30, TimeUnit.SECONDS);
    assertEquals("You do not have a valid license!", told.error);
    // The listener gets the same object that the Watcher keeps as its last status.
    assertSame(told, Watcher.getLastLicensingStatus());
    assertTrue(Watcher.isTrialRegistrationAPIAvailable());
    assertFalse(Watcher.isApiAvailabilityCheckTimerPresented());
    assertTrue(server.requests().get(0).contains(" ping "));
    assertEquals("[]", seats.toString());

    // dispose clears the stored status as well as stopping the Watcher.
    Watcher.dispose();
    assertNull(Watcher.getLastLicensingStatus());
  }
}
