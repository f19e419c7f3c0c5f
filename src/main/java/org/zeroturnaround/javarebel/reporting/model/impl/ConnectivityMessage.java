/*
 * Statistics message that reports three connection checks, for the IDE, core and browser. Each
 * check becomes an ok flag plus issue text when something failed. The IDE issue comes from the
 * offline flag; the other two come from extras stored on the license info.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ConnectivityMessage extends StatisticsMessage {

  private final String ideIssue;
  private final String coreIssue;
  private final String browserIssue;

  public ConnectivityMessage(Licensing.SDKLicenseInfo licenseInfo, boolean isOffline, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("connectivity", MessageType.Connectivity, licenseInfo, userMetadata, jRebelMetadata);
    ideIssue = isOffline ? "Offline" : null;
    coreIssue = licenseInfo.getExtra("mixpanel-core-issue");
    browserIssue = licenseInfo.getExtra("mixpanel-browser-issue");
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    setIssue("ide-connection", ideIssue);
    setIssue("core-connection", coreIssue);
    setIssue("browser-connection", browserIssue);
  }

  private void setIssue(String name, String value) {
    // Null or empty text counts as ok; for example, "Offline" yields ide-connection false and
    // ide-connection-issue Offline.
    boolean isOk = value == null || value.length() == 0;
    addValue(name, isOk);
    if (!isOk) {
      addValue(name + "-issue", value);
    }
  }

}
