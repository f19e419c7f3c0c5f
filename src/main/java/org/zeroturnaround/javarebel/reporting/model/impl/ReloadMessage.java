/*
 * Statistics message that adds a reloaded key, set to the string "true", after the shared license,
 * environment and usage values, so every reload report carries the same marker.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ReloadMessage extends StatisticsMessage {

  public ReloadMessage(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("reload", MessageType.Reload, licenseInfo, userMetadata, jRebelMetadata);
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("reloaded", String.valueOf(Boolean.TRUE));
  }
}
