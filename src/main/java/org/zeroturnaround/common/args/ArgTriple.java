/*
 * Represents a key-separator-value JVM argument whose value may be a string, an array of paths, or
 * an agent library paired with options. matches recognises existing tokens by their prefix plus an
 * optional regex on the unquoted value. format renders the value, passing paths and plain values
 * through the given formatter.
 */
package org.zeroturnaround.common.args;

import java.io.File;
import java.util.regex.Pattern;

import org.zeroturnaround.common.Pair;

/**
 * An argument made of a key, a separator and a value, such as {@code -Dname=value} or {@code -javaagent:path}. It
 * matches tokens with the same key and separator whose value matches {@link #withValuesMatching(String)}, or any value
 * if no pattern is given.
 */
public class ArgTriple<T> extends Arg {

  private final String key;
  private final String separator;
  private final T value;
  private final boolean path;
  /**
   * Set after construction by withValuesMatching; null means any value matches.
   */
  private Pattern valuePattern;

  ArgTriple(String key, String separator, T value, boolean path) {
    this.key = key;
    this.separator = separator;
    this.value = value;
    this.path = path;
  }

  public ArgTriple<T> withValuesMatching(String regex) {
    this.valuePattern = Pattern.compile(regex);
    return this;
  }

  @Override
  public boolean matches(String token) {
    String prefix = key + separator;
    if (!token.startsWith(prefix)) {
      return false;
    }
    String tokenValue = token.substring(prefix.length());
    // One pair of surrounding double quotes is removed before the pattern test, so -Dx="a b" is
    // tested as a b.
    if (tokenValue.length() >= 2 && tokenValue.startsWith("\"") && tokenValue.endsWith("\"")) {
      tokenValue = tokenValue.substring(1, tokenValue.length() - 1);
    }
    // The regex must match the whole value, not just part of it.
    return valuePattern == null || valuePattern.matcher(tokenValue).matches();
  }

  @Override
  public String format(ArgFormatter formatter) {
    return key + separator + formatValue(formatter);
  }

  private String formatValue(ArgFormatter formatter) {
    // A null value formats as the bare key and separator, for example "-Dname=".
    if (value == null) {
      return "";
    }
    if (value instanceof String[]) {
      StringBuilder result = new StringBuilder();
      for (String p : (String[]) value) {
        if (result.length() > 0) {
          // Paths are joined with the platform path separator, ':' on Unix and ';' on Windows.
          result.append(File.pathSeparator);
        }
        result.append(formatter.formatPath(p));
      }
      return result.toString();
    }
    if (value instanceof Pair) {
      Pair<?, ?> lib = (Pair<?, ?>) value;
      String[] options = (String[]) lib.getSecond();
      // Agent options follow the library path after '=', comma-separated; an empty options array
      // leaves just the path.
      return formatter.formatPath((String) lib.getFirst()) + (options.length > 0 ? "=" + String.join(",", options) : "");
    }
    return path ? formatter.formatPath((String) value) : formatter.formatValue((String) value);
  }
}
