package org.zeroturnaround.jrebel.client.licensing;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the licensing implementation from a jrebel.jar. Parent first, so that the licensing API types are the ones the
 * client already has.
 */
public class JRebelLicensingClassLoader extends URLClassLoader {

  public JRebelLicensingClassLoader(URL jrebelJar, ClassLoader parent) {
    super(new URL[] { jrebelJar }, parent);
  }
}
