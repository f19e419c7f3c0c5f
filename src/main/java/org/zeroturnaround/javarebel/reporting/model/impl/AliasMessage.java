/*
 * Works out once, at construction, whether the license should be aliased, and builds an alias
 * message whose only payload field is the license email, sent as previousId. findResponse reads
 * both the license info and a persisted preference flag. markAliased sets that flag, so instances
 * built later answer ALREADY_ALIASED. Each ShouldAliasResponse constant bundles a label, whether
 * aliasing goes ahead, and whether an issue should be reported.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class AliasMessage extends ReportMessage {

  public enum ShouldAliasResponse {

    /**
     * Only OK allows aliasing; MULTISEAT, LICENSE_SERVER, OTHER and MYJREBEL are flagged for issue
     * reporting, while the other refusals are not.
     */
    OK("OK", true, false),
    REMOTING_LICENSE("remoting license", false, false),
    ALREADY_ALIASED("already aliased", false, false),
    NO_LICENSE("no license", false, false),
    MULTISEAT("multiseat license", false, true),
    LICENSE_SERVER("license server", false, true),
    OTHER("other", false, true),
    MYJREBEL("MyJRebel", false, true);

    private final String msg;
    private final boolean shouldAlias;
    private final boolean shouldReportIssue;

    ShouldAliasResponse(String msg, boolean shouldAlias, boolean shouldReportIssue) {
      this.msg = msg;
      this.shouldAlias = shouldAlias;
      this.shouldReportIssue = shouldReportIssue;
    }

    public String getMessage() {
      return msg;
    }

    public boolean shouldAlias() {
      return shouldAlias;
    }

    public boolean shouldReportIssue() {
      return shouldReportIssue;
    }
  }

  /**
   * Preference key whose presence, with any value, marks aliasing as done.
   */
  private static final String ALIAS_GUID_SENT = "alias-guid-sent";
  private final String email;
  private final ShouldAliasResponse response;
  private final Preferences preferences;

  public AliasMessage(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("alias", MessageType.Alias, licenseInfo, userMetadata, jRebelMetadata);
    // A null licenseInfo yields a null email, so fillValues then adds nothing.
    this.email = licenseInfo != null ? licenseInfo.getEMail() : null;
    this.preferences = preferences;
    // Computed once, after preferences is assigned, because findResponse reads it; a later
    // markAliased does not change this instance's response.
    this.response = findResponse();
  }

  private boolean alreadyAliased() {
    return preferences.get(ALIAS_GUID_SENT) != null;
  }

  public void markAliased() {
    if (!alreadyAliased()) {
      preferences.put(ALIAS_GUID_SENT, "true");
    }
  }

  /**
   * Checks run in order, so remoting wins over an existing alias flag, which wins over a missing
   * license. Example: a file-sourced license with one seat and no email gives OTHER; with an
   * email, OK.
   */
  private ShouldAliasResponse findResponse() {
    if (info != null && info.isLicenseSourceRemoting()) {
      return ShouldAliasResponse.REMOTING_LICENSE;
    } else if (alreadyAliased()) {
      return ShouldAliasResponse.ALREADY_ALIASED;
    } else if (info == null) {
      return ShouldAliasResponse.NO_LICENSE;
    } else if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL) {
      return ShouldAliasResponse.MYJREBEL;
    } else if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_FILE || info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_EVAL) {
      // only license file and evaluation sources are eligible for aliasing
      if (!isSingleSeat(info)) {
        return ShouldAliasResponse.MULTISEAT;
      } else {
        if (info.getEMail() == null) {
          return ShouldAliasResponse.OTHER;
        } else {
          return ShouldAliasResponse.OK;
        }
      }
    } else {
      return ShouldAliasResponse.LICENSE_SERVER;
    }
  }

  /**
   * Unlimited seats and a null seat count both count as not single seat, so such licenses end as
   * MULTISEAT.
   */
  private boolean isSingleSeat(Licensing.SDKLicenseInfo licenseInfo) {
    if (licenseInfo.areSeatsUnlimited()) {
      return false;
    } else {
      Integer numberOfSeats = licenseInfo.getNumberOfSeats();
      return numberOfSeats != null && numberOfSeats == 1;
    }
  }

  public ShouldAliasResponse shouldAlias() {
    return response;
  }

  @Override
  protected void fillValues() {
    if (this.email != null) {
      addValue("previousId", this.email);
    }
  }
}
