/*
 * Detects a JBoss install by reading a version from the MANIFEST.MF of one of six jars, each rule
 * method looking at a different folder layout. Every rule builds a ContainerInfo with null domain
 * folders and then returns whether the parsed version's first number is at least 2.
 * checkServerType accepts the install if any of those six jars exists, without reading a version.
 * The rules assume the context is already at the folder the paths are relative to.
 */
package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;

import java.io.File;

public class RulesJBossVersion extends ServerRuleSet {

	/**
	 * Returns false for null info, a null version or an empty number array. Otherwise the first
	 * number decides: if getVersion() yields [7, 1, 1] the result is true, while [1, 5] is
	 * rejected.
	 */
	private static boolean checkThatVersionRight(ContainerInfo info) {
		if (info == null) {
			return false;
		}

		ServerVersion version = info.getVersion();
		if (version == null) {
			return false;
		}

		int[] versionNumbers = version.getVersion();
		return versionNumbers.length >= 1 && versionNumbers[0] > 1; // a version starting with 1 or 0 is not accepted
	}

	public boolean rule_JBossVersion_ServerRoot_7_1_1() {
		getContext()
			.gotoFolder("bin", "client")
			.openArchiveEntry("jboss-client.jar!META-INF/MANIFEST.MF");

		// This reads from the archive entry opened by the previous statement on the same context,
		// so the two statements must keep this order.
		String version = getContext().findManifestProperty("JBossAS-Release-Version").getStringPartAfterChar(':').trim(); // eg 7.1.1.Final
		// The manifest text may carry a dotted suffix such as .Final, so it goes through
		// extractVersionWithDottedPostfix rather than the ServerVersion constructor.
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(version), null);

		return checkThatVersionRight(containerInfo);
	}

	public boolean rule_JBossVersion_ServerRoot_7_0_0() {
		// The wildcard in the jar name lets any bundled configadmin build match.
		getContext()
				.gotoFolder("bundles", "org", "jboss", "as", "osgi", "configadmin", "main")
				.openArchiveEntry("jboss-as-osgi-configadmin-*.jar!META-INF/MANIFEST.MF");

		String version = getContext().findManifestProperty("Bundle-Version").getStringPartAfterChar(':').trim(); // eg 7.1.0.Beta1b
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(version), null);

		return checkThatVersionRight(containerInfo);
	}

	/**
	 * Expects that already 'server' folder open
	 */
	public boolean rule_JBoss_51_and_61() {
		getContext()
			.gotoFolder("lib")
			.openArchiveEntry("jboss-main.jar!META-INF/MANIFEST.MF");
		// These older layouts are read from Specification-Version, not from a release-version
		// property.
		String text = getContext().findManifestProperty("Specification-Version").getStringPartAfterChar(':').trim();
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(text), null);

		return checkThatVersionRight(containerInfo);
	}

	/**
	 * Expects that already 'server' folder open
	 */
	public boolean rule_JBoss_4() {
		getContext()
			.gotoFolder("lib")
			.openArchiveEntry("jboss-common.jar!META-INF/MANIFEST.MF");
		String text = getContext().findManifestProperty("Specification-Version").getStringPartAfterChar(':').trim();
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(text), null);

		return checkThatVersionRight(containerInfo);
	}

	/**
	 * Expects that already 'server' folder open
	 */
	public boolean rule_JBoss_421() {
		getContext()
			.gotoFolder("lib")
			.openArchiveEntry("jboss-system.jar!META-INF/MANIFEST.MF");
		String text = getContext().findManifestProperty("Specification-Version").getStringPartAfterChar(':').trim();
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(text), null);

		return checkThatVersionRight(containerInfo);
	}

	/**
	 * Expects that already 'server' folder open
	 */
	public boolean rule_JBoss_5() {
		getContext()
			.gotoFolder("lib")
			.openArchiveEntry("jboss-bootstrap.jar!META-INF/MANIFEST.MF");
		String text = getContext().findManifestProperty("Specification-Version").getStringPartAfterChar(':').trim();
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JBOSS, extractVersionWithDottedPostfix(text), null);

		return checkThatVersionRight(containerInfo);
	}

	@Override
	public void checkServerType(ServerDSLContext context) {
		// Short-circuit OR stops at the first jar found. When none exists, containerInfo is left
		// as it was.
		if (fileExists(context, "bin", "client", "jboss-client.jar")
				|| fileExists(context, "bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar")
				|| fileExists(context, "lib", "jboss-main.jar")
				|| fileExists(context, "lib", "jboss-common.jar")
				|| fileExists(context, "lib", "jboss-system.jar")
				|| fileExists(context, "lib", "jboss-bootstrap.jar")) {
			// Only the server type is known at this stage, so the version is empty and the domain
			// list is an empty array.
			containerInfo = new ContainerInfo(context.getRoot(), ServerType.JBOSS, new ServerVersion(), new File[0]);
		}
	}

}
