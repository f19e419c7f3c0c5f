/*
 * Stand-in for the JRebel agent's licensing implementation. It holds no licence and refuses every activation,
 * validation and licence-server request; it touches no network and writes no files.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class SDKLicensingImpl implements Licensing {

  static final String NO_LICENSE = "UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND";

  public boolean isEnterprise() {
    return false;
  }

  public SDKLicenseInfo getLicenseInfo() {
    return new SDKLicenseInfoImpl.Builder().valid(false).errorMessage(NO_LICENSE).build();
  }

  public SDKLicenseInfo getCurrentLicense() {
    return getLicenseInfo();
  }

  public SDKLicenseInfo activateFromKey(String key) throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  public SDKLicenseInfo activateFromKey(String key, String userKey) throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  public SDKLicenseInfo validateFromKey(String key) throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  public SDKLicenseInfo validateFromFile(File licenseKeyFile) throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  public void goOnline() throws ActivationException {
    throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
  }

  public void goOffline(int days) throws ActivationException {
    throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
  }

  public SDKLicenseInfo reserveSeat() throws ActivationException {
    throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
  }

  public void getPendingStatus() throws ActivationException {
    throw new ActivationException(ActivationException.INVALID_LICENSE, null);
  }

  /** No trial was ever here. */
  public void wasEvalHere() {
  }

  public void getTrialEnd() throws ActivationException {
    throw new ActivationException(ActivationException.FILE_DOES_NOT_EXIST, null);
  }
}
