/*
 * Reads and writes the serialized collection of plugin metadata, and renders it as HTML table
 * rows. loadAllInfos looks first for a cache entry inside the agent jar and then for a cache file
 * in the jar's directory, returning null when neither yields a collection. One storeAllInfos
 * overload writes the collection to a file with Java serialization, producing what loadAllInfos
 * reads back. The other overload adds three hand-built framework entries, sorts the collection and
 * prints rows to standard output.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.IOUtil;

public class PluginCache {

  public static final String PLUGININFO_FILE = "jrebel.plugininfo";
  /**
   * Location of the cache inside the jar, namely plugins/jrebel.plugininfo.
   */
  private static final String EMBEDDED_PLUGININFO_PATH = "plugins/" + PLUGININFO_FILE;

  public static Collection<PluginInfo> loadAllInfos(File jrebelJar) {
    {
      ZipFile zipFile = null;
      try {
        zipFile = new ZipFile(jrebelJar);
        ZipEntry entry = zipFile.getEntry(EMBEDDED_PLUGININFO_PATH);
        if (entry != null) {
          InputStream in = zipFile.getInputStream(entry);
          // A readable embedded cache wins; if the entry is missing, unreadable or holds null,
          // control falls through to the file beside the jar.
          Collection<PluginInfo> cache = readCachedObjectFromStream(in);
          if (cache != null) {
            return cache;
          }
        }
      } catch (Exception ex) {
        // The error is only logged, so the lookup beside the jar still runs.
        JRebelClientAdapter.getInstance().error(ex);
      } finally {
        try {
          zipFile.close();
        } catch (Exception ex2) {
        }
      }
    }

    {
      FileInputStream in = null;
      try {
        // Looks in the jar's own directory, the same place Main writes the file by default.
        File plugininfoFile = new File(jrebelJar.getParent(), PLUGININFO_FILE);
        if (!plugininfoFile.exists()) {
          return null;
        }

        in = new FileInputStream(plugininfoFile);
        Collection<PluginInfo> cache = readCachedObjectFromStream(in);
        if (cache == null) {
          return null;
        }
        return cache;
      } catch (Exception ex) {
        JRebelClientAdapter.getInstance().error(ex);
      } finally {
        IOUtil.silentClosing(in);
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Collection<PluginInfo> readCachedObjectFromStream(InputStream inStream)
      throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(inStream));
    // The cast checks only that the object is a Collection; the element types are not verified
    // here.
    return (Collection<PluginInfo>) in.readObject();
  }

  public static void storeAllInfos(Collection<PluginInfo> infos) {
    // Mutates the caller's collection: the three extra entries are added to it, and the cast below
    // requires it to be a List.
    infos.add(freemarker());
    infos.add(mentawai());
    infos.add(vaadin());
    // Sorts by name ignoring case, with null names first; for example beta, null, Alpha becomes
    // null, Alpha, beta.
    Collections.sort((List<PluginInfo>) infos, new Comparator<PluginInfo>() {
      public int compare(PluginInfo o1, PluginInfo o2) {
        return o1.getName() == null ? (o2.getName() == null ? 0 : -1) : o2.getName() == null ? 1 : o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    for (PluginInfo pluginInfo : infos) {

      // Rows are skipped for entries without a name or description, for core plugins, and for
      // entries whose category id is server.
      if (pluginInfo.getName() == null ||
          pluginInfo.getDescription() == null ||
          pluginInfo.isCorePlugin() ||
          "server".equals(pluginInfo.getCategory().getId())) {
        continue;
      }

      printPluginInfo(pluginInfo);
    }
  }

  private static PluginInfo freemarker() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Freemarker");
    // The id column shows this HTML marker instead of a real plugin id.
    pluginInfo.setId("<i>(integrated)</i>");
    pluginInfo.setDescription("<li>Reloads BeanWrapper. Remedies the flaws of FreeMarker’s own JRebel integration.</li>");
    pluginInfo.setTestedVersions("2.3.16");
    pluginInfo.setSupportedVersions("2.3.7+");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;


  }

  private static PluginInfo mentawai() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Mentawai");
    pluginInfo.setId("<i>(native)</i>");
    pluginInfo.setDescription("<li>Mentawai supports integration with JRebel <a href=\"http://www.mentaframework.org/api/org/mentawai/core/ApplicationManager.html#setReloadable(boolean)\">natively</a>.</li>");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;
  }

  private static PluginInfo vaadin() {
    PluginInfoImpl pluginInfo = new PluginInfoImpl();
    pluginInfo.setName("Vaadin");
    pluginInfo.setId("<i>(native)</i>");
    pluginInfo.setDescription("<li>JRebel works out of the box with Vaadin framework. Read more <a href=\"http://vendor.example/blog/jrebel-4-6-released-jrebel-for-vaadin-announced/\">here</a>.</li>");
    pluginInfo.setTestedVersions("6.7, 7");
    pluginInfo.setSupportedVersions("6.7.x, 7.x");
    pluginInfo.setCategory(PluginCategory.FRAMEWORK);
    return pluginInfo;
  }

  /**
   * Emits one table row of five cells: the name, the id, the description as raw HTML list items,
   * the tested versions and the supported versions.
   */
  private static void printPluginInfo(PluginInfo pluginInfo) {
    System.out.println("<tr>");
    System.out.println("  <td><label class=\"fw\">" + stripPluginFromName(pluginInfo.getName()) + "</label></td>");
    System.out.println("  <td><div>" + pluginInfo.getId() + "</div></td>");
    System.out.println("  <td id=\"feature_cell\">");
    System.out.println("    <ul>");
    System.out.println("      " + pluginInfo.getDescription());
    System.out.println("    </ul>");
    System.out.println("  </td>");
    System.out.println("  <td>" + trim(pluginInfo.getTestedVersions()) + "</td>");
    System.out.println("  <td>" + trim(pluginInfo.getSupportedVersions()) + "</td>");
    System.out.println("</tr>");
  }

  private static String trim(String value) {
    // Null becomes an empty cell rather than the text null.
    return value != null ? value.trim() : "";
  }

  private static String stripPluginFromName(String name) {
    // Drops a trailing seven-character suffix, so Foo plugin prints as Foo; other names are left
    // unchanged.
    if (name.endsWith(" plugin") || name.endsWith(" Plugin")) {
      return name.substring(0, name.length() - 7);
    }
    return name;
  }

  public static void storeAllInfos(Collection<PluginInfo> infos, File outputFile) {

    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      // Writes the whole collection as a single object, the form that readCachedObjectFromStream
      // expects.
      out.writeObject(infos);
    } catch (IOException ex) {
      // IO failures become unchecked, so Main's catch reports them and exits with code 2.
      throw new RuntimeException("Failed to write " + outputFile, ex);
    } finally {
      IOUtil.silentClosing(out);
    }

    JRebelClientAdapter.getInstance().info("Plugin info cache written to '" + outputFile + "'");

  }
}
