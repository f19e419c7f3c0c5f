package org.zeroturnaround.common.server;

import org.zeroturnaround.common.Maybe;

/**
 * Finds the Java home a server is configured to run with.
 */
public interface JavaHomeResolver {

  Maybe<String> getJavaHome();
}
