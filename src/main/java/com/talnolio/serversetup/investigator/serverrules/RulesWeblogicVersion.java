package com.talnolio.serversetup.investigator.serverrules;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;

import java.io.File;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RulesWeblogicVersion extends ServerRuleSet {

	/**
	 * At the server root - returns server version and all the domains for which
	 * info can be found
	 * @throws com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException If no weblogic.jar exists under wlserver*&#47;server&#47;lib
	 */
	public void rule_WeblogicVersion_ServerRoot() {
		processForServerFolder(getContext().getRoot());
	}

	private void processForServerFolder(File folder) {

		// The cast needs getContext() to be a ServerDSLContextImpl, otherwise a ClassCastException
		// is thrown. All navigation below uses this new context, not getContext().
		ServerDSLContext context = new ServerDSLContextImpl((ServerDSLContextImpl) getContext(), folder);

		// The wlserver* wildcard lets a version-suffixed install folder match.
		String version = context.gotoFolder("wlserver*", "server", "lib").openArchiveEntry("weblogic.jar!META-INF/MANIFEST.MF").findManifestProperty("Implementation-Version").getStringPartAfterChar(':');
		containerInfo = new ContainerInfo(context.getRoot(), ServerType.WEBLOGIC, new ServerVersion(version), processDomainRegistry(context));
	}

	public boolean rule_WebLogicVersion_DomainRoot() {
		String pathToServer;
		OperatingSystem os = getContext().getOS();
		switch (os) {
			case LINUX:
			case MAC_OS:
				// A line such as DOMAIN_HOME="/srv/dom" gives "/srv/dom" after the '=' split and
				// trim, and removeQuotes then strips the quotes.
				pathToServer = getContext().openTextFile("startWebLogic.sh").findStringForPattern(Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE)).getStringPartAfterChar('=').trim();
				break;
			case WINDOWS:
				pathToServer = getContext().openTextFile("startWebLogic.cmd").findStringForPattern(Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE)).getStringPartAfterChar('=').trim();
				break;
			default:
				// Any other OS returns false without touching containerInfo.
				return false;
		}

		processForServerFolder(checkFolderAndChangeIfNeed(new File(removeQuotes(pathToServer))));

		// Null here means domain-registry.xml was missing or could not be read or parsed.
		if (containerInfo.getDomainFolders() != null) {
			boolean foundTheDomainFolder = false;
			// File.equals compares path strings, not resolved locations.
			for (File f : containerInfo.getDomainFolders()) {
				if (getContext().getRoot().equals(f)) {
					foundTheDomainFolder = true;
					break;
				}
			}

			if (!foundTheDomainFolder) {
				// add new domain folder to the list of domains
				File[] oldDomainFolders = containerInfo.getDomainFolders();
				// The array grows by one, e.g. two registry domains become three, with the current
				// folder last.
				File[] newDomainFolders = new File[oldDomainFolders.length + 1];
				System.arraycopy(oldDomainFolders, 0, newDomainFolders, 0, oldDomainFolders.length);
				newDomainFolders[oldDomainFolders.length] = getContext().getRoot();
				// A new ContainerInfo is built with the same root, type and version, carrying the
				// extended array.
				containerInfo = new ContainerInfo(containerInfo.getRoot(), containerInfo.getType(), containerInfo.getVersion(), newDomainFolders);
			}
			return true;
		} else {
			// report that there's only single domain folder for Weblogic
			containerInfo = new ContainerInfo(containerInfo.getRoot(), containerInfo.getType(), containerInfo.getVersion(), new File[]{getContext().getRoot()});
			return true;
		}
	}

	/**
	 * Returns one File per domain element with a location attribute anywhere in the document, in
	 * document order. Any exception, such as a missing file, a parse error or an XPath error,
	 * makes it return null.
	 */
	private File[] processDomainRegistry(ServerDSLContext context) {
		try {
			String text = context.reset().openTextFile("domain-registry.xml").getOpenedTextFileAsString();
			Document xmlDoc = parseStringAsXMLDocument(text);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList domainList = (NodeList) xpath.evaluate("//domain[@location]", xmlDoc.getDocumentElement(), XPathConstants.NODESET);

			File[] result = new File[domainList.getLength()];
			for (int i = 0; i < domainList.getLength(); i++) {
				Element node = (Element) domainList.item(i);
				String path = node.getAttribute("location");
				result[i] = checkFolderAndChangeIfNeed(new File(path));
			}
			return result;

		} catch (Exception ex) {
			return null;
		}
	}

   @Override
	public void checkServerType(ServerDSLContext context) {
		if(fileExists(context, "wlserver*", "server", "lib", "weblogic.jar")){
			containerInfo = new ContainerInfo(context.getRoot(), ServerType.WEBLOGIC, new ServerVersion(), new File[0]);
		}
	}
}
