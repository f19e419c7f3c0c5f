/*
 * Holds a span of time as milliseconds, built from seconds or days.
 */
package org.zeroturnaround.jrebel.client.stats;

/**
 * A length of time.
 */
public class TimeAmount {

  private final long milliseconds;

  private TimeAmount(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public static TimeAmount seconds(int seconds) {
    return new TimeAmount(seconds * 1000L);
  }

  public static TimeAmount days(int days) {
    // 24L makes the product long from the start, so 30 days gives 2,592,000,000 ms instead of
    // overflowing int.
    return new TimeAmount(days * 24L * 60 * 60 * 1000);
  }

  public long toMilliseconds() {
    return milliseconds;
  }

  public int toSeconds() {
    // Amounts built here divide back exactly, but past about 24,855 days the seconds no longer fit
    // the int cast.
    return (int) (milliseconds / 1000);
  }
}
