package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.common.Version;

/**
 * Reads the main attributes of a jar's manifest. A missing attribute or an unreadable jar gives null.
 */
public class JarUtil {

  public static String getJarSpecificationTitle(File jar) {
    return getAttribute(jar, Attributes.Name.SPECIFICATION_TITLE.toString());
  }

  /** @return the JRebel entry point implementer; {@code Griffin} for the Griffin agent */
  public static String getJRebelImplementation(File jar) {
    return getAttribute(jar, "JRebel-Implementation");
  }

  public static String getJarImplementationTitle(File jar) {
    return getAttribute(jar, Attributes.Name.IMPLEMENTATION_TITLE.toString());
  }

  public static String getJarImplementationVersionString(File jar) {
    return getAttribute(jar, Attributes.Name.IMPLEMENTATION_VERSION.toString());
  }

  public static String getJarSpecificationVersionString(File jar) {
    return getAttribute(jar, Attributes.Name.SPECIFICATION_VERSION.toString());
  }

  /** @return the specification version, 0.0.0 if it is missing or can't be parsed */
  public static Version getJarSpecificationVersion(File jar) {
    return Version.parse(getJarSpecificationVersionString(jar));
  }

  private static String getAttribute(File jar, String name) {
    try (JarFile jarFile = new JarFile(jar)) {
      Manifest manifest = jarFile.getManifest();
      return manifest != null ? manifest.getMainAttributes().getValue(name) : null;
    } catch (IOException e) {
      return null;
    }
  }
}
