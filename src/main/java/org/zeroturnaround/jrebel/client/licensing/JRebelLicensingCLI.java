/*
 * Runs each licensing request as a command in a separate JVM of the JRebel core and reads the
 * answer back as a Java-serialized object. Going offline or online, activating or validating keys
 * and files, reserving seats, and querying status or trial data all pass through
 * makeLicensingCall. That method builds system-property arguments, adds proxy arguments when a
 * proxy is in use, executes the command, and turns the exit code into either a returned
 * SDKLicenseInfo or a thrown exception. getLicensingStatus reads the last status remembered by
 * Watcher to choose between polling a pending activation, reserving a seat or fetching the current
 * license, then hands the new status back to Watcher. Trial registration sends HTTP GET requests
 * that return JSON, then activates the returned token; valid results of license type 129 trigger a
 * connectivity metrics message.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.MetricsFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelCoreInterface;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Communicates with licensing API via CLI to next JRebel core.
 */

public class JRebelLicensingCLI extends JRebelLicensing {
  /**
   * jrebel and jvm together pick the core that runs every licensing command; the core is looked up
   * again on each call, using jvm's java executable path.
   */
  private final JRebel   jrebel;
  private final JavaVM   jvm;
private final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * config and ideId are kept by the superclass and read in makeLicensingCall for the
   * -Drebel.properties and -Drebel.env.ide arguments.
   */
  public JRebelLicensingCLI(JRebelConfiguration config, JRebel jrebel, JavaVM jvm, String ideId) {
    super(config, ideId);
    this.jrebel = jrebel;
    this.jvm = jvm;
  }

  @Override
  public void goOffline() throws ActivationException {
    makeLicensingCall("goOffline", null);
    // Watcher is woken only after the call returns normally; if makeLicensingCall throws, this
    // line is skipped.
    Watcher.wakeup();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    // days is sent as its decimal text, so 7 becomes the command argument "7".
    makeLicensingCall("goOffline", String.valueOf(days));
    Watcher.wakeup();
  }

  @Override
  public void goOnline() throws ActivationException {
    makeLicensingCall("goOnline", null);
    Watcher.wakeup();
  }

  @Override
  public LicensingStatus reserveSeat() throws ActivationException {
    SDKLicenseInfo result = makeLicensingCall("reserveSeat", null);
    if (result.isValid()) {
      return new LicensingStatus(result, null);
    } else {
      // The suffix is stripped by the superclass helper, and a fixed fallback is used when the
      // core gave no message. This status carries no license info, unlike
      // getLicensingStatusDirectly, which keeps the invalid license.
      String errorMessage = JRebelLicensing.removeUnnecessarySuffix(result.getErrorMessage());
      return new LicensingStatus(null, errorMessage != null ? errorMessage
          : "Could not get a seat from License Server");
    }
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseToken(String licenseToken, final String email) {
    // Line breaks are stripped, so a key pasted as "AB\r\nCD" is sent as "ABCD"; a null token
    // throws NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // processOfflineTrial checks the result and may send a connectivity message with isOffline set
    // to true.
    return processOfflineTrial(doActivationAction(new ActivationAction<String>() {
      public SDKLicenseInfo activate(String activationKey) throws ActivationException {
        return makeLicensingCall("activateFromKey", activationKey, email);
      }
    }, licenseToken));
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, final String email)
      throws ActivationException {
    // Same flow as activateLicenseToken, except that doActivationActionWithException lets
    // ActivationException reach the caller.
    log.trace("JRebelLicensingCLI.activateLicenseTokenWithException() email=" + email);
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return processOfflineTrial(doActivationActionWithException(new ActivationAction<String>() {
      public SDKLicenseInfo activate(String activationKey) throws ActivationException {
        return makeLicensingCall("activateFromKey", activationKey, email);
      }
    }, licenseToken));
  }

  @Override
  public Either<String, SDKLicenseInfo> validateLicenseToken(String licenseToken) {
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // Validation goes through doValidationAction and skips the trial post-processing, so it never
    // sends a connectivity message.
    return doValidationAction(new ActivationAction<String>() {
      public SDKLicenseInfo activate(String activationKey) throws ActivationException {
        return makeLicensingCall("validateFromKey", activationKey);
      }
    }, licenseToken);
  }

  @Override
  public Either<String, SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      public SDKLicenseInfo activate(File licence) throws ActivationException {
        // The absolute path is sent so the child process does not depend on its own working
        // directory to find the file.
        return makeLicensingCall("activateFromFile", licence.getAbsolutePath());
      }
    }, licenseFile);
  }

  @Override
  public Either<String, SDKLicenseInfo> validateLicenseFile(File licenseFile) {
    return doValidationAction(new ActivationAction<File>() {
      public SDKLicenseInfo activate(File licence) throws ActivationException {
        return makeLicensingCall("validateFromFile", licence.getAbsolutePath());
      }
    }, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    // The status is worked out first and then stored through Watcher.gotSomeLicensingStatus, so
    // the next call sees it as lastKnownStatus.
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  /**
   * With no remembered activation status, the current license is fetched directly. When the
   * remembered status is pending, the core is polled: confirmed leads to a direct fetch, activated
   * leads to a seat reservation, and anything else returns the polled status. Otherwise, timeout
   * or email failure returns the cached status, confirmed fetches directly and activated reserves
   * a seat.
   */
  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus " + lastKnownStatus);
    if (null != lastKnownStatus && lastKnownStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = lastKnownStatus.getActivationStatus();
      if (activationStatus.isPending()) {
        // in this case we need to issue getPendingStatus to get the status quo
        LicensingStatus status = getActivationStatus();
        if (status.hasActivationStatus() && status.getActivationStatus().isConfirmed()) {
          return getLicensingStatusDirectly();
        } else if  (status.hasActivationStatus() && status.getActivationStatus().isActivated()) {
          // activated user: reserve a seat to make the license valid
          return activateForUser();
        }
        return status;
      } else {  // not in pending status
        if (activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed()) {
           // just return status, since it will not change by itself
          return lastKnownStatus;
        } else if (activationStatus.isConfirmed()) {
          // so user is confirmed now let's try to get the status directly
          return getLicensingStatusDirectly();
        } else if (activationStatus.isActivated()) {
          // activated user: reserve a seat to make the license valid
          return  activateForUser();
        }
      }
    }
    // Also reached when a non-pending activation status matches none of the branches above.
    return getLicensingStatusDirectly();
  }

  /**
   * Reservation failures are only logged, and reserveSeat's result is discarded, so the caller
   * always gets a fresh direct status that shows whether the seat took effect.
   */
  private LicensingStatus activateForUser() {
    log.debug("activate for user");
    try {
      reserveSeat();
      log.trace("reserved successfully");
    } catch (ActivationException e) {
      log.debug("reserve failed " + e);
    } catch (Exception e) {
      log.debug("reserve failed with general exception " + e);
    }
    LicensingStatus ret = getLicensingStatusDirectly();
    log.debug("direct status " + ret);
    return ret;
  }

  private LicensingStatus getLicensingStatusDirectly() {
    JRebelClientAdapter.getInstance().debug("getLicensingStatus");
    try {
      // An invalid license stays in the returned status next to the error message.
      SDKLicenseInfo license = makeLicensingCall("getCurrentLicense", null);
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        String errorMessage = license.getErrorMessage();
        if (errorMessage == null) {
          errorMessage = "You do not have a valid license!";
        } else if (errorMessage.equals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND")) {
          errorMessage = "You do not have a valid license!";
        }
        return new LicensingStatus(license, errorMessage);
      }
    } catch (ExpiredLicenseException e) {
      // The expired license's info is kept in the status along with the fixed message.
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    } catch (ActivationException e) {
      JRebelClientAdapter.getInstance().debug("got ActivationException with faultCode " + e.getFaultCode());

      // fault codes 12..16 carry a pending activation status
      switch (e.getFaultCode()) {
        case 12:
        case 13:
        case 14:
        case 15:
        case 16: {
          return new LicensingStatus(new ActivationStatus(e.getFaultCode(), getActivationExceptionFaultString(e)));
        }
        // Any other fault code is logged and rethrown unchecked, so getLicensingStatus callers can
        // receive a RuntimeException.
        default: {
          JRebelClientAdapter.getInstance().error(e);
          throw new RuntimeException("Invalid exception from licensing API", e);
        }
      }
    }
  }

  /**
   * Returns one of three answers: FALSE when the call succeeds, TRUE for fault code 19, and null
   * for any other ActivationException; other exceptions propagate.
   */
  @Override
  public Boolean isTrialFootstepDetected() {
    try {
      makeLicensingCall("wasLiliHere", null);
      return Boolean.FALSE;
    } catch (ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return Boolean.TRUE;
      }
      return null;
    }
  }

  /**
   * The answer only ever arrives as an exception. Fault code 11 gives null, fault code 19 gives a
   * Calendar parsed from the fault string, and every other outcome falls through to the
   * IllegalStateException below.
   */
  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    try {
      makeLicensingCall("getTrialUntil", null);
    } catch (ActivationException ex) {
      if (ex.getFaultCode() == 11) {
        return null;
      }
      if (ex.getFaultCode() == 19) {
        try {
          // the fault string holds the end time in hexadecimal milliseconds
          Calendar newcal = Calendar.getInstance();
          // For example, the fault string "1f4" parses to 500, which is 500 ms after the epoch.
          newcal.setTimeInMillis(Long.parseLong(ex.getFaultString(), 16));
          return newcal;
        } catch (Exception exx) {
        }
      }
    }
    // Reached when the call returns normally, on any other fault code, or when the fault string is
    // not valid hexadecimal.
    throw new IllegalStateException();
  }

  /**
   * getPendingStatus delivers its answer as an ActivationException. A normal return or an
   * ExpiredLicenseException is only logged and falls through to the fixed status-12 failure at the
   * end.
   */
  @Override
  public LicensingStatus getActivationStatus() {
    JRebelClientAdapter.getInstance().trace("getActivationStatus()");
    try {
      SDKLicenseInfo info = makeLicensingCall("getPendingStatus", null);
      log.trace("ERROR: expected to get ActivationException. licenseinfo: " + info);
    } catch (ExpiredLicenseException ignore) {
      log.trace("got ExpiredLicenseException", ignore);
    } catch (ActivationException e) {
      log.trace("got ActivationException with faultCode " + e.getFaultCode());

      // Fault codes outside 12..16 map to 12 but keep their fault string, so fault 7 yields status
      // 12.
      int status = 12;

      switch (e.getFaultCode()) {
        case 12:
        case 13:
        case 14:
        case 15:
        case 16: {
          status = e.getFaultCode();
          break;
        }
      }

      return new LicensingStatus(new ActivationStatus(status, getActivationExceptionFaultString(e)));
    }

    return new LicensingStatus(new ActivationStatus(12, "Failed to communicate with Licensing API"));
  }

  /**
   * The second argument is null, which makeLicensingCall sends as an empty string.
   */
  private SDKLicenseInfo makeLicensingCall(final String cmd, final String arg) throws ActivationException {
    return makeLicensingCall(cmd, arg, null);
  }

  /**
   * Exit code 0 returns the deserialized SDKLicenseInfo, which may be null and is returned as is.
   * Exit code 1 throws with the child's stderr text, exit code 2 rethrows the deserialized
   * exception, and any other exit code throws. IOException is wrapped with code -1.
   */
  private SDKLicenseInfo makeLicensingCall(final String cmd, final String arg1, final String arg2) throws ActivationException {
    JRebelCoreInterface core = jrebel.getCoreInterface(jvm.pathToJavaExe());

    try {
      SDKLicenseInfo licenseInfo;
      JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
      // These properties set up the child JVM: stdout logging off, IDE identity from the client
      // settings, the configuration file and the base directory. The legacy flag copies this JVM's
      // property, or "false" when it is unset.
      String[] vmArgs = { "-Drebel.log.stdout=false",
          "-Drebel.env.ide=" + ideId,
          "-Drebel.env.ide.product=" + clientSettings.getProperty("rebel.env.ide.product"),
          "-Drebel.env.ide.version=" + clientSettings.getProperty("rebel.env.ide.version"),
          "-Drebel.env.ide.plugin.version=" + clientSettings.getProperty("rebel.env.ide.plugin.version"),
          "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath(),
          "-Drebel.license_server.legacy=" + System.getProperty("rebel.license_server.legacy", "false"),
          "-Drebel.base=" + JRebelConfiguration.getConfigurationDirectory().getAbsolutePath(),
      };

      // Proxy arguments are merged only when a proxy is in use and the builder has additions; the
      // merged list then replaces vmArgs.
      if (isUsingNetworkProxy()) {
        ArgChanges proxyArgs = RebelArgsBuilder.getProxyArgs();
        if (proxyArgs.hasAdditions()) {
          List<String> withProxyArgs = new StringListArgStore(
              new ArrayList<String>(Arrays.asList(vmArgs)), ArgFormatter.ID).preview(proxyArgs);

          vmArgs = withProxyArgs.toArray(new String[withProxyArgs.size()]);
        }
      }

      // Null arguments become empty strings, so the command always receives cmd followed by two
      // arguments.
      SafeExec.BinExecResult result = core.executeLicensingCommand(vmArgs,
          cmd, arg1 != null ? arg1 : "", arg2 != null ? arg2 : "");

      switch (result.exitCode) {
        case 0: {
          // Empty output is reported with the command name, rather than letting ObjectInputStream
          // fail with a generic I/O error.
          if (result.output.length == 0) {
            throw new JRebelLicensingCLIException("Empty result from licensing API call: "
                + cmd, result.exitCode);
          }
          try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(result.output));
            // The child must write a serialized SDKLicenseInfo; any other object type raises
            // ClassCastException, and unknown classes are wrapped below.
            licenseInfo = (SDKLicenseInfo) ois.readObject();
            if (licenseInfo != null) {
              log.trace(cmd
                  + " valid=" + licenseInfo.isValid()
                  + " type=" + licenseInfo.getLicenseType()
                  + " source=" + licenseInfo.getLicenseSource()
                  + " offlineLease=" + licenseInfo.isOfflineLease()
                  + " error=[" + licenseInfo.getErrorMessage() + "]"
                  + " tokenType=" + licenseInfo.getLsTokenType()
                  );
            } else {
              log.trace(cmd + " returned null");
            }
          } catch (ClassNotFoundException e) {
            throw new JRebelLicensingCLIException("Invalid result from licensing API call: "
                + cmd, result.exitCode, e);
          }
          break;
        }
        case 1: {
          log.debug("License API: API_CODE_GENERAL_EXCEPTION");
          // The child's stderr text becomes the exception message.
          throw new JRebelLicensingCLIException(result.errorOutput, result.exitCode);
        }
        case 2: {
          log.debug("License API: API_CODE_LICENSING_EXCEPTION");
          // On exit code 2 the output holds a serialized Throwable. ActivationException and
          // ExpiredLicenseException are rethrown with their fault codes intact, other Throwables
          // are wrapped, and a non-Throwable is reported by class name.
          if (result.output.length == 0) {
            throw new JRebelLicensingCLIException("Empty result from licensing API call: "
                + cmd, result.exitCode);
          }
          try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(result.output));
            Object obj = ois.readObject();
            if (obj instanceof ActivationException) {
              throw (ActivationException) obj;
            } else if (obj instanceof ExpiredLicenseException) {
              throw (ExpiredLicenseException) obj;
            } else if (obj instanceof Throwable) {
              throw new JRebelLicensingCLIException("Invalid Exception from licensing API call: "
                  + cmd, result.exitCode, (Throwable) obj);
            } else {
              throw new JRebelLicensingCLIException("Expected exception from licensing API call: "
                  + cmd + ", but got " + obj.getClass().getName(), result.exitCode);
            }
          } catch (ClassNotFoundException e) {
            throw new JRebelLicensingCLIException("Invalid result from licensing API call: "
                + cmd, result.exitCode, e);
          }
        }
        default: {
          log.debug("License API: Unknown API code");          
          throw new JRebelLicensingCLIException("Invalid error code (" + result.exitCode
              + ") from licensing API call: " + cmd, result.exitCode);
        }
      }

      return licenseInfo;
    } catch (IOException e) {
      log.debug("License API: IOException" + e.getMessage());
      // -1 is passed where the other branches pass the exit code, since no exit code was obtained.
      throw new JRebelLicensingCLIException("Error communicating with licensing API", -1, e);
    }
  }

  @Override
  synchronized protected void fireActivationEvent() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          makeLicensingCall("sendActivationMessage", null);
        } catch (ActivationException e) {
          // ignored
        }
      }
    }, "Activation");
    thread.setDaemon(true);
    thread.start();
  }
  
  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      JSONObject jsonObject = getApiJsonResponse(System.getProperty("rebel.registration.url", "https://registration.example/public/api/registrations/add-evaluation.php") + "?ping");
      Long status = (Long) jsonObject.get("status");
      String content = (String) jsonObject.get("content");
      if (status == 0L) {
        return true;
      }
      JRebelClientAdapter.getInstance().debug(jsonObject.toJSONString());
    } catch (Exception e) {
      JRebelClientAdapter.getInstance().error(e.getMessage());
    }
    return false;
  }

  @Override
  public Either<String, SDKLicenseInfo> registerTrial(final TrialRegistrationFormData data) {
    // The request URL is the registration base URL with data.toString() appended, and it reaches
    // activate as its argument.
    String jsonRequest = System.getProperty("rebel.registration.url", "https://registration.example/public/api/registrations/add-evaluation.php") + data.toString();
    
    return processOnlineTrial(doActivationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String jsonRequest) throws ActivationException {
          try {
              JSONObject jsonObject = getApiJsonResponse(jsonRequest);
              Long status = (Long) jsonObject.get("status");
              String trialToken = (String) jsonObject.get("content");
              
              // A nonzero status or a missing token is raised as fault code 3 carrying the JSON
              // text; the catch below wraps it again.
              if (status != 0L || trialToken == null) {
                  JRebelClientAdapter.getInstance().debug(jsonObject.toJSONString());
                  throw new ActivationException(3, null, jsonObject.toJSONString());
              }              
              return makeLicensingCall("activateFromKey", trialToken);

          } catch(Exception e) {
            // Every failure, including the activation call itself, ends as an ActivationException
            // with fault code 3. Its message is the exception's toString, except for fault code
            // 18.
            String overriddenMessage = e.toString();
            if (e instanceof ActivationException) {
                ActivationException ae = (ActivationException) e;
                log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
                
                // fault code 18: email address already used
                if (18 == ae.getFaultCode()) {
                    // The message names the email and ends with the literal text "status":-4.
                    overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. " + "\"status\":-4";
                }
            }
              JRebelClientAdapter.getInstance().debug(e.toString());
              throw new ActivationException(3, null, overriddenMessage);
          }
      }
      }, jsonRequest));
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    // A null URL yields status -1 and skips the request entirely.
    if (url == null) return makeJsonResponse(-1, "Empty URL");

    log.trace("getApiJsonResponse url=" + url);

    HttpParams httpParams = new BasicHttpParams();
    // Only the connection timeout of 10000 ms is set here; no read timeout is configured.
    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    HttpClient httpclient = new DefaultHttpClient(httpParams);
    HttpGet ping = new HttpGet(url);
    HttpResponse response = httpclient.execute(ping);
    int statusCode = response.getStatusLine().getStatusCode();
    JRebelClientAdapter.getInstance().debug(url + " - status:" + statusCode);

    // A non-200 reply becomes synthetic JSON, so 404 gives status 404 with the reason phrase as
    // content, and callers treat that nonzero status as failure.
    if (statusCode != 200) return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());

    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

    try {
    StringBuilder result = new StringBuilder();
    String line = "";
    // Lines are joined without separators, which still parses because newlines are only whitespace
    // in JSON.
    while ((line = rd.readLine()) != null) {
      result.append(line);
    }
    EntityUtils.consume(response.getEntity());

    log.trace("result " + result.toString());

    // The cast requires a top-level JSON object; an array would raise ClassCastException.
    return (JSONObject) new JSONParser().parse(result.toString());
    } finally {
      IOUtils.closeQuietly(rd);
    }
  }

  /**
   * statusCode is autoboxed to Long, matching the Long that JSONParser produces for integers, so
   * callers' (Long) casts work on real and synthetic responses alike.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();

    result.put("status", statusCode);
    result.put("content", content);

    return result;
  }

  private Either<String, SDKLicenseInfo> processOnlineTrial(Either<String, SDKLicenseInfo> result) {
    return processTrial(result, false);
  }

  private Either<String, SDKLicenseInfo> processOfflineTrial(Either<String, SDKLicenseInfo> result) {
    return processTrial(result, true);
  }

  /**
   * A message is sent only for a non-null, Right, valid result with license type 129; the result
   * is always returned unchanged.
   */
  private Either<String, SDKLicenseInfo> processTrial(Either<String,SDKLicenseInfo> result, boolean isOffline) {
    if (result != null && result.isRight() && result.getRight().isValid() && 129 == result.getRight().getLicenseType()) {
      sendConnectivityMessage(result.getRight(), isOffline);
    }
    return result;
  }

  private void sendConnectivityMessage(final SDKLicenseInfo info, final boolean isOffline) {
    log.info("Sending connectivity message");
    // A new Metrics is built for each message. It uses the remote filter plus a filter that
    // discards every message while usage reporting is disabled, and send errors are only logged.
    Metrics metrics = MetricsBuilder.getInstance(getPreferences(), getUserMetadata(), new JRebelMetadata(null, null))
        .addFilter(MetricsFilter.FILTER_REMOTE)
        .addFilter(new MetricsFilter() {
          @Override
          public boolean shouldDiscardMessage(ReportMessage message) {
            // The config value is read each time a message is checked, not when the filter is
            // built.
            return !config.usageReportingEnabled().getValueOrDefault();
          }
        })
        .addGlobalErrorCallback(new MessagingErrorCallback() {
          @Override
          public void callback(ReportMessage message, Exception exception) {
            log.error("Error sending connectivity message");
            log.error(exception);
          }
        })
        .build();

    metrics.sendConnectivityMessage(new SDKLicenceInfoProvider() {
      @Override
      public SDKLicenseInfo getLicenceInfo() {
        return info;
      }
    }, isOffline);
  }

  private Preferences getPreferences() {
    // Preferences are keyed on the user's home directory.
    return PreferencesFactory.getInstance(new File(JRebelCommon.getUserHomeDir().getAbsolutePath()));
  }

  private UserMetadata getUserMetadata() {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    // The user name comes from rebel.user and falls back to the JVM's user.name property.
    return new UserMetadata(
            System.getProperty("rebel.user", System.getProperty("user.name")),
            settings.getProperty("rebel.env.ide"),
            settings.getProperty("rebel.env.ide.product"),
            settings.getProperty("rebel.env.ide.version"),
            settings.getProperty("rebel.env.ide.plugin.version"));
  }
}
