/*
 * Reports redeploy and reload metrics over 30- and 365-day windows, records errors and the
 * containers used, and returns per-day records. DailyStatType is a fixed set of four keys. Daily
 * exposes counts by those keys, plus averages, a date, a development pattern and a property map.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Map;

public interface Statistics {

  float redeployLengthInSeconds();

  int redeployCountLast30Days();

  int redeployCountLast365Days();

  int historyLengthInDays();

  void reportError(Throwable e, String file, String msg);

  void reportUsedContainer(String name, String version);

  String[][] getUsedContainers();

  /**
   * Empties whatever reportUsedContainer has accumulated, which getUsedContainers would otherwise
   * return.
   */
  void clearUsedContainers();

  int superClassChanged30Days();
  int superClassChanged365Days();

  int implementedInterfacesChanged30Days();
  int implementedInterfacesChanged365Days();

  int fieldAutoInitialized30Days();
  int fieldAutoInitialized365Days();

  List<Daily> getDailyStatistics(String containerPackage);

  /**
   * The private constructor allows only these four instances, so they can be compared by identity.
   * toString returns the name they were created with.
   */
  public static final class DailyStatType {

    public static final DailyStatType STARTUP = new DailyStatType("STARTUP");
    public static final DailyStatType RELOAD = new DailyStatType("RELOAD");
    public static final DailyStatType LEGACY_STARTUP = new DailyStatType("LEGACY_STARTUP");
    public static final DailyStatType LEGACY_RELOAD = new DailyStatType("LEGACY_RELOAD");

    private final String name;

    private DailyStatType(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  interface Daily {

    int getStat(DailyStatType type);

    Map<String, String> getProperties();

    @Deprecated
    Map<String, String> getPluginInfo();

    String getDate();

    String getDevelopmentPattern();


    int getAverageTimeByDeploy();

    int getAverageTimeByStart();

    int getAverageTimeSavedByDeploy();

    int getAverageTimeSavedByStart();

  }

}
