package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

import com.sun.net.httpserver.HttpServer;

public class MetricsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> errors = new ArrayList<String>();
  private HttpServer server;

  @After
  public void cleanUp() {
    System.clearProperty("rebel.metrics.url");
    System.clearProperty("rebel.metrics.register.url");
    if (server != null) {
      server.stop(0);
    }
  }

  private Metrics metrics(MetricsFilter filter) {
    return MetricsBuilder.getInstance(PreferencesFactory.getInstance(tmp.getRoot()), new UserMetadata("me", "IDEA", "IU", "2024.1", "1.0"),
        new JRebelMetadata("legacy", "6.0.0")).addFilter(filter).addGlobalErrorCallback(new MessagingErrorCallback() {
          public void callback(ReportMessage message, Exception e) {
            errors.add("global " + message.getName() + " " + e.getClass().getSimpleName());
          }
        }).build();
  }

  private MessagingErrorCallback recording(final String name) {
    return new MessagingErrorCallback() {
      public void callback(ReportMessage message, Exception e) {
        errors.add(name + " " + e.getMessage());
      }
    };
  }

  private static Licensing.SDKLicenseInfo evaluation() {
    return new SDKLicenseInfoImpl.Builder().valid(true).guid("guid-1").licenseType(org.zeroturnaround.javarebel.LicenceType.EVALUATION).build();
  }

  @Test
  public void withoutAnAddressTheErrorCallbacksGetTheIOException() {
    Metrics metrics = metrics(new MetricsFilter() {
      public boolean shouldDiscardMessage(ReportMessage message) {
        return message.getType() == MessageType.Register;
      }
    });
    assertEquals(MixpanelMetrics.class, metrics.getClass());
    metrics.sendActivationMessage(evaluation(), recording("register"), recording("activate"));
    assertEquals(2, errors.size());
    assertEquals("global activate IOException", errors.get(0));
    assertEquals("activate No metrics address set in rebel.metrics.url", errors.get(1));
  }

  @Test
  public void aConnectivityMessageReachesTheMetricsService() throws Exception {
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/metrics", exchange -> {
      received.add(exchange.getRequestMethod() + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
      exchange.sendResponseHeaders(200, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("{}".getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    System.setProperty("rebel.metrics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/metrics");

    metrics(new MetricsFilter() {
      public boolean shouldDiscardMessage(ReportMessage message) {
        return false;
      }
    }).sendConnectivityMessage(new SDKLicenceInfoProvider() {
      public Licensing.SDKLicenseInfo getLicenceInfo() {
        return evaluation();
      }
    }, true);

    // the metrics executor waits 20 seconds after it starts before it sends anything
    String request = received.poll(40, TimeUnit.SECONDS);
    assertTrue(String.valueOf(request), request.startsWith("POST userId=guid-1&event=connectivity&timestamp="));
    assertTrue(request, request.contains("\"ide-connection\":false"));
    assertTrue(request, request.contains("\"ide-connection-issue\":\"Offline\""));
    assertTrue(request, request.contains("\"license-type\":\"EVALUATION\""));
    assertTrue(request, request.contains("\"startup-mode\":\"ide\""));
    assertEquals("[]", errors.toString());
  }
}
