/*
 * Drains a stream line by line on its own daemon thread so reading never blocks the caller, and
 * collects the text into a buffer that another thread can snapshot at any time. Call
 * startProcessing once; reading ends at end of stream, on interrupt or on the first read error.
 */
package com.talnolio.serversetup.cli.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Consumes an InputStream until EOF in a new java.lang.Thread.
 */
public final class InputStreamConsumer implements Runnable {
  private final BufferedReader inStream;
  private final StringBuilder buffer = new StringBuilder(256);
  private final Thread theThread;

  public InputStreamConsumer(InputStream stream) {
    inStream = new BufferedReader(new InputStreamReader(stream));
    theThread = new Thread(this, "InputConsumerThread");
    theThread.setDaemon(true);
  }

  public void startProcessing() {
    theThread.start();
  }

  public String getOutputAsString() {
    synchronized (buffer) {
      return buffer.toString();
    }
  }

  public void run() {
    for (;;) {
      // The interrupt flag is only checked between lines, so a thread blocked inside readLine
      // keeps waiting until a line or end of stream arrives.
      if (Thread.currentThread().isInterrupted()) {
        break;
      }

      try {
        String line = inStream.readLine();
        if (line == null) {
          break;
        }
        synchronized (buffer) {
          // Each line is rejoined with '\n', so CRLF input comes back with plain newlines; the
          // lock pairs with getOutputAsString so a snapshot never sees a half-appended line.
          buffer.append(line).append('\n');
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        break;
      }
    }
  }
}
