/*
 * Stats message built from a JSON object of metrics: fillValues copies every entry as a key/value
 * pair. The message id is the object's guid string, since no license info is passed to the parent.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class CloudRemoteStatsMessage extends ReportMessage {

  private final JSONObject jsonMetrics;
  private final boolean isIdentifyOnly;
  private final String guid;

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("stats", MessageType.Stats, null, userMetadata, jRebelMetadata);
    Object guid = jsonMetrics.get("guid");
    // A missing or non-string guid fails construction with IllegalArgumentException, so getId
    // never returns null.
    if (guid == null || !(guid instanceof String)) {
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    }
    this.guid = (String) guid;
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }

  @Override
  public String getId() {
    return guid;
  }

  @Override
  protected void fillValues() {
    Set<Map.Entry> entrySet = jsonMetrics.entrySet();
    Iterator<Map.Entry> iterator = entrySet.iterator();
    while (iterator.hasNext()) {
      Map.Entry e = iterator.next();
      // Keys are cast to String, so a non-string key would throw ClassCastException here.
      addValue((String) e.getKey(), e.getValue());
    }
  }

  public boolean isIdentifyOnly() {
    return isIdentifyOnly;
  }
}
