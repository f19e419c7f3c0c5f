/*
 * Statistics message that adds, under the multicast key, the local time of filling, to the second
 * and with no zone, after the shared values.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class MulticastMessage extends StatisticsMessage {

  public MulticastMessage(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("multicast", MessageType.Multicast, licenseInfo, userMetadata, jRebelMetadata);
  }

  @Override
  protected synchronized void fillValues() {
    super.fillValues();
    // A new SimpleDateFormat is built on each call, so no instance of that non-thread-safe class
    // is shared; it formats in the default time zone.
    addValue("multicast", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
  }
}
