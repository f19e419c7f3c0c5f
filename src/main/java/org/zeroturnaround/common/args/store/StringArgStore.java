/*
 * Splits a command-line string into tokens and hands them to a StringListArgStore for matching and
 * changing. The changed tokens are joined back with single spaces, so the original spacing is not
 * kept.
 */
package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

/**
 * Arguments as one command line string, split on white space outside double quotes.
 */
public class StringArgStore extends CompositeArgStore<List<String>> implements ITransientArgStore<String> {

  public StringArgStore(String args) {
    this(args, ArgFormatter.ID, false);
  }

  /** @param prepend put the additions before the existing arguments */
  public StringArgStore(String args, ArgFormatter formatter, boolean prepend) {
    super(new StringListArgStore(tokenize(args), formatter, prepend));
  }

  @Override
  public String preview(ArgChanges changes) {
    return String.join(" ", original.preview(changes));
  }

  static List<String> tokenize(String args) {
    List<String> tokens = new ArrayList<String>();
    StringBuilder token = new StringBuilder();
    boolean quoted = false;
    // A null string acts as empty. Quote characters stay in the token and only toggle whether
    // white space splits it; for example, -Da="x y" -Xmx1g gives two tokens.
    for (char c : (args != null ? args : "").toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
      }
      if (Character.isWhitespace(c) && !quoted) {
        if (token.length() > 0) {
          tokens.add(token.toString());
          token.setLength(0);
        }
      } else {
        token.append(c);
      }
    }
    if (token.length() > 0) {
      tokens.add(token.toString());
    }
    return tokens;
  }
}
