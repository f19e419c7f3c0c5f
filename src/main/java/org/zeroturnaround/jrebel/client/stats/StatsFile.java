/*
 * Loads redeploy records from a text file into a time-sorted list, then answers counts, saved-time
 * totals and day spans from that list. The constructor calls refresh, which clears the list and
 * rereads the whole file, so queries reflect the file as of the last refresh. Each line holds a
 * millisecond timestamp, optionally followed by a duration in seconds. Range queries copy matching
 * entries into new lists while holding the object's lock.
 */
package org.zeroturnaround.jrebel.client.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class StatsFile {

  private LinkedList<Redeploy> redeploys = new LinkedList<Redeploy>();
  private File file;

  public StatsFile(File file) throws IOException {
    this.file = file;
    refresh();
  }

  public int getAvgRedeployTime() {
    return JRebelConfiguration.getDefault().avgRedeployTime().getValueOrDefault().intValue();
  }

  public synchronized void refresh() throws IOException {
    redeploys.clear();
    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(file));
      String line;
      // Read once per refresh, so every line without a duration in one pass gets the same
      // configured average.
      TimeAmount avgRedeployTime = TimeAmount.seconds(getAvgRedeployTime());
      while ((line = in.readLine()) != null) {
        try {
          // Lines mentioning heartbeat are skipped and never counted as redeploys.
          if (line.contains("heartbeat")) {
            continue;
          }
          // For example, "1400000000000 12" gives two tokens and a 12-second redeploy. Lines with
          // three or more tokens add nothing, and unparsable numbers fall into the catch below.
          String[] tokens = line.trim().split("\\s+");
          if (tokens.length == 2) {
            redeploys.add(new Redeploy(Long.parseLong(tokens[0]), TimeAmount.seconds(Integer.parseInt(tokens[1]))));
          } else if (tokens.length == 1) {
            // No duration on the line: use the average redeploy time
            redeploys.add(new Redeploy(Long.parseLong(tokens[0]), avgRedeployTime));
          }
        } catch (Exception e) {
          // ignore bogus lines
        }
      }
    } finally {
      // Sorting in finally keeps the list ordered even if reading stops on an I/O error.
      // getNumberOfDaysRecorded relies on this to treat the first entry as the oldest.
      Collections.sort(redeploys);
      if (in != null) in.close();
    }
  }

  public synchronized int getTotalNumberOfRedeploys() {
    return redeploys.size();
  }

  public synchronized TimeAmount getTotalSavedTime() {
    return TimeAmount.seconds(savedTimeSeconds(redeploys));
  }

  public int getRedeploysInLast(TimeAmount period) {
    long millis = period.toMilliseconds();
    long now = System.currentTimeMillis();
    // Counts redeploys stamped at or after now minus the period, including any with future
    // timestamps.
    return getRedeploysFrom(now - millis).size();
  }

  public TimeAmount getSavedTimeInLast(TimeAmount period) {
    long millis = period.toMilliseconds();
    long now = System.currentTimeMillis();
    return TimeAmount.seconds(savedTimeSeconds(getRedeploysFrom(now - millis)));    
  }

  public synchronized long getNumberOfDaysRecorded() {
    try {
    long first = redeploys.getFirst().getTime();
    long now = System.currentTimeMillis();
    // Gives whole days since the oldest redeploy, truncated, so 36 hours gives 1. An empty list
    // makes getFirst throw, which yields 0.
    return ((now - first)/TimeAmount.days(1).toMilliseconds());
    } catch(Exception e) {
    return 0;
    }
  }

  private int savedTimeSeconds(Collection<Redeploy> coll) {
    int savedTime = 0;
    for (Redeploy r : coll) {
      savedTime += r.getDuration().toSeconds();
    }
    return savedTime;
  }

  private synchronized Collection<Redeploy> getRedeploysPeriod(long min, long max) {
    LinkedList<Redeploy> result = new LinkedList<Redeploy>();
    for(Redeploy r : redeploys) {
      if( r.getTime() >= min && r.getTime() <= max) {
        result.add(r);
      }
    }
    return result;
  }

  public Collection<Redeploy> getRedeploysFrom(long time) {
    return getRedeploysPeriod(time, Long.MAX_VALUE);
  }

  public Collection<Redeploy> getRedeploysTo(long time) {
    return getRedeploysPeriod(Long.MIN_VALUE, time);
  }

  public synchronized Collection<Redeploy> getRedeploys() {
    return new LinkedList<Redeploy>(redeploys);
  }
}
