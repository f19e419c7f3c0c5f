/*
 * Checks the licensing objects that JRebel.getLicensing returns for two agent jars, against a
 * local server whose registration path is set in rebel.registration.url before each test. The
 * default JRebelConfiguration is shared by the tests, and its configuration file is deleted
 * afterwards because one test writes a license server address into it. The CLI implementation
 * refuses every activation and validation and reports seat operations as not configured. The
 * same-process implementation loads from a jar copied into the configuration directory.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.testutil.Programs;

import com.talnolio.standin.StandInServer;

public class LicensingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private StandInServer server;
  private final JRebelConfiguration config = JRebelConfiguration.getDefault();

  @Before
  public void startServer() throws Exception {
    server = StandInServer.start(0);
    // Port 0 picks a free port, so the URL must be built from server.port() after starting.
    System.setProperty("rebel.registration.url", "http://127.0.0.1:" + server.port() + StandInServer.REGISTRATION_PATH);
  }

  @After
  public void stopServer() {
    System.clearProperty("rebel.registration.url");
    server.stop();
    // Removes any settings written during the test so that later tests start from defaults.
    config.getConfigurationFile().delete();
  }

  private JRebelLicensing cliLicensing() {
    // The agent from Programs is expected to yield the CLI implementation, and this class check
    // guards every test that uses it.
    JRebelLicensing licensing = new JRebel(Programs.standinAgent()).getLicensing(config, "IDEA");
    assertEquals(JRebelLicensingCLI.class, licensing.getClass());
    return licensing;
  }

  @Test
  public void cliLicensingRefusesEveryActivation() throws Exception {
    JRebelLicensing licensing = cliLicensing();
    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.isValid());
    assertEquals("You do not have a valid license!", status.error);
    assertFalse(status.license.isValid());

    // Token and file activation and validation all answer Left with the same message, including a
    // token that ends in a newline.
    assertEquals("Invalid license", licensing.activateLicenseToken("AAAA-BBBB\n", "me@example.com").getLeft());
    assertEquals("Invalid license", licensing.validateLicenseToken("AAAA-BBBB").getLeft());
    File licenseFile = tmp.newFile("jrebel.lic");
    assertEquals("Invalid license", licensing.activateLicenseFile(licenseFile).getLeft());
    assertEquals("Invalid license", licensing.validateLicenseFile(licenseFile).getLeft());
    assertEquals(ActivationException.INVALID_LICENSE,
        assertThrows(ActivationException.class, () -> licensing.activateLicenseTokenWithException("AAAA", "me@example.com")).getFaultCode());
    // With no license server configured, seat operations fail with LS_NOT_CONFIGURED, and
    // extractMessage turns that exception into text.
    assertEquals("License server not configured?", licensing.extractMessage(assertThrows(ActivationException.class, licensing::reserveSeat)));
    assertEquals(ActivationException.LS_NOT_CONFIGURED, assertThrows(ActivationException.class, licensing::goOnline).getFaultCode());
    assertEquals(ActivationException.LS_NOT_CONFIGURED, assertThrows(ActivationException.class, () -> licensing.goOffline(3)).getFaultCode());
    assertTrue(licensing.getActivationStatus().getActivationStatus().isPending());
    assertEquals(Boolean.FALSE, licensing.isTrialFootstepDetected());
    assertNull(licensing.getFoundTrialLicenseEndDate());
  }

  @Test
  public void sameProcessLicensingLoadsTheImplementationFromTheCopiedJar() {
    // The legacy agent path is read from a system property that the build has to supply.
    JRebelLicensing licensing = new JRebel(new File(System.getProperty("standin.agent.legacy"))).getLicensing(config, "IDEA");
    assertEquals(JRebelLicensingSameProcess.class, licensing.getClass());
    // The implementation is loaded from a copy of the jar placed in the configuration directory.
    assertTrue(new File(JRebelConfiguration.getConfigurationDirectory(), "jrebel.jar").isFile());

    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.isValid());
    assertEquals("You do not have a valid license!", status.error);
    assertEquals("Invalid license", licensing.activateLicenseToken("AAAA", "me@example.com").getLeft());
    // A missing license file is also refused with the same Left message rather than an exception.
    assertEquals("Invalid license", licensing.activateLicenseFile(new File("missing.lic")).getLeft());
  }

  @Test
  public void trialRegistrationIsAvailableButRefused() {
    JRebelLicensing licensing = cliLicensing();
    // Checking availability pings the registration server, which becomes the first recorded
    // request.
    assertTrue(licensing.isTrialRegistrationAvailable());

    Either<String, SDKLicenseInfo> result = licensing.registerTrial(new TrialRegistrationFormData("Ann", "Lee", "ann@example.com", "", "", "guid-1"));
    assertTrue(result.isLeft());
    assertTrue(result.getLeft(), result.getLeft().contains("registration refused"));
    List<String> requests = server.requests();
    // Exactly two requests: the ping, then the registration carrying the percent-encoded email.
    assertEquals(2, requests.size());
    assertEquals("GET " + StandInServer.REGISTRATION_PATH + " ping ", requests.get(0));
    assertTrue(requests.get(1), requests.get(1).contains("email=ann%40example.com"));

    server.stop();
    // Once the server is stopped the ping fails and availability turns false, so the value is
    // checked again on each call.
    assertFalse(licensing.isTrialRegistrationAvailable());
  }

  @Test
  public void remotingHeadersComeFromTheLicenceAndTheConfiguredServer() throws Exception {
    // The configured license server URL is expected back in the x-rebel-rl-lsurl header.
    FileUtils.writeStringToFile(config.getConfigurationFile(), "rebel.license_server=http://127.0.0.1:1/ls\n", "UTF-8");
    JRebelLicensing licensing = cliLicensing();
    SDKLicenseInfo refused = licensing.getLicensingStatus().license;
    Map<String, String> headers = licensing.getAdditionalHeadersForRemotingRequest(refused, "IDEA");
    assertEquals("IDEA", headers.get("x-rebel-rl-ide"));
    assertEquals("0", headers.get("x-rebel-rl-source"));
    assertEquals("128", headers.get("x-rebel-rl-type"));
    assertEquals("http://127.0.0.1:1/ls", headers.get("x-rebel-rl-lsurl"));
    // No valid-until header is added for the refused license.
    assertFalse(headers.containsKey("x-rebel-rl-validuntil"));
  }
}
