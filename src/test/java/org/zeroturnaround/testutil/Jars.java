/*
 * Writes jar files whose only entry is a manifest; agentJar adds fixed title and version
 * attributes to the caller's pairs and passes them all to manifestJar.
 */
package org.zeroturnaround.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes jars that hold only a manifest.
 */
public class Jars {

  /**
   * The attributes are name/value pairs in turn. An odd count fails with
   * ArrayIndexOutOfBoundsException when the last value is read.
   */
  public static File manifestJar(File file, String... attributes) throws IOException {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (int i = 0; i < attributes.length; i += 2) {
      main.putValue(attributes[i], attributes[i + 1]);
    }
    // The file needs a parent directory: a bare relative name has a null parent, and this call
    // then fails.
    file.getParentFile().mkdirs();
    // The stream is closed at once, so the jar holds the manifest and nothing else.
    new JarOutputStream(new FileOutputStream(file), manifest).close();
    return file;
  }

  /** A jrebel.jar manifest of the given version, with more attributes if given. */
  public static File agentJar(File file, String version, String... more) throws IOException {
    // Implementation-Version is the version plus "-test", so "7.0" gives "7.0-test".
    String[] attributes = { "Specification-Title", "jrebel", "Specification-Version", version,
        "Implementation-Title", "jrebel-test", "Implementation-Version", version + "-test" };
    String[] all = new String[attributes.length + more.length];
    System.arraycopy(attributes, 0, all, 0, attributes.length);
    // The extra pairs go after the fixed ones. A repeated name in them replaces the fixed value,
    // because the later putValue wins.
    System.arraycopy(more, 0, all, attributes.length, more.length);
    return manifestJar(file, all);
  }
}
