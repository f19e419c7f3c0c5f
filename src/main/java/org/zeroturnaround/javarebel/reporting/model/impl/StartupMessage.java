/*
 * Statistics message that appends the startup count given at construction to the shared values,
 * sent as a decimal string under startup-count.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class StartupMessage extends StatisticsMessage {

  /**
   * Fixed when the message is built; later startups do not change an existing message.
   */
  private final long count;

  public StartupMessage(Licensing.SDKLicenseInfo licenseInfo, long count, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("startup", MessageType.Startup, licenseInfo, userMetadata, jRebelMetadata);
    this.count = count;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("startup-count", String.valueOf(count));
  }
}
