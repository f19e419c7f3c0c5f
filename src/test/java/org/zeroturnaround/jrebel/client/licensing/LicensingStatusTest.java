/*
 * Builds LicensingStatus objects from license infos, error strings, Either values and activation
 * exceptions, and checks how each input shapes validity, error text and the derived flags.
 * license() makes an SDKLicenseInfo that is valid until three days from now, with a given source
 * number.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class LicensingStatusTest {

  private static Licensing.SDKLicenseInfo license(boolean valid, int source) {
    Calendar until = Calendar.getInstance();
    // Three days ahead is what evaluationExpiryDays must return for the valid status.
    until.add(Calendar.DAY_OF_MONTH, 3);
    return new SDKLicenseInfoImpl.Builder().valid(valid).licenseSource(source).validUntil(until).build();
  }

  @Test
  public void validNeedsALicenseThatIsValidAndNoError() {
    LicensingStatus valid = new LicensingStatus(Either.<String, Licensing.SDKLicenseInfo>right(license(true, 5)));
    assertTrue(valid.isValid());
    assertTrue(valid.toEither().isRight());
    assertEquals(Integer.valueOf(3), valid.evaluationExpiryDays());
    assertFalse(valid.hasServerLicense());

    // An invalid license with no error gets a default error message; source 3 is expected to count
    // as a server license, while source 5 above did not.
    LicensingStatus invalid = new LicensingStatus(license(false, 3), null);
    assertFalse(invalid.isValid());
    assertTrue(invalid.hasServerLicense());
    assertNull(invalid.evaluationExpiryDays());
    assertEquals("You do not have a valid license!", invalid.toEither().getLeft());

    // An error makes the status invalid even with a valid license. With a license present the
    // message is cut to Invalid license, while without one the message is kept whole, leading
    // space included.
    LicensingStatus withError = new LicensingStatus(license(true, 4), "Invalid license License server connection failed.");
    assertFalse(withError.isValid());
    assertEquals("Invalid license", withError.error);
    assertEquals(" License server connection failed.", new LicensingStatus(null, " License server connection failed.").error);
    assertTrue(new LicensingStatus(null, "Your JRebel license has expired!").isExpired());
    assertTrue(LicensingStatus.createInitialLoadingStatus().isLoading());
  }

  @Test
  public void activationCodesTellThePendingStates() {
    // Fault codes from activation exceptions map to fixed user messages.
    LicensingStatus pending = new LicensingStatus(new ActivationException(ActivationException.REBEL_CLIENT_PENDING, null));
    assertEquals("Validation link sent to email provided. Click it to activate.", pending.error);

    LicensingStatus offlineSeat = new LicensingStatus(new ActivationException(ActivationException.LS_OFFLINE_SEAT_EXISTS, null));
    assertEquals("Cannot reactivate JRebel with an active offline seat.", offlineSeat.error);
  }
}
