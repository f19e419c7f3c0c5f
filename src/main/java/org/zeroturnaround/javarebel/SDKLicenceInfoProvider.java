package org.zeroturnaround.javarebel;

/**
 * Gives the licence information that a report is about.
 */
public interface SDKLicenceInfoProvider {

  Licensing.SDKLicenseInfo getLicenceInfo();
}
