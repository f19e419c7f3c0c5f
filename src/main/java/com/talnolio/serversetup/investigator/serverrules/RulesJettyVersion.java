/*
 * Detects Jetty in one of two ways: from the start.jar manifest in a Jetty folder, or from a
 * jetty-maven-plugin artifact folder in a Maven repository. Each way stores a JETTY ContainerInfo
 * with null domain folders and returns whether it matched.
 */
package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;

import java.io.File;

public class RulesJettyVersion extends ServerRuleSet {

	/**
	 * Expects that already at the 'jetty' folder.
	 */
	public boolean rule_JettyVersion() {
		getContext().openArchiveEntry("start.jar!META-INF/MANIFEST.MF");
		String mainClass = getContext().findManifestProperty("Main-Class").getStringPartAfterChar(':').trim();
		String version = getContext().findManifestProperty("Implementation-Version").getStringPartAfterChar(':').trim();

		// Only this start class is accepted. Another start.jar returns false and leaves
		// containerInfo unchanged.
		if (!mainClass.equals("org.eclipse.jetty.start.Main")) {
			return false;
		}

		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.JETTY, extractVersionWithDottedPostfix(version), null);
		return true;
	}

	/**
	 * If the context is under a M2 repository. Expects
	 * the path to be path/to/m2/jetty-maven-plugin/1.2.3
	 */
	public boolean rule_JettyMavenVersion() {
		try {
			File root = getContext().getRoot();
			// At a filesystem root getParentFile() is null, and the resulting exception is turned
			// into false by the catch below.
			String parentFolderName = root.getParentFile().getName();
			if (!parentFolderName.equals("jetty-maven-plugin")) { // ensure
																  // we're in the
																  // right folder
				return false;
			}

			// For a root of .../jetty-maven-plugin/9.2.3 this gives jetty-maven-plugin-9.2.3.jar.
			String jar = parentFolderName + "-" + root.getName() + ".jar";
			getContext().openArchiveEntry(jar + "!META-INF/MANIFEST.MF");
			String version = getContext().findManifestProperty("Implementation-Version").getStringPartAfterChar(':').trim();
			containerInfo = new ContainerInfo(root, ServerType.JETTY, extractVersionWithDottedPostfix(version), null);
			return true;

		} catch (Throwable t) {
			// Any failure, including DSL exceptions, is treated as "not a plugin artifact folder".
			return false;
		}
	}

}
