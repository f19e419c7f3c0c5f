/*
 * Implements the metrics contract by building report messages and sending them to a
 * SegmentIOBackend or, for the register message, a BrowserController. Activation messages are sent
 * on the caller's thread; every other sent message is queued as a builder on one shared
 * MetricsExecutor thread, built when it runs, passed through the filters, then sent. Throttling
 * state sits in static fields shared by all instances, while the startup count and last sent dates
 * live in preferences and are written only by success callbacks after a send.
 */
package org.zeroturnaround.javarebel.reporting;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;

public class MixpanelMetrics implements Metrics {

	private static final long MIN_RELOAD_INTERVAL = 5 * 1000;
	/**
	 * Both intervals drop to 5 seconds when rebel.test.metrics is set; otherwise stats are checked
	 * at most every 300,000 ms (5 minutes) and cloud remote identify-only messages at most every
	 * 3,600,000 ms (1 hour).
	 */
	private static final long MIN_STATS_INTERVAL = ConfigurationFactory.getInstance().getBoolean("rebel.test.metrics") ? 5 * 1000 : 5 * 60 * 1000;
	private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = ConfigurationFactory.getInstance().getBoolean("rebel.test.metrics") ? 5 * 1000 : 60 * 60 * 1000;

	private static final String STARTUP_COUNT_KEY = "last-startup-count";
	private static final String LAST_STATS_DATE_KEY = "last-stats-date";
	private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";

	/**
	 * One executor serves every instance and is started once when the class initialises, in the
	 * static block below.
	 */
	private final static MetricsExecutor executor = new MetricsExecutor();

	/**
	 * Static, so after the first startup call later calls return early in every instance, and the
	 * throttle times apply across all instances.
	 */
	private static volatile boolean startupMessageSent = false;
	private static volatile long nextReloadEventAllowedAt = 0L;
	private static volatile long nextStatsCheckAllowedAt = 0L;
	private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0L;

	private final MessageBackend segmentIOBackend;
	private final MessageBackend browserController;

	private final Preferences preferences;

	private final UserMetadata userMetadata;
	private final JRebelMetadata jRebelMetadata;
	private final List<MetricsFilter> filters;
	
	private final List<MessagingErrorCallback> globalErrorCallbacks;

	static {
		executor.start();
	}

	public MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
		List<MetricsFilter> filters, List<MessagingErrorCallback> globalErrorCallbacks) 
	{
		this.preferences = preferences;
		this.segmentIOBackend = new SegmentIOBackend(preferences);
		this.browserController = new BrowserController(preferences, userMetadata);
		this.userMetadata = userMetadata;
		this.jRebelMetadata = jRebelMetadata;
		this.filters = filters;
		this.globalErrorCallbacks = globalErrorCallbacks;
	}

	/**
	 * Runs on the caller's thread: the register message goes to the BrowserController and then the
	 * activate message to the SegmentIOBackend, each with only its own error callback besides the
	 * global ones; since send catches exceptions, the activate is attempted even when the register
	 * fails.
	 */
	public void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
		filterAndSend(new RegisterMessage(licenseInfo, userMetadata, jRebelMetadata), browserController, null, new MessagingErrorCallback[]{registerErrorCallback});
		filterAndSend(new ActivateMessage(licenseInfo, userMetadata, jRebelMetadata), segmentIOBackend, null, new MessagingErrorCallback[]{activateErrorCallback});
	}

	public void sendReloadMessage(final SDKLicenceInfoProvider info) {
		long now = System.currentTimeMillis();
		// Drops reloads inside the 5 second window: a reload at t=1000 ms sets the next allowed
		// time to 6000, so one at 4000 is ignored and one at 6000 is sent; dropped calls do not
		// extend the window.
		if(now < nextReloadEventAllowedAt) {
			return;
		}
		nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

		sendAsync(new MessageBuilder(){
		
			public ReportMessage build() {
				return new ReloadMessage(info.getLicenceInfo(), userMetadata, jRebelMetadata);
			}
		
		});
	}
	
	public void sendConfiguredMessage(final SDKLicenceInfoProvider info, final boolean isDirectoryMonitored) {
		sendAsync(new MessageBuilder(){
		
			public ReportMessage build() {
				return new ConfiguredMessage(info.getLicenceInfo(), isDirectoryMonitored, userMetadata, jRebelMetadata);
			}
		
		});
	}
	
	public void sendStartupMessage(final SDKLicenceInfoProvider info) {
		if(startupMessageSent) {
			return;
		}
		startupMessageSent = true;
		
		// The stored count only advances through the callback after a successful send: stored "3"
		// sends 4 and stores "4", while a failed send leaves "3", so the next run sends 4 again; a
		// non-numeric stored value makes Long.valueOf throw NumberFormatException.
		final long count = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0")) + 1;
		sendAsync(new MessageBuilder() {
		
			public ReportMessage build() {
				return new StartupMessage(info.getLicenceInfo(), count, userMetadata, jRebelMetadata);
			}

		}, new MessagingCallback() {
			
			public void callback(ReportMessage message) {
				preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
			}
			
		});
	}

	public void sendStatsMessage(final SDKLicenceInfoProvider info) {
		long now = System.currentTimeMillis();
		if(now < nextStatsCheckAllowedAt) {
			return;
		}
		// The window moves forward before anything is read, so a call that finds no statistics
		// still waits the full interval before the next check.
		nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

		String lastDate = preferences.get(LAST_STATS_DATE_KEY);
		List<Statistics.Daily> dailies = StatisticsFactory.getInstance().getDailyStatistics(lastDate);
		if (dailies.isEmpty()) {
			return;
		}

		// don't send whole history of stats, just latest one
		if(lastDate == null) {
			// With no recorded date only the final entry of the list is sent.
			dailies = Collections.singletonList(dailies.get(dailies.size() - 1));
		}
		
		// Each daily is its own queued task whose callback stores that daily's date once sent;
		// tasks run in queue order on the single executor thread, so stored dates follow the list
		// order, and a failed daily does not store its date though a later one still can.
		for (final Statistics.Daily daily : dailies) {
			sendAsync(new MessageBuilder() {
			
				public ReportMessage build() {
					return new StatsMessage(info.getLicenceInfo(), daily, userMetadata, jRebelMetadata);
				}
			}, new MessagingCallback() {
				
				public void callback(ReportMessage message) {
					preferences.put(LAST_STATS_DATE_KEY, daily.getDate());
				}
			});
		}
	}

	/**
	 * Builds but neither queues nor sends, and leaves last-stats-date unchanged; with no
	 * statistics since the stored date it returns an empty anonymous stats message, otherwise one
	 * for the final daily in the list.
	 */
	public ReportMessage createStatsMessage(SDKLicenceInfoProvider info) {
		String lastDate = preferences.get(LAST_STATS_DATE_KEY);
		List<Statistics.Daily> dailies = StatisticsFactory.getInstance().getDailyStatistics(lastDate);
		if (dailies.isEmpty()) {
			return new StatisticsMessage("stats", MessageType.Stats, info.getLicenceInfo(), userMetadata, jRebelMetadata) {};
		}
		else {
			return new StatsMessage(info.getLicenceInfo(), dailies.get(dailies.size() - 1), userMetadata, jRebelMetadata);
		}
	}

	public void sendMulticastMessage(final SDKLicenceInfoProvider info) {
		sendAsync(new MessageBuilder() {
			public ReportMessage build() {
				return new MulticastMessage(info.getLicenceInfo(), userMetadata, jRebelMetadata);
			}
		});

	}
	
	public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message) {
		// Identify-only messages are throttled in memory to one per interval; all others go out at
		// most once per UTC day, checked against the date stored after the last successful send.
		if (message.isIdentifyOnly()) {
			long now = System.currentTimeMillis();
			if(now < nextCloudRemoteMsgCheckAllowedAt) {
				return;
			}
			nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;
			sendAsync(new MessageBuilder() {
				public ReportMessage build() {
					return message;
				}
			});
		} else {
			// yyyy-MM-dd strings in UTC sort lexically in date order, so compareTo can stand in
			// for a date comparison.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String today = dateFormat.format(new Date());
			
			String lastDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
			
			// don't send if already sent today
			if (lastDate != null && today.compareTo(lastDate) <= 0) {
				return;
			}
			
			sendAsync(new MessageBuilder() {
				public ReportMessage build() {
					return message;
				}
			}, new MessagingCallback() {
				public void callback(ReportMessage rm) {
					 // update last stat sent so we don't send immediately next time
					preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, today);
				}
			});
		}
	}

	/**
	 * The builder runs on the executor thread, so licence info is read when the task runs rather
	 * than when it is queued; queued messages always go to the SegmentIOBackend and reach only the
	 * global error callbacks.
	 */
	private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
		executor.add(new Runnable() {
			public void run() {
				filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
			}
		});
	}

	private void filterAndSend(ReportMessage message, MessageBackend backend, 
		MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) 
	{
		// Filters are checked in list order and the first that discards ends the send silently: no
		// backend call and no callbacks of either kind.
		for (MetricsFilter filter : filters) {
			if (filter.shouldDiscardMessage(message)) {
				return;
			}
		}
		send(message, backend, callbacks, errorCallbacks);
	}

	private void send(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, 
		MessagingErrorCallback[] errorCallbacks) 
	{
		try {
			backend.sendMessage(message);
			// Success callbacks run only after sendMessage returns normally; an exception from a
			// callback is caught below like a send failure, so error callbacks can follow a
			// message the backend accepted.
			if (callbacks != null) {
				for (MessagingCallback callback : callbacks) {
					callback.callback(message);
				}
			}
		} catch (Exception ex) {
			// Global error callbacks run before the per-call ones; an exception thrown by any of
			// them leaves this method, reaching the caller of sendActivationMessage or being
			// swallowed by the executor loop for queued messages.
			for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks) {
				globalErrorCallback.callback(message, ex);
			}
			
			if(errorCallbacks != null) {
				for (MessagingErrorCallback errorCallback : errorCallbacks) {
					errorCallback.callback(message, ex);
				}
			}
		}
	}

	public void sendConnectivityMessage(final SDKLicenceInfoProvider srcLicenceInfoProvider, final boolean isOffline) {
		sendAsync(new MessageBuilder(){
				
			public ReportMessage build() {
				return new ConnectivityMessage(srcLicenceInfoProvider.getLicenceInfo(), isOffline, userMetadata, jRebelMetadata);
			}
		
		});		
	}

	/**
	 * Defers building a message until the executor runs the task.
	 */
	private static interface MessageBuilder {
	
		ReportMessage build();
	
	}

}
