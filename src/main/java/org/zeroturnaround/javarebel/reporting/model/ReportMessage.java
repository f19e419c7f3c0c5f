/*
 * Represents one usage report event with its licence, user and JRebel metadata, and builds its
 * value map lazily. The first getValues call creates an ordered map and runs the subclass's
 * fillValues, which adds entries through addValue; later calls return that same map. The id and
 * timestamp come from the licence GUID and the current UTC time whenever they are asked for.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

/**
 * A usage report: a named event about a licence, with values filled in by the subclass on first use.
 */
public abstract class ReportMessage {

  private final String name;
  private final MessageType type;
  /**
   * This is null until the first getValues, so addValue works only once getValues has created the
   * map, as during fillValues.
   */
  private Map<String, Object> values;

  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  public ReportMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.name = name;
    this.type = type;
    this.info = info;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  protected abstract void fillValues();

  protected void addValue(String key, Object value) {
    values.put(key, value);
  }

  public synchronized Map<String, Object> getValues() {
    // Synchronized so that concurrent callers do not fill the map twice; LinkedHashMap keeps the
    // values in the order fillValues adds them.
    if (values == null) {
      values = new LinkedHashMap<String, Object>();
      fillValues();
    }
    return values;
  }

  public String getId() {
    return info.getGuid();
  }

  /** Now, in UTC. */
  public String getTimestamp() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    // Without this the literal Z in the pattern would be written next to local time.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  protected boolean isEval() {
    // A null info counts as not an evaluation licence.
    return info != null && info.getLicenseType() == Licensing.SDKLicenseInfo.LICENSE_TYPE_EVALUATION;
  }

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  public String getName() {
    return name;
  }

  public MessageType getType() {
    return type;
  }
}
