/*
 * Supplies a Statistics implementation that records nothing: every counter reads zero, every
 * report call is ignored and the lists are empty. getInstance always returns the one shared
 * instance.
 */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.List;

/**
 * Gives the agent's usage statistics. No agent runs in this process, so it is the no-op instance.
 */
public class StatisticsFactory {

  public static final Statistics NOP_INSTANCE = new Statistics() {
    public float redeployLengthInSeconds() {
      return 0;
    }

    public int redeployCountLast30Days() {
      return 0;
    }

    public int redeployCountLast365Days() {
      return 0;
    }

    public int historyLengthInDays() {
      return 0;
    }

    public void reportError(Throwable e, String file, String msg) {
    }

    public void reportUsedContainer(String name, String version) {
    }

    public String[][] getUsedContainers() {
      // An empty array rather than null lets callers loop over the result without a check.
      return new String[0][];
    }

    public void clearUsedContainers() {
    }

    public int superClassChanged30Days() {
      return 0;
    }

    public int superClassChanged365Days() {
      return 0;
    }

    public int implementedInterfacesChanged30Days() {
      return 0;
    }

    public int implementedInterfacesChanged365Days() {
      return 0;
    }

    public int fieldAutoInitialized30Days() {
      return 0;
    }

    public int fieldAutoInitialized365Days() {
      return 0;
    }

    public List<Daily> getDailyStatistics(String containerPackage) {
      // Collections.emptyList is immutable, so a caller trying to add to it gets an exception.
      return Collections.emptyList();
    }
  };

  public static Statistics getInstance() {
    return NOP_INSTANCE;
  }
}
