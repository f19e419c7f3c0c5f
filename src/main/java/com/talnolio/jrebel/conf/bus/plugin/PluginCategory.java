/*
 * Defines three fixed plug-in category items: ALL lists them in server, framework, misc order, and
 * DEFAULT is the MISC instance itself.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Categories of JRebel plug-ins.
 */
public class PluginCategory {

  public static final Item SERVER = new Item("server", "Servers");
  public static final Item FRAMEWORK = new Item("framework", "Frameworks");
  public static final Item MISC = new Item("misc", "Miscellaneous");

  public static final Item DEFAULT = MISC;

  public static final Item[] ALL = { SERVER, FRAMEWORK, MISC };
}
