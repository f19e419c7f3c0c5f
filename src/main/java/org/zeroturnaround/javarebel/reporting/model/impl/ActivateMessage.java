/*
 * Statistics message for activation that adds no keys of its own, so its payload is just the
 * shared license, environment and usage values that StatisticsMessage fills.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ActivateMessage extends StatisticsMessage {

  public ActivateMessage(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("activate", MessageType.Activate, licenseInfo, userMetadata, jRebelMetadata);
  }
}
