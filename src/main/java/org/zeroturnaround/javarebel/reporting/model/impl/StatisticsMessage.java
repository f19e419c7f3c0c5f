/*
 * Base for the statistics-type messages. fillValues writes license fields, JVM and OS properties
 * and user metadata, and, when a real statistics source exists, redeploy and container usage
 * figures. Each subclass here calls super.fillValues first and then appends its own keys. The
 * branch on remoting licenses decides where IDE details come from: the license info plus a cloud
 * platform check, or the user metadata.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public abstract class StatisticsMessage extends ReportMessage {

  public StatisticsMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super(name, type, info, userMetadata, jRebelMetadata);
  }

  @Override
  protected void fillValues() {
    addValue("guid", info.getGuid());
    addValue("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    // Order id and seat count are sent only for licenses that have an email.
    if (info.getEMail() != null) {
      addValue("email", info.getEMail());
      if (info.getOrderId() != null) {
        addValue("order-id", info.getOrderId());
      }
      // Unlimited takes precedence over license-server management; otherwise the raw seat count is
      // sent, which may be null.
      addValue("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.areSeatsManagedByLicenseServer() ? "license-server" : info.getNumberOfSeats());

    }
    addValue("license-type", info.getTypeAsString());
    addValue("license-source", info.getSourceAsString());
    // A null end date is sent as perpetual; otherwise it is sent as local time to the second, with
    // no zone.
    addValue("valid-until", String.valueOf(info.getValidUntil() == null ? "perpetual" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(info.getValidUntil().getTime())));
    // The activation timestamp is sent only when isEval holds and a timestamp exists.
    if (isEval() && info.getActivationTimestamp() != null) {
      addValue("activated", info.getActivationTimestamp());
    }

    addValue("jrebel-core", jRebelMetadata.core);
    addValue("jrebel-version", jRebelMetadata.version);
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("user-name", userMetadata.rebelUser);


    // Remoting licenses take the IDE name from the license info and skip the IDE product, version
    // and plugin fields.
    if (info.isLicenseSourceRemoting()) {
      addValue("ide", info.getIde());
      addValue("startup-mode", "remoting");
      addValue("license-remoting", Boolean.TRUE);
      addPaasProviderValues();
    } else {
      addValue("ide", userMetadata.ide);
      addValue("ide-product", userMetadata.ideProduct);
      addValue("ide-version", userMetadata.ideVersion);
      addValue("ide-plugin-version", userMetadata.idePluginVersion);
      // A blank IDE name, including null, means standalone startup.
      if (StringUtils.isBlank(userMetadata.ide)) {
        addValue("startup-mode", "standalone");
      } else {
        addValue("startup-mode", "ide");
      }
    }

    Statistics stats = StatisticsFactory.getInstance();
    // Usage figures are added only when a real statistics source is installed, found by identity
    // comparison with the no-op instance.
    if (stats != StatisticsFactory.NOP_INSTANCE) {
      addStatisticsValues(stats);
    }
  }

  private void addStatisticsValues(Statistics stats) {
    addValue("redeployDurationSeconds", String.valueOf(stats.redeployLengthInSeconds()));
    addValue("redeployCountLast365Days", String.valueOf(stats.redeployCountLast365Days()));
    // Hours saved is the redeploy count times the seconds per redeploy, divided by 3600 in float;
    // for example, 120 redeploys of 30 seconds give 1.0.
    addValue("hoursSavedLast365Days", String.valueOf(stats.redeployCountLast365Days() * stats.redeployLengthInSeconds() / 3600.0F));
    addValue("historyLengthInDays", String.valueOf(stats.historyLengthInDays()));
    addValue("redeployCountLast30Days", String.valueOf(stats.redeployCountLast30Days()));
    addValue("hoursSavedLast30Days", String.valueOf(stats.redeployCountLast30Days() * stats.redeployLengthInSeconds() / 3600.0F));

    addValue("superClassChanged30Days", String.valueOf(stats.superClassChanged30Days()));
    addValue("superClassChanged365Days", String.valueOf(stats.superClassChanged365Days()));
    addValue("implementedInterfacesChanged30Days", String.valueOf(stats.implementedInterfacesChanged30Days()));
    addValue("implementedInterfacesChanged365Days", String.valueOf(stats.implementedInterfacesChanged365Days()));

    addValue("fieldAutoInitialized30Days", String.valueOf(stats.fieldAutoInitialized30Days()));
    addValue("fieldAutoInitialized365Days", String.valueOf(stats.fieldAutoInitialized365Days()));

    String[][] usedContainers = stats.getUsedContainers();
    // Only the first container pair is reported, as name then version.
    if (usedContainers.length > 0) {
      addValue("app-server", usedContainers[0][0]);
      addValue("app-server-version", usedContainers[0][1]);
    }
  }

  /**
   * Adds a flag for the cloud platform named by the rebel.cloud.platform property, matched by name
   * prefix; an unreadable, absent or unmatched name adds nothing.
   */
  private void addPaasProviderValues() {
    String platformName = null;
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException ex) {
      return;
    }

    if (platformName == null) {
      return;
    }

    if (platformName.startsWith("cloudfoundry")) {
      addValue("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      addValue("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      addValue("paas.hana-cloud", Boolean.TRUE);
    }
  }

}
