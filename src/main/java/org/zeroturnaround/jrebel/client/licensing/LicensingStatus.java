/*
 * Snapshot of licensing state: an optional license, an optional error message for the user and an
 * optional activation status. Only the loading flag can change after construction. Each
 * constructor sends its error text through JRebelLicensing.removeUnnecessarySuffix, whether it
 * builds from a pending activation status, a license plus error, an activation exception or an
 * Either. A status is valid only with no error, a license, and that license's own valid flag set.
 * toEither converts it back. equals compares licenses field by field, so two snapshots of the same
 * license data are equal.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class LicensingStatus {

  /**
   * Milliseconds in one day, used to turn a remaining time span into whole days.
   */
  private static final long MS_PER_DAY = TimeAmount.days(1).toMilliseconds();

  public final Licensing.SDKLicenseInfo license;
  public final String error;
  public final ActivationStatus activationStatus;

  /**
   * Assigned after construction, only by createInitialLoadingStatus, which is why it is not final.
   */
  private boolean isLoading = false;

  public LicensingStatus(ActivationStatus pendingStatus) {
    this.license = null;
    // A null pendingStatus throws NullPointerException here; this form carries no license.
    this.error = JRebelLicensing.removeUnnecessarySuffix(pendingStatus.getMessage());
    this.activationStatus = pendingStatus;
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = JRebelLicensing.removeUnnecessarySuffix(error);
    this.activationStatus = null;
  }

  public LicensingStatus(Licensing.ActivationException activationException) {
    this.license = null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(JRebelLicensing.getActivationExceptionFaultString(activationException));
    // The fault string is built twice: trimmed for error, untrimmed inside the activation status.
    this.activationStatus = new ActivationStatus(activationException.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(activationException));
  }

  public LicensingStatus(Either<String, Licensing.SDKLicenseInfo> either) {
    // Only one side is filled: a right value becomes the license with no error, a left value
    // becomes the error with no license.
    this.license = either.isRight() ? either.getRight() : null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(either.isLeft() ? either.getLeft() : null);
    this.activationStatus = null;
  }

  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    if (isValid()) {
      return Either.right(license);
    } else {
      // An invalid status with no error text, such as a license whose own flag is false, falls
      // back to the generic message.
      return Either.left(hasError() ? error : "You do not have a valid license!");
    }
  }

  public static LicensingStatus createInitialLoadingStatus() {
    // The loading status carries an error, so it is never valid and toEither yields this message
    // as a left value.
    LicensingStatus status = new LicensingStatus(null, "Checking license status...");
    status.isLoading = true;
    return status;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  /**
   * License sources 1, 2 and 3 count as server licenses here; LicenseServerSeatReserver reserves
   * seats only for 2 and 3.
   */
  public boolean hasServerLicense() {
    // CHECKSTYLE:OFF
    return hasLicense() && (2 == license.getLicenseSource() ||
        3 == license.getLicenseSource() ||
        1 == license.getLicenseSource());
    // CHECKSTYLE:ON
  }

  public boolean hasValidLicenseType() {
    // Source 0 is treated as no usable license type.
    return hasLicense() && license.getLicenseSource() != 0;
  }

  public boolean hasError() {
    return this.error != null;
  }

  public boolean isValid() {
    return !hasError() && hasLicense() && license.isValid();
  }

  public boolean isExpired() {
    // Matches by exact text, so it depends on producers passing this message, as
    // JRebelLicensingSameProcess.getLicensingStatus does for expired licenses.
    return "Your JRebel license has expired!".equals(this.error);
  }

  public Integer evaluationExpiryDays() {
    // Requires a license; calling this on a status without one throws NullPointerException.
    int licenseType = license.getLicenseSource();

    // Only source 5 with an end date yields a count; every other case returns null.
    if (5 == licenseType && license.getValidUntil() != null) {

      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = license.getValidUntil().getTimeInMillis();

      long ms = validUntil - current;
      long days = ms / (MS_PER_DAY);
      // Division truncates toward zero, and one is added: 36 hours left gives 1 + 1 = 2, 12 hours
      // left gives 1, and 12 hours past expiry also gives 0 + 1 = 1.
      return (int) (days + 1);

    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " + hasLicense() + " ; errMessage = '" + this.error + "'; activationStatus=" + this.activationStatus + "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  /**
   * Both arguments must be non-null, which equals ensures before calling; scalars use != and
   * objects use null-safe ObjectUtils.equals, so two nulls match.
   */
  private static boolean licenseEquals(Licensing.SDKLicenseInfo mine, Licensing.SDKLicenseInfo other) {
    // compares field by field instead of relying on SDKLicenseInfo.equals
    if (mine.isValid() != other.isValid()) {
      return false;
    }
    if (mine.getLicenseType() != other.getLicenseType()) {
      return false;
    }
    if (mine.getLicenseSource() != other.getLicenseSource()) {
      return false;
    }
    if (mine.isOfflineLease() != other.isOfflineLease()) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getValidFrom(), other.getValidFrom())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getValidUntil(), other.getValidUntil())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseeName(), other.getLicenseeName())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getEMail(), other.getEMail())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseLocation(), other.getLicenseLocation())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseFile(), other.getLicenseFile())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getAdditionalInfo(), other.getAdditionalInfo())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getErrorMessage(), other.getErrorMessage())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getUid(), other.getUid())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getGuid(), other.getGuid())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getOrderId(), other.getOrderId())) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) {
      return false;
    }
    LicensingStatus other = (LicensingStatus) o;

    // The same reference, or both null, skips the field comparison; exactly one null makes the
    // statuses unequal.
    if (this.license != other.license) {
      if (this.license == null) {
        return false;
      } else if (other.license == null) {
        return false;
      } else if (!licenseEquals(this.license, other.license)) {
        return false;

      }
    }
    if (!ObjectUtils.equals(this.error, other.error)) {
      return false;
    }
    // When the references differ, a null on this side is unequal; otherwise
    // ActivationStatus.equals decides.
    if (this.activationStatus != other.activationStatus) {
      if (this.activationStatus == null) {
        return false;
      } else if (!this.activationStatus.equals(other.activationStatus)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    throw new UnsupportedOperationException("Implement when you need it");
  }
}
