/*
 * Holds one recorded redeploy: when it happened, in epoch milliseconds, and how long it took.
 */
package org.zeroturnaround.jrebel.client.stats;

public class Redeploy implements Comparable<Redeploy> {

  private final long timeMilliseconds;
  private final TimeAmount duration;

  public Redeploy(long timeMilliseconds, TimeAmount duration) {
    this.timeMilliseconds = timeMilliseconds;
    this.duration = duration;
  }

  @Override
  public int compareTo(Redeploy other) {
    // Orders by timestamp only, so lists of redeploys sort chronologically.
    return Long.valueOf(timeMilliseconds).compareTo(other.timeMilliseconds);
  }

  public TimeAmount getDuration() {
    return duration;
  }

  public long getTime() {
    return timeMilliseconds;
  }
}
