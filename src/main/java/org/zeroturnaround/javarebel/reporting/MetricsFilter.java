/*
 * Lets reporting drop a message before it is sent; FILTER_REMOTE drops messages whose licence info
 * reports a remoting source.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MetricsFilter {

	public static final MetricsFilter FILTER_REMOTE = new MetricsFilter() {
		
		public boolean shouldDiscardMessage(ReportMessage message) {
			Licensing.SDKLicenseInfo licenseInfo = message.getLicenseInfo();
			// getLicenseInfo must return non-null here, as no null check is made.
			return licenseInfo.isLicenseSourceRemoting();
		}
	};
	
	public boolean shouldDiscardMessage(ReportMessage message);

}
