package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.IOUtil;

/**
 * Paths of generated bootstrap jars by {@link BootstrapKey}, kept in {@code bootstrap.properties} in the bootstrap
 * cache folder so that they last across processes.
 */
public class BootstrapCache {

  private static final String CACHE_FILE = "bootstrap.properties";

  private final File file;
  private final Properties paths = new Properties();

  public BootstrapCache(JRebel jrebel) {
    this.file = new File(jrebel.getBootstrapCacheDir(), CACHE_FILE);
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        paths.load(in);
      }
      catch (IOException e) {
        JRebelClientAdapter.getInstance().error(e);
      }
      finally {
        IOUtil.silentClosing(in);
      }
    }
  }

  public boolean containsKey(BootstrapKey key) {
    return paths.containsKey(key.toString());
  }

  public String get(BootstrapKey key) {
    return paths.getProperty(key.toString());
  }

  public void put(BootstrapKey key, String path) {
    paths.setProperty(key.toString(), path);
    OutputStream out = null;
    try {
      file.getParentFile().mkdirs();
      out = new FileOutputStream(file);
      paths.store(out, "JRebel bootstrap jars");
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    finally {
      IOUtil.silentClosing(out);
    }
  }
}
