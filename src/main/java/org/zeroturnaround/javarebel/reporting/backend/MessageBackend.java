/*
 * Sends one report message, letting any delivery failure surface as an exception.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Delivers report messages.
 */
public interface MessageBackend {

  void sendMessage(ReportMessage message) throws Exception;
}
