/*
 * Delivers a report message as an HTTP GET to the address in the rebel.metrics.register.url system
 * property, sending each of the message's values as a query parameter. It reuses
 * SegmentIOBackend's address lookup and status check.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.util.Map;

import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.standard.HttpUrlConnectionProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Sends the registration message as a GET, its values as query parameters, to the address named by the system property
 * {@code rebel.metrics.register.url}.
 */
public class BrowserController implements MessageBackend {

  public static final String URL_PROPERTY = "rebel.metrics.register.url";

  public BrowserController(Preferences preferences, UserMetadata userMetadata) {
  }

  public void sendMessage(ReportMessage message) throws Exception {
    Request request = new Request(SegmentIOBackend.serviceUrl(URL_PROPERTY));
    for (Map.Entry<String, Object> value : message.getValues().entrySet()) {
      // A null value is passed as null, not as the string "null" that String.valueOf would give.
      request.param(value.getKey(), value.getValue() != null ? String.valueOf(value.getValue()) : null);
    }
    // Any status outside 200 to 299 makes checkResponse throw an IOException.
    SegmentIOBackend.checkResponse(new HttpUrlConnectionProvider().executeRequest("GET", request));
  }
}
