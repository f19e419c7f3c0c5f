/*
 * Stand-in for zt-zip's ZipEntryCallback: called once for each entry of an archive.
 */
package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public interface ZipEntryCallback {

  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
