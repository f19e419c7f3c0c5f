/*
 * Holds an id with a display name; equality and hash come from the id alone, while toString gives
 * the name.
 */
package com.talnolio.jrebel.conf.bus;

import java.io.Serializable;

/**
 * A named choice, identified by its id.
 */
public class Item implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;

  public Item(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    // Names are ignored, so new Item("misc", "A") equals new Item("misc", "B").
    return obj instanceof Item && id.equals(((Item) obj).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
