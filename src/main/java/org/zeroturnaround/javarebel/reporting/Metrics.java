/*
 * Contract for sending usage reports, one method per message kind, each taking a licence info or a
 * provider of one; MetricsBuilder in this package returns a MixpanelMetrics implementation.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

public interface Metrics {

	/**
	 * Takes the licence info directly rather than a provider, and separate error callbacks for the
	 * register and activate messages it sends.
	 */
	void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback);

	void sendReloadMessage(SDKLicenceInfoProvider licenseInfo);

	void sendConfiguredMessage(SDKLicenceInfoProvider licenseInfo, boolean isDirectoryMonitored);

	void sendStartupMessage(SDKLicenceInfoProvider licenseInfo);

	void sendStatsMessage(SDKLicenceInfoProvider licenseInfo);

	/**
	 * Builds a stats message without sending it.
	 */
	ReportMessage createStatsMessage(SDKLicenceInfoProvider licenseInfo);

	void sendMulticastMessage(SDKLicenceInfoProvider licenseInfo);
	
	void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage cloudRemoteStatsMessage);

	void sendConnectivityMessage(SDKLicenceInfoProvider srcLicenceInfoProvider, boolean isOffline);

}
