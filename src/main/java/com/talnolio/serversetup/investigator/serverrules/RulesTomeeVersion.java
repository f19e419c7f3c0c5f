package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;

import java.io.File;

public class RulesTomeeVersion extends ServerRuleSet {
   /**
   * Reads the version from the tomee-catalina jar. A TomEE jar version 4.0.0
   * bundled with Tomcat 7.0.27 is reported as version 1.0.0.
   */

	public void rule_TomeeVersion(){
		//likely assuming invocation in the tomee root folder
		String version = getContext().gotoFolder("lib").openArchiveEntry("tomee-catalina-*.jar!META-INF/MANIFEST.MF").findManifestProperty("Implementation-Version").getStringPartAfterChar(':');
		// The value after ':' can keep surrounding spaces, so the comparison trims it. The
		// untrimmed string is what gets parsed below.
		if( version.trim().equals("4.0.0")) {
			// The reset returns to the root, so lib is entered from there again rather than from
			// inside lib.
			getContext().reset();
			try {
				//check for tomcat implementation-version
				String tomcatVersion = getContext().gotoFolder("lib").openArchiveEntry("catalina.jar!META-INF/MANIFEST.MF").findManifestProperty("Implementation-Version").getStringPartAfterChar(':');
				if( tomcatVersion.trim().equals("7.0.27")) {
					version = "1.0.0";
				}
			} catch(ConditionIsFalseException e) { //no tomcat at 'lib'
				//just take the early data from tomee jar
			}
		}
		containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.TOMEE, extractVersionWithDottedPostfix(version), null);
	}

   @Override
	public void checkServerType(ServerDSLContext context) {
		// Only the tomee-catalina jar marks TomEE. RulesTomcatVersion rejects folders that contain
		// this jar.
		if(fileExists(context, "lib", "tomee-catalina-*.jar")){
			containerInfo = new ContainerInfo(context.getRoot(), ServerType.TOMEE, new ServerVersion(), new File[0]);
		}
	}
}
