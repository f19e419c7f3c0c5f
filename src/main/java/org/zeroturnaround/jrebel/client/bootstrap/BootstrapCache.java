package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.util.IOUtil;

/**
 * Paths of generated bootstrap jars by {@link BootstrapKey}, kept in {@code bootstrap.properties} in the bootstrap
 * cache folder so that they last across processes.
 */
public class BootstrapCache {

  private static final String CACHE_FILE = "bootstrap.properties";

  private final File file;
  private final Properties paths;

  public BootstrapCache(JRebel jrebel) {
    this.file = new File(jrebel.getBootstrapCacheDir(), CACHE_FILE);
    this.paths = IOUtil.loadProperties(file);
  }

  public boolean containsKey(BootstrapKey key) {
    return paths.containsKey(key.toString());
  }

  public String get(BootstrapKey key) {
    return paths.getProperty(key.toString());
  }

  public void put(BootstrapKey key, String path) {
    paths.setProperty(key.toString(), path);
    IOUtil.storeProperties(paths, file, "JRebel bootstrap jars");
  }
}
