package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Told when a message has been sent.
 */
public interface MessagingCallback {

  void callback(ReportMessage message);
}
