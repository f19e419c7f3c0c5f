/*
 * Command-line entry point that reads plugin metadata from an agent jar. It either prints that
 * metadata as HTML table rows or serializes it to a cache file beside the jar, and reports the
 * outcome through exit codes 0, 1 or 2.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.File;
import java.util.Collection;

import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;

public class Main {

  private static final String OUT_FILE = "outFile";

  public static void main(String[] args) {
    if (args.length >= 2) {
      SimpleJRebelClientAdapter.initIfMissing();

      if ("-generate-plugininfo-cache".equals(args[0])) {
        handleGeneratePluginInfoCache(args[1]);
      }
    }
    // Reached only on bad arguments, because the handler always exits the JVM itself.
    System.out.println("Invalid arguments. Use -generate-plugininfo-cache /path/to/jrebel.jar");
    System.exit(1);
  }

  private static void handleGeneratePluginInfoCache(String jrebelJarPath) {
    try {
      File rebelJar = new File(jrebelJarPath);
      Collection<PluginInfo> infos = PluginUtil.readAllInfos(rebelJar);

      // Setting the outFile system property to System.out or sysout, in any letter case, selects
      // the HTML printout instead of the file.
      if (System.getProperty(OUT_FILE) != null
          && ("System.out".equalsIgnoreCase(System.getProperty(OUT_FILE))
          || "sysout".equalsIgnoreCase(System.getProperty(OUT_FILE)))) {
        PluginCache.storeAllInfos(infos);
      } else {
        // The cache file goes into the given jar's directory, where PluginCache.loadAllInfos looks
        // for it.
        File pluginInfoFile = new File(rebelJar.getParentFile(), PluginCache.PLUGININFO_FILE);
        PluginCache.storeAllInfos(infos, pluginInfoFile);
      }
      System.exit(0);
    } catch (Throwable t) {
      System.out.println("Error generating plug-in info cache");
      t.printStackTrace();
      System.exit(2);
    }
  }

}
