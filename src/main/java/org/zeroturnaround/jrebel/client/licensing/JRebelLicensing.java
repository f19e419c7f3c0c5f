/*
 * Abstract base for a licensing client. Subclasses supply the activation, validation, offline and
 * seat operations, usually by passing an ActivationAction to the shared helpers. The helpers run
 * the action and turn its license or ActivationException into an Either with the error text on the
 * left. The activation helpers also build a LicensingStatus, report it to Watcher and to a static
 * listener list shared by every instance, and trim a connection-failure suffix from error text.
 * The validation helper skips the status, suffix and listener steps and only wakes Watcher.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.ListenerList;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelLicensing {

  private final static JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  protected static final String TRIAL_API_URL = "https://trial-api.example/public/api/registrations/add-jrebel-evaluation.php";

  protected static final String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";

  protected static final String MSG_NO_VALID_LICENSE = "You do not have a valid license!";

  /**
   * Client Application ID.
   */
  protected String ideId;

  /**
   * Null means no explicit choice, so isUsingNetworkProxy falls back to the global client
   * settings.
   */
  private Boolean usingNetworkProxy = null;

  protected final JRebelConfiguration config;

  /**
   * Static, so a listener registered once hears activations finished by any instance.
   */
  private static final ListenerList<ActivationFinishedListener> activationFinishedListeners =
      new ListenerList<ActivationFinishedListener>();

  private static final String TXT_INVALID_LICENSE = "Not a valid license";

  private static final String TXT_INTERNAL_LICENSING_ERROR = "Internal licensing error";

  public JRebelLicensing(JRebelConfiguration config, String ideId) {
    this.config = config;
    this.ideId = ideId;
  }

  public abstract void goOffline()
      throws ActivationException;

  public abstract void goOffline(int days)
      throws ActivationException;

  public abstract void goOnline()
      throws ActivationException;

  public abstract LicensingStatus reserveSeat()
      throws ActivationException;

  /**
   * Activates a JRebel licenseToken.
   *
   * @param licenseToken - the activation code or content of the license file
   * @param ide          The name of the ide the user is working with
   * @return Either the license info if activation was successful or an error message
   *         String
   */
  public abstract Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken,
    String ide);

  /**
   * Activates a JRebel licenseToken.
   *
   * @param licenseToken - the activation code or content of the license file
   * @param ide          The name of the ide the user is working with
   * @return Either the license info if activation was successful or an error message
   *         String
   * @throws ActivationException In case activation fails
   */
  public abstract Either<String, SDKLicenseInfo> activateLicenseTokenWithException(
    String licenseToken,
    String ide)
      throws ActivationException;

  public abstract Either<String, SDKLicenseInfo> validateLicenseToken(String licenseToken);

  /**
   * Activates a license from a JRebel license file.
   *
   * @param licenseFile the license file
   * @return Either the license info if activation was successful or an error message
   *         String
   */
  public abstract Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile);

  /**
   * Validates a JRebel license file.
   *
   * @return Either the license info if validation was successful or an error message
   */
  public abstract Either<String, SDKLicenseInfo> validateLicenseFile(File licenseFile);

  /**
   * Returns the licensing status containing the sdkinfo into the current JRebel license.
   */
  public abstract LicensingStatus getLicensingStatus();

  public abstract LicensingStatus getActivationStatus();

  public abstract boolean isTrialRegistrationAvailable();

  public abstract Either<String, SDKLicenseInfo> registerTrial(TrialRegistrationFormData data);

  /**
   * Null by default, meaning the base class gives no answer; subclasses may override.
   */
  public Boolean isTrialFootstepDetected() {
    return null;
  }

  public Calendar getFoundTrialLicenseEndDate() {
    return null;
  }

  /**
   * Fault code 21 gets a fixed message, and any other code uses the exception's own fault string;
   * no suffix trimming happens here.
   */
  public String extractMessage(ActivationException ex) {
    return getActivationExceptionFaultString(ex);
  }

  @Deprecated
  public void setUsingNetworkProxy(boolean usingProxy) {
    this.usingNetworkProxy = usingProxy;
  }

  /**
   * A value from the deprecated setter takes precedence; once set it cannot be reset to null, so
   * later changes to the global setting are then ignored.
   */
  public boolean isUsingNetworkProxy() {
    if (this.usingNetworkProxy != null) {
      return this.usingNetworkProxy;
    }

    return JRebelClientAdapter.getInstance().getClientSettings()
        .isUsingNetworkProxyForLicensing();
  }

  /**
   * Returns additional HTTP remoting headers that identify some of the license info
   *
   * @return map of headers (not null)
   */
  public Map<String, String> getAdditionalHeadersForRemotingRequest(SDKLicenseInfo licenseInfo,
    String ide) {
    // Values copied from the license may be null, which HashMap accepts. The two validity dates
    // are added only when present, as epoch milliseconds.
    Map<String, String> ret = new HashMap<String, String>();
    ret.put("x-rebel-uid", licenseInfo.getUid());
    ret.put("x-rebel-inst-id", licenseInfo.getGuid());
    ret.put("x-rebel-email", licenseInfo.getEMail());
    ret.put("x-rebel-rl-ide", ide);
    ret.put("x-rebel-rl-source", String.valueOf(licenseInfo.getLicenseSource()));
    ret.put("x-rebel-rl-type", String.valueOf(licenseInfo.getLicenseType()));
    ret.put("x-rebel-rl-name", licenseInfo.getLicenseeName());
    ret.put("x-rebel-rl-org", licenseInfo.getLicenseeOrganization());
    ret.put("x-rebel-rl-orderid", licenseInfo.getOrderId());
    if (licenseInfo.getValidFrom() != null) {
      ret.put("x-rebel-rl-validfrom", String.valueOf(licenseInfo.getValidFrom().getTimeInMillis()));
    }
    if (licenseInfo.getValidUntil() != null) {
      ret.put(
          "x-rebel-rl-validuntil",
          String.valueOf(licenseInfo.getValidUntil().getTimeInMillis())
      );
    }
    // Read from the default configuration, not from this instance's config field.
    ret.put(
        "x-rebel-rl-lsurl",
        JRebelConfiguration.getDefault().licenseServerUrl().getValue()
    );

    return ret;
  }

  /**
   * A valid license fires the activation event and yields Right. An invalid one yields Left with
   * the invalid-license text, and Watcher gets the status in both cases. An ActivationException
   * becomes a Left fault string, and Watcher hears of it only for a pending managed license.
   * Listeners are notified in every case, including when another exception escapes the action.
   */
  protected <T> Either<String, SDKLicenseInfo> doActivationAction(ActivationAction<T> action,
      T licenseInput) {
    Either<String, SDKLicenseInfo> error = null;
    LicensingStatus status = null;
    try {
      SDKLicenseInfo license = action.activate(licenseInput);
      if (license.isValid()) {
        fireActivationEvent();
        error = Either.right(license);
        status = new LicensingStatus(license, null);
      } else {
        error = Either.left(TXT_INVALID_LICENSE);
        status = new LicensingStatus(null, TXT_INVALID_LICENSE);
      }
      Watcher.gotSomeLicensingStatus(status);
    } catch (ActivationException e) {
      error = Either.left(getActivationExceptionFaultString(e));
      status = new LicensingStatus(e);
      if (ActivationException.isManagedLicensePendingException(e)) {
        Watcher.gotSomeLicensingStatus(status);
      }
    } finally {
      // Both are still null only if something other than an ActivationException escaped, for
      // example a null license failing on isValid. Listeners then get the internal-error status
      // while that exception keeps propagating.
      if (error == null || status == null) {
        error = Either.left(TXT_INTERNAL_LICENSING_ERROR);
        status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
      }
      // Only a Left value is rewritten. Example: "Seat unavailable. License server connection
      // failed." becomes "Seat unavailable.".
      error = fixMessage(error);
      notifyActivationFinishedListeners(status);
    }
    return error;
  }

  /**
   * Same flow as doActivationAction, but an ActivationException is rethrown to the caller instead
   * of becoming a Left message. A pending managed-license status still reaches Watcher before the
   * rethrow.
   */
  protected <T> Either<String, SDKLicenseInfo> doActivationActionWithException(
    ActivationAction<T> action, T licenseInput)
      throws ActivationException {
    Either<String, SDKLicenseInfo> error = null;
    LicensingStatus status = null;
    try {
      SDKLicenseInfo license = action.activate(licenseInput);
      if (license.isValid()) {
        fireActivationEvent();
        error = Either.right(license);
        status = new LicensingStatus(license, null);
      } else {
        error = Either.left(TXT_INVALID_LICENSE);
        status = new LicensingStatus(null, TXT_INVALID_LICENSE);
      }
      Watcher.gotSomeLicensingStatus(status);
    } catch (ActivationException e) {
      status = new LicensingStatus(e);
      if (ActivationException.isManagedLicensePendingException(e)) {
        Watcher.gotSomeLicensingStatus(status);
      }
      throw e;
    } finally {
      if (error == null || status == null) {
        error = Either.left(TXT_INTERNAL_LICENSING_ERROR);
        status = new LicensingStatus(null, TXT_INTERNAL_LICENSING_ERROR);
      }
      error = fixMessage(error);
      notifyActivationFinishedListeners(status);
    }
    return error;
  }

  /**
   * Null passes through unchanged, and a Right value is returned as is.
   */
  private Either<String, SDKLicenseInfo> fixMessage(Either<String, SDKLicenseInfo> error) {
    if (error == null) {
      return error;
    }

    if (error.isLeft()) {
      return Either.left(removeUnnecessarySuffix(error.getLeft()));
    } else {
      return error;
    }
  }

  /**
   * Null returns null. A string that is exactly the suffix is kept whole so the message never
   * becomes empty. Otherwise the suffix is cut once from the end, and text without it is returned
   * unchanged.
   */
  public static String removeUnnecessarySuffix(String s) {
    final String MSG_SUFFIX_CONN_FAILED = " License server connection failed.";
    if (s == null) {
      return null;
    }
    if (s.equals(MSG_SUFFIX_CONN_FAILED)) {
      return s;
    }
    if (s.endsWith(MSG_SUFFIX_CONN_FAILED)) {
      return s.substring(0, s.length() - MSG_SUFFIX_CONN_FAILED.length());
    }
    return s;
  }

  protected static String getActivationExceptionFaultString(ActivationException e) {
    if (e.getFaultCode() == 21) {
      return "Cannot reactivate JRebel with an active offline seat.";
    }
    return e.getFaultString();
  }

  /**
   * Hook that does nothing by default; the activation helpers call it only for a valid license,
   * before Watcher and listeners are told.
   */
  protected void fireActivationEvent() {
  }

  /**
   * Unlike the activation helpers, this builds no LicensingStatus, fires no event and notifies no
   * listeners. Watcher.wakeup runs in finally, so it happens even when an unexpected exception
   * propagates.
   */
  protected <T> Either<String, SDKLicenseInfo> doValidationAction(ActivationAction<T> action,
      T licenseInput) {
    try {
      SDKLicenseInfo license = action.activate(licenseInput);
      if (license.isValid()) {
        return Either.right(license);
      } else {
        return Either.left(TXT_INVALID_LICENSE);
      }
    } catch (ActivationException e) {
      return Either.left(getActivationExceptionFaultString(e));
    } finally {
      Watcher.wakeup();
    }
  }

  /**
   * Each listener runs in its own try block, so one that throws is logged and the remaining
   * listeners are still called.
   */
  private void notifyActivationFinishedListeners(LicensingStatus licensingStatus) {
    for (ActivationFinishedListener l : activationFinishedListeners.getListeners()) {
      try {
        l.onActivationFinished(licensingStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Static, so registration affects events from every JRebelLicensing instance until removed.
   */
  public static void addActivationFinishedListener(ActivationFinishedListener listener) {
    activationFinishedListeners.add(listener);
  }

  public static void removeActivationFinishedListener(ActivationFinishedListener listener) {
    activationFinishedListeners.remove(listener);
  }

  public static interface ActivationFinishedListener {

    void onActivationFinished(LicensingStatus status);

  }

  /**
   * Strategy the helpers run on the caller's input. It should return a non-null license, because
   * the helpers call isValid on the result directly.
   */
  protected static interface ActivationAction<T> {

    SDKLicenseInfo activate(T param)
        throws ActivationException;

  }

}
