package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * An argument store that keeps changes where it read its arguments from.
 */
public interface IPersistentArgStore extends IArgStore {

  void apply(ArgChanges changes);
}
