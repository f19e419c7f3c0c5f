/*
 * Extends the classpath scanner so that, as it walks rebel source directories and files, it
 * records the URI of each accepted beans.xml and the rebel sources that supplied one.
 * scanRebelSource compares the size of the URI set before and after the inherited scan to credit
 * new finds to the source being scanned. scanFile checks each file named beans.xml against the
 * source's path filter, using a name made relative to the root URL. scanForWebInfBeansXml checks
 * the WEB-INF location of a web mapping directly.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;

public abstract class JrDirScannerBase extends ClasspathScanner {

  /**
   * A set, so the same beans.xml reached twice is stored once; the growth check in scanRebelSource
   * relies on this.
   */
  protected Set<URI> beansXmlUris = new HashSet<URI>();
  /**
   * Insertion-ordered, so sources stay in the order their beans.xml files were first found.
   */
  protected LinkedHashSet<RebelSource> rebelSourcesWithBeansXml = new LinkedHashSet<RebelSource>();

  protected boolean hasRebelSources = false;

  public JrDirScannerBase(Logger log) {
    super(log);
  }

  @Override
  protected void scanRebelSource(RebelSource rebelSource, File dir) {
    // Size before the inherited scan; if it grows, at least one new URI came from this source,
    // while a URI already found through another source does not count.
    int noOfBeansXmlFiles = beansXmlUris.size();
    super.scanRebelSource(rebelSource, dir);
    if (beansXmlUris.size() > noOfBeansXmlFiles) {
      rebelSourcesWithBeansXml.add(rebelSource);
    }
  }

  protected void scanForWebInfBeansXml(RebelSource rebelSource) {
    log.trace("Found web mapping to: {}", rebelSource);
    File dir = rebelSource.getDir();
    File file = new File(dir, CDIConstants.BEANS_XML_LOCATION_IN_WAR);
    if (file.exists()) {
      // Registered only when the source's filter accepts WEB-INF/beans.xml, and the source is
      // added here directly rather than through the size check in scanRebelSource.
      if (rebelSource.acceptPath(CDIConstants.BEANS_XML_LOCATION_IN_WAR)) {
        beansXmlUris.add(file.toURI());
        rebelSourcesWithBeansXml.add(rebelSource);
        if (log.isTraceEnabled()) {
          log.trace("Found beans.xml: " + file.getAbsolutePath());
        }
      }
    }
  }

  @Override
  protected void scanFile(File file, String prefix, String rootUrl,
      RebelSource rebelSource) {
    if (file.getName().equals(CDIConstants.BEAN_DESCRIPTOR_FILENAME)) {
      String resourceName = getResourceName(file, rootUrl);

      // With no source, or no name relative to the root, there is no filter to apply, so the file
      // is accepted as it is.
      if (rebelSource == null || resourceName == null) {
        addBeansXmlUri(file);
      } else if (rebelSource.acceptPath(resourceName)) {
        addBeansXmlUri(file);
      }
    }

    // The inherited scan still runs for every file, beans.xml included.
    super.scanFile(file, prefix, rootUrl, rebelSource);
  }

  private void addBeansXmlUri(File file) {
    beansXmlUris.add(file.toURI());
    log.trace("Found beans.xml: {}", file.getAbsolutePath());
  }

  private String getResourceName(File file, String rootUrl) {
    String resourceName = null;
    try {
      if (rootUrl == null) {
        return null;
      }
      String fileUrl = file.toURI().toURL().toString();
      // Strips the root URL prefix, e.g. root file:/app/classes/ and file
      // file:/app/classes/META-INF/beans.xml give META-INF/beans.xml; this expects the file URL to
      // begin with rootUrl.
      resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
    } catch (MalformedURLException e) {
      log.warn("Failed to parse resourceName when scanning");
    }
    return resourceName;
  }
}
