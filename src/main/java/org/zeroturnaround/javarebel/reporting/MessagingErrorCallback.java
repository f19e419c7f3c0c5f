package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Told when a message could not be sent.
 */
public interface MessagingErrorCallback {

  void callback(ReportMessage message, Exception e);
}
