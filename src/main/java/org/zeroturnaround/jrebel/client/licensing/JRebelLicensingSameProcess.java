/*
 * Runs licensing inside the current JVM. It loads a licensing implementation class from the given
 * JRebel jar through its own class loader, then forwards each call to that one instance. The
 * constructor builds the loader and the instance once, and every online/offline, activation and
 * validation call reuses them. Token and file activation and validation wrap the SDK call in an
 * ActivationAction and hand it to the inherited doActivationAction, which turns the outcome into
 * an Either. getLicensingStatus maps the current license, or either caught exception, to a
 * LicensingStatus with a message for the user.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelLicensingSameProcess extends JRebelLicensing {
  
  /**
   * Created in the constructor, so construction fails with a RuntimeException if the jar URL or
   * the implementation class cannot be produced.
   */
  private final Licensing licensing;
  private final File jrebelJar;
  
  public JRebelLicensingSameProcess(JRebelConfiguration config, File jrebelJar, ClassLoader parent, String ideId) {
    super(config, ideId);
    this.jrebelJar = jrebelJar;
    // jrebelJar must be assigned before this line because createLicensingCL reads the field, not a
    // parameter.
    this.licensing = loadLicensingImpl(createLicensingCL(parent));
  }

  private ClassLoader createLicensingCL(ClassLoader parent) {
    try {
      return new JRebelLicensingClassLoader(jrebelJar.toURI().toURL(), parent);
    } catch (MalformedURLException e) {
      // The error is reported through the client adapter and then rethrown unchecked, so the
      // object is never left without a licensing instance.
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }

  private Licensing loadLicensingImpl(ClassLoader classLoader) {
    try {
      Class<?> clazz = classLoader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
      // newInstance calls the public no-arg constructor reflectively; a missing class, a failed
      // cast or a throwing constructor all end in the broad catch below.
      return (Licensing) clazz.newInstance();
    } catch (Exception e) {
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }

  @Override
	public void goOffline() throws Licensing.ActivationException {
	  // The no-argument offline request means one day offline.
	  goOffline(1);
	}

	@Override
	public void goOffline(int days) throws Licensing.ActivationException {
	  licensing.goOffline(days);
	}

	@Override
	public void goOnline() throws Licensing.ActivationException {
	  licensing.goOnline();
	}

  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseToken(String licenseToken, String email) {
    // Carriage returns and line feeds are stripped so a token pasted over several lines becomes
    // one string, e.g. "AB\r\nCD" becomes "ABCD"; a null token throws NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return doActivationAction(new ActivationAction<String>() {
      public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
        // doActivationAction passes the cleaned token in as the license argument.
        return licensing.activateFromKey(license, null);
      }
    }, licenseToken);
  }
  
  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String email) throws Licensing.ActivationException {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> validateLicenseToken(String licenseToken) {
    // Same line-break stripping as activation, so validating and activating the same pasted text
    // see identical input.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return doActivationAction(new ActivationAction<String>() {
      public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
        return licensing.validateFromKey(license);
      }
    }, licenseToken);
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
        return licensing.activateFromFile(license);
      }
    }, licenseFile);
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> validateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
        return licensing.validateFromFile(license);
      }
    }, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    try {
      Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();
      // A license returned without an exception can still be invalid; it is kept but paired with a
      // generic message.
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        return new LicensingStatus(license, "You do not have a valid license!");
      }
    } catch (Licensing.ExpiredLicenseException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    } catch (Licensing.ActivationException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), "You do not have a valid license!");
    }
  }

  @Override
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Boolean isTrialFootstepDetected() {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicensingStatus getActivationStatus() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Either<String, Licensing.SDKLicenseInfo> registerTrial(TrialRegistrationFormData data) {
    throw new UnsupportedOperationException();
  }
}
