/*
 * Supplies the process-wide Licensing implementation. The static initializer loads a named
 * implementation class by reflection. If that class is absent, it installs an inert stub instead.
 * getInstance() returns that single shared object. getInstance(File) builds a fresh implementation
 * from a given jar in a new class loader on every call.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class LicensingFactory {

  /**
   * Assigned exactly once in the static block, and never null once class initialization succeeds.
   */
  private static final Licensing INSTANCE;

  static {
    Licensing inst = null;
    try {
      // Class.forName here resolves through the loader that defined LicensingFactory itself.
      Class<?> c = Class.forName("com.talnolio.javarebel.SDKLicensingImpl");
      inst = (Licensing) c.newInstance();
    } catch (ClassNotFoundException ignore) {
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    if (inst == null) {
      // In the stub every query returns null or false and every action does nothing, so callers of
      // getInstance() must cope with a null SDKLicenseInfo.
      inst = new Licensing() {
        public boolean isEnterprise() {
          return false;
        }

        public SDKLicenseInfo getLicenseInfo() {
          return null;
        }

        public SDKLicenseInfo getCurrentLicense() throws ExpiredLicenseException {
          return null;
        }

        public SDKLicenseInfo activateFromKey(String key) throws ActivationException {
          return null;
        }

        public SDKLicenseInfo activateFromKey(String key, String userKey) throws ActivationException {
          return null;
        }

        public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
          return null;
        }

        public void goOnline() throws ActivationException {
        }

        public void goOffline(int days) throws ActivationException {
        }

        public SDKLicenseInfo reserveSeat() throws ActivationException {
          return null;
        }

        public void getPendingStatus() throws ActivationException {
        }

        public void wasEvalHere() throws ActivationException {
        }

        public void getTrialEnd() throws ActivationException {
        }

        public SDKLicenseInfo validateFromKey(String key) throws ActivationException, ExpiredLicenseException {
          return null;
        }

        public SDKLicenseInfo validateFromFile(File key) throws ActivationException, ExpiredLicenseException {
          return null;
        }
      };
    }
    INSTANCE = inst;
  }

  public static Licensing getInstance() {
    return INSTANCE;
  }

  /**
   * Each call creates a new URLClassLoader whose parent is the system class loader, so the result
   * is a distinct class and instance from INSTANCE. Any failure (bad path, missing class or failed
   * cast) surfaces as a RuntimeException; there is no stub fallback here.
   */
  public static Licensing getInstance(File rebelJar) {
    try {
      URLClassLoader loader = new URLClassLoader(new URL[] {rebelJar.toURI().toURL()});
      Class<?> clazz = loader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
      return (Licensing)clazz.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
