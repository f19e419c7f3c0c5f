package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.Pair;
import org.zeroturnaround.common.options.Option;

/**
 * A JVM argument that can be added to or removed from an argument store.
 */
public abstract class Arg {

  public static ArgOpaque simple(String token) {
    return new ArgOpaque(token);
  }

  public static ArgTriple<String> triple(String key, String separator, String value) {
    return new ArgTriple<String>(key, separator, value, false);
  }

  public static ArgTriple<String> tripleWithPath(String key, String separator, File path) {
    return new ArgTriple<String>(key, separator, path != null ? path.getAbsolutePath() : null, true);
  }

  /** The paths are joined with the path separator. */
  public static ArgTriple<String[]> tripleWithPaths(String key, String separator, File... paths) {
    String[] values = new String[paths.length];
    for (int i = 0; i < paths.length; i++) {
      values[i] = paths[i].getAbsolutePath();
    }
    return new ArgTriple<String[]>(key, separator, values, true);
  }

  /** A native agent library, with no agent options. */
  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String key, String separator, File lib) {
    return new ArgTriple<Pair<String, String[]>>(key, separator, new Pair<String, String[]>(lib.getAbsolutePath(), new String[0]), true);
  }

  public static ArgTriple<String> property(String name, String value) {
    return triple("-D" + name, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String name, File path) {
    return tripleWithPath("-D" + name, "=", path);
  }

  public static ArgTriple<String> option(Option<?> option) {
    return property(option.getKey(), String.valueOf(option.getValueOrDefault()));
  }

  public static ArgTriple<String> optionWithPath(Option<File> option) {
    return propertyWithPath(option.getKey(), option.getValueOrDefault());
  }

  /** @return whether the given argument token is an instance of this argument */
  public abstract boolean matches(String token);

  /** @return this argument as a token */
  public abstract String format(ArgFormatter formatter);
}
