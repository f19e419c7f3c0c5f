/*
 * Drives Metrics objects built by MetricsBuilder, with a preferences store in a temporary folder
 * and fixed user and agent metadata. Every built instance gets a global error callback that, like
 * the per-call callbacks from recording(), appends a line to errors, so a test can assert which
 * callbacks fired and in what order. One test runs without rebel.metrics.url and checks the
 * failure path; the other points both metrics properties at a local server and reads back the
 * requests it received. cleanUp clears both properties and stops the server if one was started.
 */
package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

import com.talnolio.standin.StandInServer;

public class MetricsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> errors = new ArrayList<String>();
  private StandInServer server;

  @After
  public void cleanUp() {
    System.clearProperty("rebel.metrics.url");
    System.clearProperty("rebel.metrics.register.url");
    if (server != null) {
      server.stop();
    }
  }

  private Metrics metrics(MetricsFilter filter) {
    return MetricsBuilder.getInstance(PreferencesFactory.getInstance(tmp.getRoot()), new UserMetadata("me", "IDEA", "IU", "2024.1", "1.0"),
        new JRebelMetadata("legacy", "6.0.0")).addFilter(filter).addGlobalErrorCallback(new MessagingErrorCallback() {
          public void callback(ReportMessage message, Exception e) {
            // Records the exception's simple class name, whereas recording() records its message.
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
    return new SDKLicenseInfoImpl.Builder().guid("guid-1").email("ann@example.com").licenseType(org.zeroturnaround.javarebel.LicenceType.EVALUATION).build();
  }

  @Test
  public void withoutAnAddressTheErrorCallbacksGetTheIOException() {
    Metrics metrics = metrics(new MetricsFilter() {
      public boolean shouldDiscardMessage(ReportMessage message) {
        // Dropping Register messages leaves only the activation message to fail, which is why
        // exactly two errors are expected.
        return message.getType() == MessageType.Register;
      }
    });
    assertEquals(MixpanelMetrics.class, metrics.getClass());
    metrics.sendActivationMessage(evaluation(), recording("register"), recording("activate"));
    assertEquals(2, errors.size());
    // The global callback is expected to fire before the per-call one.
    assertEquals("global activate IOException", errors.get(0));
    assertEquals("activate No metrics address set in rebel.metrics.url", errors.get(1));
  }

  @Test
  public void activationAndConnectivityMessagesReachTheMetricsService() throws Exception {
    server = StandInServer.start(0);
    String base = "http://127.0.0.1:" + server.port() + "/metrics";
    System.setProperty("rebel.metrics.url", base);
    System.setProperty("rebel.metrics.register.url", base + "/register");
    Metrics metrics = metrics(new MetricsFilter() {
      public boolean shouldDiscardMessage(ReportMessage message) {
        return false;
      }
    });

    metrics.sendActivationMessage(evaluation(), recording("register"), recording("activate"));
    String register = server.requests().get(0);
    assertTrue(register, register.startsWith("GET /metrics/register "));
    // The method and path are checked on the raw line; the parameters are compared after URL
    // decoding so that encoded characters in them match the plain values.
    register = URLDecoder.decode(register, StandardCharsets.UTF_8);
    assertTrue(register, register.contains("email=ann@example.com"));
    assertTrue(register, register.contains("guid=guid-1"));
    assertTrue(register, register.contains("ide-version=2024.1"));
    assertTrue(register, register.contains("user-name=me"));
    // The activation event is expected as the second request, posted to the base address with its
    // fields in the body.
    assertTrue(server.requests().get(1), server.requests().get(1).startsWith("POST /metrics null userId=guid-1&event=activate&"));

    metrics.sendConnectivityMessage(new SDKLicenceInfoProvider() {
      public Licensing.SDKLicenseInfo getLicenceInfo() {
        return evaluation();
      }
    }, true);
    // the metrics executor waits 20 seconds after it starts before it sends anything
    for (int i = 0; i < 400 && server.requests().size() < 3; i++) {
      // Polls every 100 ms for at most 400 rounds, about 40 seconds, which covers the executor's
      // start delay.
      Thread.sleep(100);
    }
    String request = URLDecoder.decode(server.requests().get(2), StandardCharsets.UTF_8);
    assertTrue(request, request.startsWith("POST /metrics null userId=guid-1&event=connectivity&timestamp="));
    // The connectivity body carries a JSON object of properties, and the test expects the IDE
    // connection reported as false with the issue Offline.
    assertTrue(request, request.contains("\"ide-connection\":false"));
    assertTrue(request, request.contains("\"ide-connection-issue\":\"Offline\""));
    assertTrue(request, request.contains("\"license-type\":\"EVALUATION\""));
    assertTrue(request, request.contains("\"startup-mode\":\"ide\""));
    // No callback may have fired during the successful sends.
    assertEquals("[]", errors.toString());
  }
}
