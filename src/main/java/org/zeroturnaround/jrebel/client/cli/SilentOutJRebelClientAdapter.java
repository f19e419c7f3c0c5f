package org.zeroturnaround.jrebel.client.cli;

import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;

/**
 * Adapter of the client programs whose result is printed on stdout: it never writes there.
 */
public class SilentOutJRebelClientAdapter extends SimpleJRebelClientAdapter {

  public static synchronized void init() {
    instance = new SilentOutJRebelClientAdapter();
  }
}
