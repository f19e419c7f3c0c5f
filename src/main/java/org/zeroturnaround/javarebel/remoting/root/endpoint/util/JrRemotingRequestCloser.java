/*
 * Declares a single no-argument close hook, jrClose, for implementing classes.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

public interface JrRemotingRequestCloser {

	void jrClose();
	
}
