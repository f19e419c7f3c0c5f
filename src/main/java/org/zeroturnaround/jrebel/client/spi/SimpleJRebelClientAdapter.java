/*
 * Client adapter for command-line use: errors are printed to stderr, and info, debug and trace
 * messages are dropped. The trial methods return null and configuration saving does nothing.
 * initIfMissing installs this adapter as the shared one only when none is set yet, so an adapter
 * set earlier stays in place.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Adapter for command line programs: errors go to stderr, other messages are dropped. Nothing is written to stdout,
 * which carries the programs' results.
 */
public class SimpleJRebelClientAdapter extends JRebelClientAdapter {

  public static synchronized void initIfMissing() {
    if (instance == null) {
      instance = new SimpleJRebelClientAdapter();
    }
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
  }

  @Override
  public Boolean hasTrialFootstep() {
    // Both trial methods return null, so they give no trial information.
    return null;
  }

  @Override
  public Calendar getTrialUntil() {
    return null;
  }

  @Override
  public void error(Throwable e) {
    e.printStackTrace(System.err);
  }

  @Override
  public void error(String message) {
    System.err.println(message);
  }

  @Override
  public void info(String message) {
  }

  @Override
  public void debug(String message) {
  }

  @Override
  public void trace(String message) {
  }

  @Override
  public void trace(String message, Throwable t) {
  }

  @Override
  public Exception newException(String message) {
    return new Exception(message);
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    // A new settings object is made on each call, so changes to one do not carry over to the next
    // call.
    return new JRebelClientSettings();
  }
}
