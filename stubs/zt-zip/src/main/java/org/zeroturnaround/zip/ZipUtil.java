/*
 * Stand-in for zt-zip's ZipUtil: only the members the project calls. I/O failures are rethrown unchecked.
 */
package org.zeroturnaround.zip;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {

  /** @return the bytes of the named entry, or null if the archive has no such entry */
  public static byte[] unpackEntry(File zip, String name) {
    try (ZipFile zf = new ZipFile(zip)) {
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      try (InputStream in = zf.getInputStream(entry)) {
        return in.readAllBytes();
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to unpack " + name + " from " + zip, e);
    }
  }

  public static void iterate(File zip, ZipEntryCallback action) {
    try (ZipFile zf = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        try (InputStream in = zf.getInputStream(entry)) {
          action.process(in, entry);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to iterate " + zip, e);
    }
  }

  /** Iterates the archive read from the given stream, which is left open. */
  public static void iterate(InputStream is, ZipEntryCallback action) {
    try {
      ZipInputStream in = new ZipInputStream(new FilterInputStream(is) {
        @Override
        public void close() {
          // the caller owns the stream
        }
      });
      InputStream entryStream = new FilterInputStream(in) {
        @Override
        public void close() {
          // closing an entry does not end the iteration
        }
      };
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        action.process(entryStream, entry);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to iterate the archive stream", e);
    }
  }
}
