/*
 * Recognises a GlassFish install and records what it finds in the inherited containerInfo field.
 * checkServerType only confirms that glassfish/modules/glassfish.jar exists and stores an empty
 * version. rule_GlassfishVersion_ServerRoot reads the version from that jar's manifest and adds
 * the domain folders. Domain folders come from the AS_DEF_DOMAINS_PATH entry of
 * glassfish/config/asenv.conf, resolved to a folder whose subfolders are the domains.
 */
package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;

import java.io.File;
import java.io.FileFilter;

public class RulesGlassfishVersion extends ServerRuleSet {

	/**
	 * Expects that already at the server root.
	 */
	public void rule_GlassfishVersion_ServerRoot() {
		String version = getContext().gotoFolder("glassfish", "modules").openArchiveEntry("glassfish.jar!META-INF/MANIFEST.MF").findManifestProperty("Bundle-Version").getStringPartAfterChar(':');
		// Arguments are evaluated left to right, so the version is read before
		// findAllDomainFolders resets the context, and a null domain list from it is stored as is.
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.GLASSFISH, new ServerVersion(version), findAllDomainFolders());
	}

    /**
     * Expects the process to be in the 'server' folder
     */
    private File[] findAllDomainFolders() {
        try {
            String pathToDomain = getContext().reset().gotoFolder("glassfish", "config").openTextFile("asenv.conf").findProperty("AS_DEF_DOMAINS_PATH").getStringPartAfterChar('=');
            // Only a value wrapped in double quotes on both ends is unwrapped, e.g. "../domains"
            // becomes ../domains.
            if (pathToDomain.startsWith("\"") && pathToDomain.endsWith("\"")) {
                pathToDomain = pathToDomain.substring(1, pathToDomain.length() - 1);
            }
            // A relative value is resolved against the context's current folder, the one reached
            // by the navigation above.
            File domainFolder = new File(getContext().getCurrentFolder(), pathToDomain);

            if (!domainFolder.isDirectory()) {
                return null;
            }

            // Plain files in the domains folder are ignored, and each subfolder may be replaced by
            // checkFolderAndChangeIfNeed before it is returned.
            File[] domains = domainFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            for (int i = 0; i < domains.length; i++) {
                domains[i] = checkFolderAndChangeIfNeed(domains[i]);
            }
            return domains;
        } catch (ConditionIsFalseException ex) {
            // A missing asenv.conf or property leaves the domain list null instead of failing the
            // version rule.
            return null;
        }
    }

    @Override
    public void checkServerType(ServerDSLContext context) {
        context.gotoFolder("glassfish", "modules").fileExists("glassfish.jar");
        containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.GLASSFISH, new ServerVersion(), new File[0]);
    }

}
