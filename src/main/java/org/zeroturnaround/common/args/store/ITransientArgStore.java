package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * An argument store that shows what it would hold after changes, without changing.
 */
public interface ITransientArgStore<T> extends IArgStore {

  T preview(ArgChanges changes);
}
