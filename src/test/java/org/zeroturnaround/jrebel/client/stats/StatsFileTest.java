/*
 * Checks StatsFile's totals, one-day window counts and record order against a small file that
 * mixes full, partial and unreadable lines.
 */
package org.zeroturnaround.jrebel.client.stats;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void totalsAndSavedTimeCountEachRedeploy() throws Exception {
    long now = System.currentTimeMillis();
    long tenDaysAgo = now - TimeAmount.days(10).toMilliseconds();
    File file = tmp.newFile("stats");
    // Two records have a time and seconds. The heartbeat and "not a line" entries are expected to
    // be skipped. The last record is a time with no seconds and is still expected to count as a
    // redeploy.
    FileUtils.writeStringToFile(file, (now - 1000) + " 12\n" + tenDaysAgo + " 20\nheartbeat " + now + "\nnot a line\n" + (now - 2000) + "\n", "UTF-8");
    StatsFile stats = new StatsFile(file);

    assertEquals(3, stats.getTotalNumberOfRedeploys());
    int average = stats.getAvgRedeployTime();
    // The record without seconds is expected to add the average, so saved time is 12 + 20 +
    // average.
    assertEquals(12 + 20 + average, stats.getTotalSavedTime().toSeconds());
    assertEquals(2, stats.getRedeploysInLast(TimeAmount.days(1)));
    assertEquals(12 + average, stats.getSavedTimeInLast(TimeAmount.days(1)).toSeconds());
    assertEquals(10, stats.getNumberOfDaysRecorded());
    // The oldest record comes first even though the file lists it second.
    assertEquals(tenDaysAgo, stats.getRedeploys().iterator().next().getTime());
  }
}
