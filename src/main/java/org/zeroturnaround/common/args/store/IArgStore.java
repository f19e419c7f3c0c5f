package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.Arg;

/**
 * A set of JVM arguments.
 */
public interface IArgStore {

  boolean contains(Arg arg);
}
