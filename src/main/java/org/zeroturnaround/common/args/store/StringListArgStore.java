/*
 * Keeps command-line arguments as a list of string tokens, and shows how that list would look
 * after a set of argument changes without altering it. Both contains and preview judge tokens
 * through Arg.matches rather than string equality. preview works on a copy: it strips the
 * removals, then puts the formatted additions at the front or the end according to prepend.
 */
package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

/**
 * Arguments as a list of tokens.
 */
public class StringListArgStore implements ITransientArgStore<List<String>> {

  private final List<String> args;
  private final ArgFormatter formatter;
  private final boolean prepend;

  public StringListArgStore(List<String> args, ArgFormatter formatter) {
    this(args, formatter, false);
  }

  /** @param prepend put the additions before the existing arguments */
  public StringListArgStore(List<String> args, ArgFormatter formatter, boolean prepend) {
    this.args = args;
    this.formatter = formatter;
    this.prepend = prepend;
  }

  @Override
  public boolean contains(Arg arg) {
    for (String token : args) {
      if (arg.matches(token)) {
        return true;
      }
    }
    return false;
  }

  /** @return a new list: all removals are applied first, then each addition replaces the tokens it matches */
  @Override
  public List<String> preview(ArgChanges changes) {
    // Working on a copy leaves args untouched, so preview can be called again with other changes.
    List<String> result = new ArrayList<String>(args);
    for (Arg removal : changes.getRemovals()) {
      removeMatching(result, removal);
    }
    List<String> added = new ArrayList<String>();
    for (Arg addition : changes.getAdditions()) {
      removeMatching(result, addition);
      // Tokens already added that this addition matches are dropped, so a later addition replaces
      // an earlier one it matches instead of both appearing.
      removeMatching(added, addition);
      added.add(addition.format(formatter));
    }
    // Index 0 puts the additions before the remaining tokens and result.size() appends them; their
    // own order is kept either way.
    result.addAll(prepend ? 0 : result.size(), added);
    return result;
  }

  private static void removeMatching(List<String> tokens, Arg arg) {
    for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
      if (arg.matches(it.next())) {
        it.remove();
      }
    }
  }
}
