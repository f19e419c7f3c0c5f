package org.zeroturnaround.jrebel.client.licensing;

/**
 * Gives the licensing in use, or null if there is none yet.
 */
public interface LicensingGetter {

  JRebelLicensing getLicensing2();
}
