/*
 * Statistics message that carries an alias decision and appends that decision's text, under the
 * reason key, after the shared statistics values.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class AliasIssueMessage extends StatisticsMessage {

  private final AliasMessage.ShouldAliasResponse response;

  public AliasIssueMessage(Licensing.SDKLicenseInfo licenseInfo, AliasMessage.ShouldAliasResponse response, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("alias-issue", MessageType.AliasIssue, licenseInfo, userMetadata, jRebelMetadata);
    this.response = response;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // A null response leaves out the reason key entirely, rather than sending an empty value.
    if (response != null) {
      addValue("reason", response.getMessage());
    }
  }
}
