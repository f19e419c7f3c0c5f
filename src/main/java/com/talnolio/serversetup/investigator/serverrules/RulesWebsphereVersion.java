package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesWebsphereVersion extends ServerRuleSet {

    /**
     * The reluctant group stops at the first closing brace, so "${A}/${B}" matches A and then B,
     * not "A}/${B".
     */
    private static final Pattern WEBSPHERE_MACROS = Pattern.compile("\\$\\{(.+?)\\}");

    public void rule_WebsphereVersion_ServerRoot() {
        String version = getContext().gotoFolder("properties", "version").openTextFile("WAS.product").getTextForXPath("/product/version");
        // The reset is needed because the version lookup moved the context into
        // properties/version.
        Collection<File> domainRoots = getContext().reset().findWildcardedFoldersForPath("profiles", "*", "config", "cells", "*", "nodes", "*", "servers");
        List<String> javaHome = findJavaHome();
        Map<String, List<String>> extra = Collections.singletonMap("java.home", javaHome);
        containerInfo = new ContainerInfo(getContext().getRoot(), ServerType.WAS, new ServerVersion(version), domainRoots.toArray(new File[domainRoots.size()]), extra);
    }

    private List<String> findJavaHome() {
        // The node folders are searched one level above the servers folders used as domain roots.
        Collection<File> nodeFolders = getContext().reset().findWildcardedFoldersForPath("profiles", "*", "config", "cells", "*", "nodes");
        List<String> result = new ArrayList<String>();
        for (File folder : nodeFolders) {
            ServerDSLContext context = new ServerDSLContextImpl((ServerDSLContextImpl) getContext(), folder);
            try {
                // Opening the file first sends a node without variables.xml to the catch. The
                // result list can therefore be shorter than the node list, and it keeps the node
                // order.
                context.openTextFile("variables.xml");
                String javaHome = findValue("JAVA_HOME", context);
                result.add(javaHome);
            } catch (ConditionIsFalseException ex) {
                // node folder without a usable variables.xml is skipped
            }
        }

        return result;

    }

    /**
     * Expects that in the context is the variables.xml (node folder is probably).
     * Macros of the form ${NAME} in the value are resolved recursively.
     */
    private String findValue(String name, ServerDSLContext context) {
        // The name is put straight into the XPath, e.g. JAVA_HOME selects the value attribute of
        // the entries element whose symbolicName is JAVA_HOME.
        String str = context.openTextFile("variables.xml").getTextForXPath("/*/entries[@symbolicName='" + name + "']/@value");

        Matcher macros = WEBSPHERE_MACROS.matcher(str);
        // After each substitution the matcher is rebuilt on the new string and scans from the
        // start. For example, "${ROOT}/java" with ROOT = "/opt/was" becomes "/opt/was/java", and
        // nested references resolve through the recursive call.
        while (macros.find()) {
            String value = findValue(str.substring(macros.start(1), macros.end(1)), context);
            str = str.substring(0, macros.start()) + value + str.substring(macros.end());
            macros = WEBSPHERE_MACROS.matcher(str);
        }

        return str;
    }

   @Override
	public void checkServerType(ServerDSLContext context) {
		// Only the presence of WAS.product is checked, so the version is empty and the domain list
		// is an empty array.
		if(fileExists(context, "properties", "version", "WAS.product")){
			containerInfo = new ContainerInfo(context.getRoot(), ServerType.WAS, new ServerVersion(), new File[0]);
		}
	}
}
