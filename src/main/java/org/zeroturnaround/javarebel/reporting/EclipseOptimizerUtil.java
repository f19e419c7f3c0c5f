/*
 * Reads and writes string settings in the eclipseOptimizer node of the user-root java.util.prefs
 * store, catching any Exception so callers never see a failure from these methods.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.prefs.Preferences;

public class EclipseOptimizerUtil {

	private static final String PREFS_KEY = "eclipseOptimizer";
	public static final String OPTIMIZER_VERSION = "com.talnolio.eclipse.optimizer.version";

	private static volatile boolean loaded = false;
	private static volatile String eclipseOptimizerVersion = null;
	
	public static String getEclipseOptimizerVersion() {
		
		try {
			// Cached after the first successful read, including a null result, so later
			// saveToPreferences or removeFromPreferences calls do not change what this returns; a
			// read that throws leaves loaded false, returns null and is retried on the next call.
			if (!loaded) {
				Preferences prefs = Preferences.userRoot().node(PREFS_KEY);
				eclipseOptimizerVersion = prefs.get(OPTIMIZER_VERSION, null);
				loaded = true;
			}
		
			return eclipseOptimizerVersion;
		} catch (Exception e) {
			// silently ignore
		}
		return null;
	}

	public static void saveToPreferences(String key, String value) {
		try {
			Preferences prefs = Preferences.userRoot().node(PREFS_KEY);
			prefs.put(key, value);
			// flush writes the change to the backing store at once rather than leaving it to the
			// store's own timing.
			prefs.flush();
		} catch (Exception e) {
			// ignore
		}
	}
	
	public static void removeFromPreferences() {
		try {
			Preferences prefs = Preferences.userRoot().node(PREFS_KEY);			
	        prefs.removeNode();
	        prefs.flush();
		} catch (Exception e) {
			// ignore
		}		
	}
}
