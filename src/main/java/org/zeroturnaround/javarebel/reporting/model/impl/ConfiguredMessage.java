/*
 * Statistics message that adds a configured flag to the shared values, plus a monitored flag only
 * when directory monitoring was reported.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ConfiguredMessage extends StatisticsMessage {

  private final boolean isDirectoryMonitored;

  public ConfiguredMessage(Licensing.SDKLicenseInfo licenseInfo, boolean isDirectoryMonitored, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("configured", MessageType.Configured, licenseInfo, userMetadata, jRebelMetadata);
    this.isDirectoryMonitored = isDirectoryMonitored;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // Sent as the string "true", not as a Boolean.
    addValue("configured", String.valueOf(Boolean.TRUE));
    // When monitoring is off, the monitored key is left out rather than sent as false.
    if (isDirectoryMonitored) {
      addValue("monitored", String.valueOf(Boolean.TRUE));
    }
  }
}
