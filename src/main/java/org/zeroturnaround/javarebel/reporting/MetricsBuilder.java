/*
 * Fluent builder that gathers preferences, metadata, filters and global error callbacks, then
 * hands them to a new MixpanelMetrics on build; getInstance is the only way to create one because
 * the constructor is private.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class MetricsBuilder {

	private final Preferences preferences;
	private final UserMetadata userMetadata;
	private final JRebelMetadata jRebelMetadata;
	
	/**
	 * These lists are passed to MixpanelMetrics as they are, so filters or callbacks added after
	 * build also affect the built instance, and every build from one builder shares the same
	 * lists.
	 */
	private final List<MetricsFilter> filters = new ArrayList<MetricsFilter>();
	private final List<MessagingErrorCallback> errorCallbacks = new ArrayList<MessagingErrorCallback>();

	private MetricsBuilder(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
		this.preferences = preferences;
		this.userMetadata = userMetadata;
		this.jRebelMetadata = jRebelMetadata;
	}

	public MetricsBuilder addFilter(MetricsFilter filter) {
		filters.add(filter);
		return this;
	}
	
	public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
		errorCallbacks.add(callback);
		return this;
	}

	public Metrics build() {
		return new MixpanelMetrics(preferences, userMetadata, jRebelMetadata, filters, errorCallbacks);
	}

	public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
		return new MetricsBuilder(preferences, userMetadata, jRebelMetadata);
	}
}
