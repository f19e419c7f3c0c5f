package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Arguments to add and to remove. A store applies all removals first, then the additions, each addition replacing the
 * tokens it matches.
 */
public class ArgChanges {

  private final List<Arg> additions = new ArrayList<Arg>();
  private final List<Arg> removals = new ArrayList<Arg>();

  public ArgChanges add(Arg arg) {
    additions.add(arg);
    return this;
  }

  public ArgChanges remove(Arg arg) {
    removals.add(arg);
    return this;
  }

  /** Appends the additions and removals of the other changes to these. */
  public ArgChanges merge(ArgChanges other) {
    additions.addAll(other.additions);
    removals.addAll(other.removals);
    return this;
  }

  public boolean hasAdditions() {
    return !additions.isEmpty();
  }

  public List<Arg> getAdditions() {
    return Collections.unmodifiableList(additions);
  }

  public List<Arg> getRemovals() {
    return Collections.unmodifiableList(removals);
  }
}
