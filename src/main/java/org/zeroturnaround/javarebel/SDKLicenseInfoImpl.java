/*
 * Implements SDKLicenseInfo with final fields assembled through the nested Builder. Builder fields
 * start at defaults: source NONE, type UNLICENSED, token type UNSPECIFIED, and null, false or 0
 * elsewhere. Each setter overwrites one field and returns the builder for chaining. build() hands
 * everything to the public constructor in one positional call. Only the extra table changes after
 * construction, through setExtra. Calendar, File and URI references are stored as given, so anyone
 * holding the same Calendar sees its changes.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Properties;

public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {

  /**
   * Changing this value makes instances serialized under the old value unreadable.
   */
  private static final long serialVersionUID = 613;

  private final String uid;
  private final int licenseSource;
  private final int licenseType;
  private final boolean valid;
  private final Calendar validFrom;
  private final Calendar validUntil;
  private final String licenseeName;
  private final String licenseeOrganization;
  private final String additionalInfo;
  private final String email;
  private final File licenseFile;
  private final URI licenseLocation;
  private final boolean offlineLease;
  private final String errorMessage;
  private final String orderId;
  private final String guid;
  private final int lsTokenType;

  /**
   * Created empty by every constructor call and never passed in, so neither build() nor the
   * constructor can preload extras. Properties inherits Hashtable's synchronized methods and
   * rejects null keys and values with NullPointerException.
   */
  private final Properties extra;

  private final boolean areSeatsUnlimited;
  private final boolean areSeatsManagedByLicenseServer;
  private final int numberOfSeats;
  /**
   * Holds whatever the Builder set last, whether that came from typeAsString(...) or from
   * licenseType(LicenceType).
   */
  private final String typeAsString;
  private final String sourceAsString;
  private final boolean isLicenseSourceRemoting;
  private final String ide;
  private final String activationTimestamp;


  /**
   * Mutable and reusable: build() can be called repeatedly, and each call yields a new instance
   * that shares the same Calendar, File and URI references.
   */
  public static class Builder {

    private String uid;
    /**
     * These defaults apply whenever the matching setter is never called. lsTokenType starts at
     * UNSPECIFIED (-1) rather than 0, because 0 means FLOATING.
     */
    private int licenseSource = LICENSE_SOURCE_NONE;
    private int licenseType = LICENSE_TYPE_UNLICENSED;
    private boolean valid;
    private Calendar validFrom;
    private Calendar validUntil;
    private String licenseeName;
    private String licenseeOrganization;
    private String additionalInfo;
    private String email;
    private File licenseFile;
    private URI licenseLocation;
    private boolean offlineLease;
    private String errorMessage;
    private String orderId;
    private String guid;
    private int lsTokenType = LS_TOKEN_TYPE_UNSPECIFIED;

    private boolean areSeatsUnlimited;
    private boolean areSeatsManagedByLicenseServer;
    private int numberOfSeats;
    private String typeAsString;
    private String sourceAsString;
    private boolean isLicenseSourceRemoting;
    private String ide;
    private String activationTimestamp;

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder licenseSource(int licenseSource) {
      this.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseType(int licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    /**
     * Sets both the int code and typeAsString, the latter from the enum constant's name(). For
     * example, FLOATING gives licenseType 133 and typeAsString "FLOATING". Any constant not listed
     * maps to UNLICENSED (128). A later licenseType(int) call changes only the code, and a later
     * typeAsString call changes only the string. A null argument fails at type.name().
     */
    public Builder licenseType(LicenceType type) {
      this.typeAsString = type.name();
      switch (type) {
        case EVALUATION:
          this.licenseType = LICENSE_TYPE_EVALUATION;
          break;
        case PERSONAL:
          this.licenseType = LICENSE_TYPE_PERSONAL;
          break;
        case BASE:
          this.licenseType = LICENSE_TYPE_BASE;
          break;
        case ENTERPRISE:
          this.licenseType = LICENSE_TYPE_ENTERPRISE;
          break;
        case FLOATING:
          this.licenseType = LICENSE_TYPE_FLOATING;
          break;
        case DEDICATED:
          this.licenseType = LICENSE_TYPE_DEDICATED;
          break;
        case FULL:
          this.licenseType = LICENSE_TYPE_FULL;
          break;
        default:
          this.licenseType = LICENSE_TYPE_UNLICENSED;
          break;
      }
      return this;
    }

    public Builder valid(boolean valid) {
      this.valid = valid;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      this.licenseeName = licenseeName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      this.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      this.additionalInfo = additionalInfo;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      this.licenseFile = licenseFile;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      this.licenseLocation = licenseLocation;
      return this;
    }

    /**
     * Parses the text with new URI. Malformed input, such as text containing a space, becomes a
     * RuntimeException wrapping URISyntaxException, and null input throws NullPointerException.
     */
    public Builder licenseLocation(String licenseLocation) {
      try {
        this.licenseLocation = new URI(licenseLocation);
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
      return this;
    }

    public Builder offlineLease(boolean offlineLease) {
      this.offlineLease = offlineLease;
      return this;
    }

    public Builder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder orderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder guid(String guid) {
      this.guid = guid;
      return this;
    }

    public Builder lsTokenType(int lsTokenType) {
      this.lsTokenType = lsTokenType;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      this.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    public Builder areSeatsManagedByLicenseServer(boolean areSeatsManagedByLicenseServer) {
      this.areSeatsManagedByLicenseServer = areSeatsManagedByLicenseServer;
      return this;
    }

    public Builder numberOfSeats(int numberOfSeats) {
      this.numberOfSeats = numberOfSeats;
      return this;
    }

    public Builder typeAsString(String typeAsString) {
      this.typeAsString = typeAsString;
      return this;
    }

    public Builder sourceAsString(String sourceAsString) {
      this.sourceAsString = sourceAsString;
      return this;
    }

    public Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
      this.isLicenseSourceRemoting = isLicenseSourceRemoting;
      return this;
    }

    public Builder ide(String ide) {
      this.ide = ide;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      this.activationTimestamp = activationTimestamp;
      return this;
    }

    /**
     * The argument order differs from the field order: guid comes second and licenseLocation
     * precedes licenseFile. The constructor is positional, so any reordering must be mirrored
     * there.
     */
    public SDKLicenseInfoImpl build() {
      return new SDKLicenseInfoImpl(uid, guid, licenseSource, licenseType, valid, validFrom, validUntil, licenseeName,
          licenseeOrganization, additionalInfo, email, licenseLocation, licenseFile, offlineLease, errorMessage, orderId,
          lsTokenType, areSeatsUnlimited, areSeatsManagedByLicenseServer, numberOfSeats, typeAsString, sourceAsString,
          isLicenseSourceRemoting, ide, activationTimestamp);
    }

  }

  /**
   * Public, so callers can skip the Builder. The parameter named error is what getErrorMessage()
   * later returns.
   */
  public SDKLicenseInfoImpl(String uid, String guid, int licenseSource, int licenseType, boolean valid,
                             Calendar validFrom, Calendar validUntil, String licenseeName, String licenseeOrganization,
                             String additionalInfo, String email, URI licenseLocation, File licenseFile, boolean offlineLease,
                             String error, String orderId, int lsTokenType,
                             boolean areSeatsUnlimited, boolean areSeatsManagedByLicenseServer, int numberOfSeats,
                             String typeAsString, String sourceAsString, boolean isLicenseSourceRemoting, String ide, String activationTimestamp) {

    this.uid = uid;
    this.guid = guid;
    this.licenseSource = licenseSource;
    this.licenseType = licenseType;
    this.valid = valid;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.licenseeName = licenseeName;
    this.licenseeOrganization = licenseeOrganization;
    this.additionalInfo = additionalInfo;
    this.email = email;
    this.licenseFile = licenseFile;
    this.offlineLease = offlineLease;
    this.licenseLocation = licenseLocation;
    this.errorMessage = error;
    this.orderId = orderId;
    this.lsTokenType = lsTokenType;

    extra = new Properties();

    this.areSeatsUnlimited = areSeatsUnlimited;
    this.areSeatsManagedByLicenseServer = areSeatsManagedByLicenseServer;
    this.numberOfSeats = numberOfSeats;
    this.typeAsString = typeAsString;
    this.sourceAsString = sourceAsString;
    this.isLicenseSourceRemoting = isLicenseSourceRemoting;
    this.ide = ide;
    this.activationTimestamp = activationTimestamp;
  }

  public String getUid() {
    return uid;
  }

  public String getGuid() {
    return guid;
  }

  public int getLicenseSource() {
    return licenseSource;
  }

  public int getLicenseType() {
    return licenseType;
  }

  public boolean isValid() {
    return valid;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public String getEMail() {
    return email;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public boolean isOfflineLease() {
    return offlineLease;
  }

  public URI getLicenseLocation() {
    return licenseLocation;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getOrderId() {
    return orderId;
  }

  public int getLsTokenType() {
    return lsTokenType;
  }

  /**
   * Returns null when the key was never set.
   */
  public String getExtra(String key) {
    return extra.getProperty(key, null);
  }

  /**
   * Replaces any earlier value for the same key.
   */
  public void setExtra(String key, String value) {
    extra.setProperty(key, value);
  }

  public boolean areSeatsUnlimited() {
    return areSeatsUnlimited;
  }

  public boolean areSeatsManagedByLicenseServer() {
    return areSeatsManagedByLicenseServer;
  }

  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  public String getTypeAsString() {
    return typeAsString;
  }

  public String getSourceAsString() {
    return sourceAsString;
  }

  public String getIde() {
    return ide;
  }

  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  public boolean isLicenseSourceRemoting() {
    return isLicenseSourceRemoting;
  }

}
