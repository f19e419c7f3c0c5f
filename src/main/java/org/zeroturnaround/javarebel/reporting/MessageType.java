/*
 * Lists the reporting message kinds, each holding two sets of licence types: one decides whether a
 * message of that kind is tracked and the other whether it is identified, both checked against the
 * type string of a given licence info.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;

public enum MessageType {

	Alias(LicenceType.values(), LicenceType.values()),
	AliasIssue(LicenceType.values(), LicenceType.values()),
	//TODO check the logic, when user switch from EVAL to Standard lic type, to correctly "track" usage...
	Activate(new LicenceType[]{LicenceType.EVALUATION}, LicenceType.values()),
	/**
	 * Register, Configured, Startup and Reload, like Activate above, are tracked only for
	 * EVALUATION licences but identified for every licence type.
	 */
	Register(new LicenceType[]{LicenceType.EVALUATION}, LicenceType.values()),
	Configured(new LicenceType[]{LicenceType.EVALUATION}, LicenceType.values()),
	Startup(new LicenceType[]{LicenceType.EVALUATION}, LicenceType.values()),
	Reload(new LicenceType[]{LicenceType.EVALUATION}, LicenceType.values()),
	Stats(LicenceType.values(), LicenceType.values()),
	Connectivity(LicenceType.values(), LicenceType.values()),
	Multicast(LicenceType.values(), LicenceType.values());

	private final Set<LicenceType> validTrack;
	private final Set<LicenceType> validIdentify;

	private MessageType(LicenceType[] validTrackTypes, LicenceType[] validIdentifyTypes) {
		// Copying into sets makes lookups by contains and collapses any duplicate types in the
		// arrays.
		this.validTrack = new HashSet<LicenceType>(Arrays.asList(validTrackTypes));
		this.validIdentify = new HashSet<LicenceType>(Arrays.asList(validIdentifyTypes));
	}

	public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo) {
		// Returns false for a null info; otherwise the type string must match a LicenceType
		// constant name exactly, or Enum.valueOf throws IllegalArgumentException, and the same
		// holds for shouldIdentify below.
		return licenseInfo != null && validTrack.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()));
	}

	public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
		return licenseInfo != null && validIdentify.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()));
	}

}
