/*
 * Callback that receives a FeatureStats object through its one method.
 */
package org.zeroturnaround.javarebel;

public interface FeatureStatsListener {

  public void onFeatureStatEvent(FeatureStats stats);
}
