/*
 * Posts a report message as a form to the address in the rebel.metrics.url system property. The
 * form carries the licence id, the event name, a UTC timestamp and all values encoded as one JSON
 * string. Its static helpers, which BrowserController also uses, read and check a service address
 * and reject non-2xx answers.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.io.IOException;

import org.json.simple.JSONValue;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.standard.HttpUrlConnectionProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Posts each message as a form to the metrics service named by the system property {@code rebel.metrics.url}.
 */
public class SegmentIOBackend implements MessageBackend {

  public static final String URL_PROPERTY = "rebel.metrics.url";

  public SegmentIOBackend(Preferences preferences) {
  }

  public void sendMessage(ReportMessage message) throws Exception {
    Request request = new Request(serviceUrl(URL_PROPERTY))
        .param("userId", message.getId())
        .param("event", message.getName())
        .param("timestamp", message.getTimestamp())
        .param("properties", JSONValue.toJSONString(message.getValues()));
    checkResponse(new HttpUrlConnectionProvider().executeRequest("POST", request));
  }

  static String serviceUrl(String property) throws IOException {
    String url = System.getProperty(property);
    // An unset or blank property fails before any connection is tried; the address is used
    // trimmed.
    if (url == null || url.trim().length() == 0) {
      throw new IOException("No metrics address set in " + property);
    }
    return url.trim();
  }

  static void checkResponse(Response response) throws IOException {
    // Only codes 200 through 299 pass; e.g. 204 passes, while 302 and 500 throw.
    if (response.getCode() < 200 || response.getCode() > 299) {
      throw new IOException("Metrics service answered " + response.getCode());
    }
  }
}
