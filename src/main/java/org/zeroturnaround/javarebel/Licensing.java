/*
 * Defines the licensing contract: a set of methods that activate, validate and query a license and
 * return SDKLicenseInfo snapshots, plus an exception family that reports failures by numeric fault
 * code. ActivationException turns a fault code into a display string when no explicit string is
 * given. It looks at the attached license info only for codes its switch does not list.
 * ExpiredLicenseException reuses the license-info constructor and then overwrites the code.
 * SDKLicenseInfo declares the integer constants for sources, types and token types that its
 * getters return.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

public interface Licensing {

  /**
   * Result codes for API callers: zero means success and the two nonzero values tell a general
   * failure from a licensing failure.
   */
  int API_CODE_OK = 0;
  int API_CODE_GENERAL_EXCEPTION = 1;
  int API_CODE_LICENSING_EXCEPTION = 2;

  boolean isEnterprise();

  SDKLicenseInfo getLicenseInfo();

  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  SDKLicenseInfo activateFromKey(String key) throws ActivationException, ExpiredLicenseException;

  SDKLicenseInfo activateFromKey(String key, String userKey) throws ActivationException, ExpiredLicenseException;

  SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException, ExpiredLicenseException;

  SDKLicenseInfo validateFromKey(String key) throws ActivationException, ExpiredLicenseException;

  SDKLicenseInfo validateFromFile(File licenseKeyFile) throws ActivationException, ExpiredLicenseException;

  void goOnline() throws ActivationException;

  void goOffline(int days) throws ActivationException;

  SDKLicenseInfo reserveSeat() throws ActivationException;

  void getPendingStatus() throws ActivationException;

  void wasEvalHere() throws ActivationException;

  void getTrialEnd() throws ActivationException;

  /**
   * Carries three things: a fault code from the constants below, the license info it concerns
   * (null when no constructor supplies one), and a display string that is either given or derived
   * from the code.
   */
  @SuppressWarnings("serial")
  class ActivationException extends Exception {
    private static final long serialVersionUID = 555L;

    /**
     * Fault codes 1 to 21 are distinct. translateFaultCode has fixed text for each of them except
     * REBEL_CLIENT_NEW (17), which falls through to the generic message.
     */
    public static final int TEMP_FILE_WRITE = 1;
    public static final int LICENSE_FILE_WRITE = 2;
    public static final int INVALID_LICENSE = 3;
    public static final int PROPERTIES_FILE_WRITE = 4;

    public static final int LS_CONNECT_FAILURE = 5;
    public static final int LS_NOT_CONFIGURED = 6;

    public static final int INVALID_KEY_STRING = 7;
    public static final int MYJREBEL_CONNECTION_ERROR = 8;
    public static final int LICENSE_EXPIRED = 9;
    public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
    public static final int FILE_DOES_NOT_EXIST = 11;

    public static final int REBEL_CLIENT_PENDING = 12;
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    public static final int REBEL_CLIENT_NEW = 17;

    public static final int TRIAL_LICENSE_EXPIRED = 18;
    public static final int TRIAL_RECORD_FOUND = 19;

    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;

    public static final int LS_OFFLINE_SEAT_EXISTS = 21;

    /**
     * These fields are protected rather than final so that ExpiredLicenseException can reset
     * faultCode after its super call has run.
     */
    protected int faultCode;
    protected SDKLicenseInfo licenseInfo;
    protected String faultString;

    /**
     * Wraps a rejected license with code INVALID_LICENSE and the license's own error message.
     * licenseInfo must not be null, because getErrorMessage() is called before delegating. A null
     * error message falls back to the translated text "Invalid license".
     */
    public ActivationException(SDKLicenseInfo licenseInfo) {
      this(INVALID_LICENSE, null, licenseInfo.getErrorMessage(), licenseInfo);
    }

    public ActivationException(int faultCode, Exception exception) {
      this(faultCode, exception, null, null);
    }

    public ActivationException(int faultCode, Exception exception, String faultString) {
      this(faultCode, exception, faultString, null);
    }

    /**
     * The other constructors all delegate here. super receives the raw faultString, so
     * getMessage() can be null while getFaultString() holds the translated text. For example, new
     * ActivationException(LS_CONNECT_FAILURE, e) gives getMessage() == null and getFaultString()
     * == "Error connecting to license server".
     */
    public ActivationException(int faultCode, Exception exception, String faultString, SDKLicenseInfo licenseInfo) {
      super(faultString, exception);
      this.faultCode = faultCode;
      this.licenseInfo = licenseInfo;
      this.faultString = (faultString != null) ? faultString : translateFaultCode(faultCode, licenseInfo);
    }

    public int getFaultCode() {
      return faultCode;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    public String getFaultString() {
      return faultString;
    }

    /**
     * Returns true only for the pending, confirmed, timed-out and activated client states. A null
     * exception and every other code, including REBEL_CLIENT_NEW, give false.
     */
    public static boolean isManagedLicensePendingException(ActivationException ex) {
      if (ex == null) {
        return false;
      }

      switch (ex.getFaultCode()) {
        case REBEL_CLIENT_PENDING:
        case REBEL_CLIENT_CONFIRMED:
        case REBEL_CLIENT_TIMED_OUT:
        case REBEL_CLIENT_ACTIVATED:
          return true;
        default:
          return false;
      }
    }

    /**
     * Each listed case returns directly, so only unlisted codes, such as 17 or an unknown value,
     * reach the evaluation check after the switch.
     */
    private static String translateFaultCode(int faultCode, SDKLicenseInfo licenseInfo) {
      switch (faultCode) {
        case INVALID_KEY_STRING:
          return "Invalid license code";
        case LICENSE_EXPIRED:
          return "The license has expired";
        case MYJREBEL_LIMIT_EXCEEDED:
          return "The myJRebel license has been activated too many times, please contact support";
        case MYJREBEL_CONNECTION_ERROR:
          return "Unable to connect to myJRebel";
        case FILE_DOES_NOT_EXIST:
          return "The provided License file does not exist or is unreadable";
        case TEMP_FILE_WRITE:
          return "Error saving temproary file";
        case LICENSE_FILE_WRITE:
          return "Error saving license file";
        case PROPERTIES_FILE_WRITE:
          return "Error saving properties file";
        case INVALID_LICENSE:
          return "Invalid license";
        case LS_CONNECT_FAILURE:
          return "Error connecting to license server";
        case LS_NOT_CONFIGURED:
          return "License server not configured?";
        case CONFIRMATION_EMAIL_FAILED:
          return "Sending validation email failed. Contact license server administrator.";
        case REBEL_CLIENT_CONFIRMED:
          return "License activated successfully.";
        case REBEL_CLIENT_PENDING:
          return "Validation link sent to email provided. Click it to activate.";
        case REBEL_CLIENT_ACTIVATED:
          return "Email confirmed. You can now activate JRebel.";
        case REBEL_CLIENT_TIMED_OUT:
          return "Activation expired. Please re-activate JRebel.";
        case TRIAL_RECORD_FOUND:
          return "Found trial license footstep";
        case TRIAL_LICENSE_EXPIRED:
          return "The trial license has expired";
        case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
          return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual " +
              "for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html" +
              "#delete-offline\">forced offline seat deletion</a>.";
        case LS_OFFLINE_SEAT_EXISTS:
          return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return " +
              "it to the License Server.";
      }

      // For a code that is not listed, an evaluation-source license whose end date is already past
      // gets the trial message. Anything else gets the generic text with the code embedded, e.g.
      // code 17 yields "An internal license error(17) occurred".
      if (licenseInfo != null && licenseInfo.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_EVAL && licenseInfo.getValidUntil().before(Calendar.getInstance())) {
        return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
      }
      return "An internal license error(" + faultCode + ") occurred";
    }
  }

  /**
   * super(licenseInfo) fixes faultString from the license's error message, or from
   * INVALID_LICENSE's text when that message is null. Only faultCode is then replaced with
   * LICENSE_EXPIRED, so the string is not recomputed.
   */
  @SuppressWarnings("serial")
  class ExpiredLicenseException extends ActivationException {
    private static final long serialVersionUID = 555L;

    public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
      super(licenseInfo);
      faultCode = LICENSE_EXPIRED;
    }
  }

  /**
   * A serializable license view. setExtra is the only mutator it declares, and every other member
   * is a getter.
   */
  public interface SDKLicenseInfo extends Serializable {

    /**
     * Indexed by the LICENSE_SOURCE_* values 0 to 5, so for example LICENSE_SOURCE_FILE (4) maps
     * to "License file".
     */
    String[] LICENSES = {"None", "myJRebel", "License server 1", "License server", "License file", "Evaluation"};

    int LICENSE_SOURCE_NONE = 0;
    int LICENSE_SOURCE_MYJREBEL = 1;
    int LICENSE_SOURCE_LSERVER1 = 2;
    int LICENSE_SOURCE_LSERVER2 = 3;
    int LICENSE_SOURCE_FILE = 4;
    @Deprecated
    int LICENSE_SOURCE_EVAL = 5;

    /**
     * Type codes start at 128, so they never collide with the source codes 0 to 5.
     */
    int LICENSE_TYPE_UNLICENSED = 128;
    int LICENSE_TYPE_EVALUATION = 129;
    int LICENSE_TYPE_PERSONAL = 130;
    int LICENSE_TYPE_BASE = 131;
    int LICENSE_TYPE_ENTERPRISE = 132;
    int LICENSE_TYPE_FLOATING = 133;
    int LICENSE_TYPE_DEDICATED = 134;
    int LICENSE_TYPE_FULL = 135;

    /**
     * -1 marks a token type that was never set, and SDKLicenseInfoImpl.Builder uses it as its
     * default.
     */
    int LS_TOKEN_TYPE_UNSPECIFIED = -1;
    int LS_TOKEN_TYPE_FLOATING = 0;
    int LS_TOKEN_TYPE_MANAGED = 1;

    int getLicenseSource();

    int getLicenseType();

    boolean isValid();

    Calendar getValidFrom();

    Calendar getValidUntil();

    String getLicenseeName();

    String getLicenseeOrganization();

    String getAdditionalInfo();

    String getEMail();

    boolean isOfflineLease();

    URI getLicenseLocation();

    File getLicenseFile();

    String getErrorMessage();

    String getUid();

    String getGuid();

    String getOrderId();

    int getLsTokenType();

    /**
     * getExtra and setExtra form a string key/value side table for data that has no dedicated
     * getter.
     */
    String getExtra(String key);

    void setExtra(String key, String value);

    boolean areSeatsUnlimited();

    boolean areSeatsManagedByLicenseServer();

    int getNumberOfSeats();

    String getTypeAsString();

    String getSourceAsString();

    String getIde();

    boolean isLicenseSourceRemoting();

    String getActivationTimestamp();

  }

}
