/*
 * Daily statistics message. After the shared values it adds the day's reload and startup counts,
 * then extra timing figures only when the first used container is TOMCAT, and then every property
 * of the daily record. Its timestamp is the last millisecond of the record's day, marked as UTC.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public final class StatsMessage extends StatisticsMessage {

  private final Statistics.Daily daily;

  public StatsMessage(Licensing.SDKLicenseInfo licenseInfo, Statistics.Daily daily, UserMetadata metadata, JRebelMetadata jRebelMetadata) {
    super("stats", MessageType.Stats, licenseInfo, metadata, jRebelMetadata);
    this.daily = daily;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("started", String.valueOf(Boolean.TRUE));
    addValue("dailystats", "For " + daily.getDate());
    addValue("reload-count-griffin", daily.getStat(Statistics.DailyStatType.RELOAD));
    addValue("startup-count-griffin", daily.getStat(Statistics.DailyStatType.STARTUP));
    addValue("reload-count-legacy", daily.getStat(Statistics.DailyStatType.LEGACY_RELOAD));
    addValue("startup-count-legacy", daily.getStat(Statistics.DailyStatType.LEGACY_STARTUP));
    // Unlike the base class, this reads the containers even when the statistics instance is the
    // no-op one.
    Statistics stats = StatisticsFactory.getInstance();
    String[][] usedContainers = stats.getUsedContainers();
    // Timing and development-pattern keys are sent only when the first container's name is exactly
    // TOMCAT.
    if (usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
      addValue("average-time-by-deploy", daily.getAverageTimeByDeploy());
      addValue("average-time-by-restart", daily.getAverageTimeByStart());
      addValue("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      addValue("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      addValue("development-pattern", daily.getDevelopmentPattern());
    }
    Map<String, String> properties = daily.getProperties();
    // Every daily property is added as is, after all the fixed keys.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public String getTimestamp() {
    // The Z suffix marks UTC, so the stamp is that day's final millisecond in UTC whatever the
    // local zone.
    return daily.getDate() + "T23:59:59.999Z";
  }

}
