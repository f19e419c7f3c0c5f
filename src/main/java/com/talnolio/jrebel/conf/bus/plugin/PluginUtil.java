/*
 * Inspects an agent jar and the plugin jars nested under its plugins/ directory to build
 * PluginInfo records. readAllInfos streams every zip entry and loads each nested jar through
 * readInfo. readInfo reads the manifest, loads and instantiates the declared plugin class, and
 * copies its getters. After that, postProcess applies the flags and categories listed in
 * plugins/plugin.properties. Failures in a single jar are swallowed, so a broken plugin only
 * disappears from the result.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.client.util.IOUtil;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class PluginUtil {

  /**
   * Manifest main attribute naming the class that implements Plugin.
   */
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  public static Properties readPluginProperties(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }

    Properties result;
    // An absent entry yields empty properties; an unreadable one yields null, because
    // loadProperties swallows errors.
    byte[] pluginPropertiesBytes = ZipUtil.unpackEntry(rebelJar, "plugins/plugin.properties");
    if (pluginPropertiesBytes == null) {
      result = new Properties();
    } else {
      InputStream inStream = null;
      try {
        inStream = new ByteArrayInputStream(pluginPropertiesBytes);
        result = loadProperties(inStream);
      } finally {
        IOUtil.silentClosing(inStream);
      }
    }

    return result;
  }

  public static Collection<PluginInfo> readAllInfos(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }

    final Collection<PluginInfo> result = new ArrayList<>();
    // A one-element holder, because the anonymous callback can only capture effectively final
    // locals yet must hand the properties back.
    final Properties[] props = new Properties[1];

    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {

        String name = entry.getName();
        if (!name.startsWith("plugins/")) {
          return;
        }


        // The properties entry may come before or after the jars in the archive, so it is only
        // stored here and applied after iteration.
        if ("plugins/plugin.properties".equals(name)) {
          props[0] = loadProperties(in);
        } else if (name.endsWith(".jar")) {
          String jarName = name.substring("plugins/".length());
          try {
            PluginInfo info = PluginUtil.readInfo(in, jarName);
            if (info != null) {
              result.add(info);
            }
          } catch (Throwable t) {
            // noop
          }
        }
      }
    });

    // Runs once all jars have been read; with no properties entry, every record keeps its
    // defaults.
    postProcess(result, props[0]);

    return result;
  }

  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null || !file.isFile() || !file.canRead()) {
      return false;
    }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // Only the absence of an exception matters here; a jar that readInfo skips for its class
      // version, returning null, still counts as a plugin.
      readInfo(in, file.getName());
    } catch (IllegalArgumentException e) {
      return false;
    } catch (Throwable t) {
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
    return true;
  }

  public static PluginInfo readInfo(InputStream in, String jarName) {
    ZipClassLoader cl = new ZipClassLoader(in, Plugin.class.getClassLoader());

    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) {
      throw new IllegalArgumentException("Could not find manifest");
    }

    String pluginClassName = getPluginClassNameFromManifest(manifest);

    Class<Plugin> klass;
    try {
      klass = cl.findClass(pluginClassName);
    } catch (UnsupportedClassVersionError e) {
      // Class files with major version 51 target Java 7; such plugins are left out by returning
      // null rather than failing.
      if (e.getMessage().contains("Unsupported major.minor version 51.0")) {
        // Skip plugin which is compiled for Java 7
        return null;
      }
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }

    // plugin class type check
    if (!Plugin.class.isAssignableFrom(klass)) {
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    }

    Plugin plugin;
    try {
      // Requires an accessible no-argument constructor; any failure, including one thrown by the
      // constructor, becomes IllegalArgumentException.
      plugin = klass.newInstance();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
    }

    PluginInfoImpl info = new PluginInfoImpl();
    info.setJarName(jarName);
    info.setClassName(pluginClassName);
    readInfo(plugin, info);

    return info;
  }

  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);
    Attributes attrs = mf.getMainAttributes();
    if (attrs == null) {
      throw new IllegalArgumentException("Main attributes not found in manifest");
    }

    String implementationTitle = attrs.getValue("Implementation-Title");
    // Rejects the agent jar itself, recognised by its Implementation-Title.
    if ("JRebel".equals(implementationTitle)) {
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    }

    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null) {
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    }
    return pluginClassName;
  }

  private static Manifest readManifest(InputStream in) {
    try {
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try {
        // The manifest stream is closed here whether parsing succeeded or not, so callers must not
        // reuse it.
        in.close();
      } catch (IOException ioe) {
        /* ignore */
      }
    }
  }

  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    // NB: getId() is required
    try {
      // The id is mandatory because postProcess looks up properties by it; a null id or a class
      // lacking the method rejects the plugin.
      String id = plugin.getId();
      if (id == null) {
        throw new IllegalArgumentException("Plugin have no ID");
      }
      info.setId(id);
    } catch (AbstractMethodError e) {
      // AbstractMethodError arises when a plugin class was built against an older Plugin interface
      // without this method.
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    // Warning: getters below are optional

    try {
      // Optional getters that the plugin class does not implement are skipped, leaving the field
      // null.
      info.setName(plugin.getName());
    } catch (AbstractMethodError e) {
      // noop
    }

    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError e) {
      // noop
    }

    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError e) {
      // noop
    }

    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError e) {
      // noop
    }

    try {
      info.setSupportedVersions(plugin.getSupportedVersions());
    } catch (AbstractMethodError e) {
      // noop
    }

    try {
      info.setTestedVersions(plugin.getTestedVersions());
    } catch (AbstractMethodError e) {
      // noop
    }
  }

  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    if (props == null) {
      return;
    }
    try {
      Iterator<PluginInfo> it = infos.iterator();
      while (it.hasNext()) {
        // The cast assumes records built by readInfo; any exception ends the loop silently and
        // leaves later records unprocessed.
        PluginInfoImpl info = (PluginInfoImpl) it.next();
        String value = props.getProperty(info.getId());
        if (value == null) {
          // Plugin not listed in the properties file; keep its defaults.
          continue;
        }

        // Values are space-separated tokens; for the value false core X, the record becomes
        // disabled by default and core, and X is then looked up as a category.
        String[] tokens = value.split(" ");
        Set<String> values = new HashSet<String>(Arrays.asList(tokens));
        // Extract known parameters from "values" to mark the rest as category
        values.remove("lr-disable");
        values.remove("lr-disabled");
        if (values.remove("true")) {
          info.setEnabledByDefault(true);
        }
        // Checked after true, so a value holding both tokens ends up disabled.
        if (values.remove("false")) {
          info.setEnabledByDefault(false);
        }
        // An lr-only token removes the record from the result through the iterator; the two
        // lr-disable tokens are simply discarded.
        if (values.remove("core")) {
          info.setCorePlugin(true);
        }
        // Check for lr-only flag.
        if (values.remove("lr-only")) {
          // Remove this plugin from the resulting collection of plugins
          it.remove();
        }
        // Parse category
        if (values.size() > 0) {
          // When several unrecognised tokens remain, HashSet order decides which one is taken as
          // the category.
          String s = values.iterator().next();
          Item category = parseCategory(s);
          if (category != null) {
            info.setCategory(category);
          } else {
            System.out.println("WARNING: got unknown category for " + info.getJarName() + " plugin. Category=" + s);
          }
        }
      }
    } catch (Throwable t) {
      // noop
    }
  }

  private static Item parseCategory(String str) {
    Item[] categories = PluginCategory.ALL;
    for (int i = 0; i < categories.length; i++) {
      Item item = categories[i];
      // Matching is exact and case-sensitive against each category id; null means unknown.
      if (item.getId().equals(str)) {
        return item;
      }
    }
    return null;
  }

  private static Properties loadProperties(InputStream is) {
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;
    } catch (Throwable t) {
      // noop
    }
    // Null on any failure, so a partly read file is never returned.
    return result;
  }

}
