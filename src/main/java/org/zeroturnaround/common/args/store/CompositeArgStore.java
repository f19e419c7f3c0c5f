package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.Arg;

/**
 * A store backed by another store that holds its arguments.
 */
public abstract class CompositeArgStore<T> implements IArgStore {

  protected ITransientArgStore<T> original;

  public CompositeArgStore(ITransientArgStore<T> original) {
    this.original = original;
  }

  @Override
  public boolean contains(Arg arg) {
    return original.contains(arg);
  }
}
