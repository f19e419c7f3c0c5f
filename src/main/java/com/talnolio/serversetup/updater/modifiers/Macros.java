package com.talnolio.serversetup.updater.modifiers;

/**
 * A named value that replaces {@code ${{name}}} in a script template.
 */
public class Macros {

  private final String name;
  private final String value;

  public Macros(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Macros && name.equals(((Macros) obj).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
