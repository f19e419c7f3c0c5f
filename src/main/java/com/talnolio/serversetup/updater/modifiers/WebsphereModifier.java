/*
 * Reads and rewrites the genericJvmArguments attribute of the first jvmEntries element in the
 * server.xml inside the domain folder, to turn JRebel on or off. isJRebelEnabled parses that
 * attribute as a command line and asks JRebel whether its arguments are present. setJRebelEnabled
 * computes install or undo changes and returns the rewritten XML as a ChangedFile; it does not
 * write the file itself. Only WebSphere (WAS) servers whose version is not before 6 are supported.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.updater.exceptions.CantProcessDomainException;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Sets the generic JVM arguments of a WebSphere server (the domain is the server folder).
 */
public class WebsphereModifier extends AbstractModifier {

    private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";

    @Override
    public boolean isJRebelEnabled(Domain domain, JRebel jrebel) throws IOException {
        // A server.xml without jvmEntries reports JRebel as disabled instead of failing, but a
        // missing server.xml still throws from getServerXml.
        Element jvmEntries = getJvmEntries(XmlUtil.loadXmlFile(getServerXml(domain)));
        return jvmEntries != null && jrebel.isEnabledIn(new StringArgStore(jvmEntries.getAttribute(GENERIC_JVM_ARGUMENTS)));
    }

    @Override
    public List<ChangedFile> setJRebelEnabled(ServerDSLContext context, Domain domain, JRebel jrebel, boolean enabled, Properties envProperties, ProgressMonitor monitor) throws IOException {
        File serverXml = getServerXml(domain);
        try {
            Document doc = XmlUtil.loadXmlFile(serverXml);
            Element jvmEntries = getJvmEntries(doc);
            if (jvmEntries == null) {
                throw new NotFoundException("No jvmEntries in [" + serverXml + ']');
            }
            // Enabling asks JRebel for install arguments for the domain's selected Java or its
            // fallback, reporting progress to the monitor; disabling uses the undo arguments.
            ArgChanges changes = enabled ? jrebel.getInstallationArguments(domain.getSelectedJavaOrFallback(), monitor) : jrebel.getUndoInstallationArguments();
            // Environment properties are merged only when enabling, so an undo never adds them.
            if (enabled) {
                changes.merge(asArgChanges(envProperties));
            }
            String oldArgs = jvmEntries.getAttribute(GENERIC_JVM_ARGUMENTS);
            // The new attribute value is a preview of the changes applied to the old string; only
            // the in-memory document changes.
            jvmEntries.setAttribute(GENERIC_JVM_ARGUMENTS, new StringArgStore(oldArgs).preview(changes));
            return Collections.singletonList(new ChangedFile(serverXml, serverXml, convertXmlDocToString(doc), false));
        } catch (Exception e) {
            // Any failure, including a missing jvmEntries element, is wrapped together with the
            // domain location.
            throw new CantProcessDomainException("Error changing jvm arguments", domain.location, e);
        }
    }

    private File getServerXml(Domain domain) {
        File serverXml = new File(domain.location, "server.xml");
        if (!serverXml.exists()) throw new NotFoundException("Can't find file [" + serverXml + ']');
        return serverXml;
    }

    private Element getJvmEntries(Document doc) {
        // Takes the first jvmEntries in document order; item(0) yields null when there is none,
        // and callers check for that.
        return (Element) doc.getElementsByTagName("jvmEntries").item(0);
    }

    @Override
    public boolean isVersionSupported(ContainerInfo serverInfo) {
        // Any server type other than WAS is rejected outright.
        if (serverInfo.getType() == ServerType.WAS) {
            return !serverInfo.getVersion().versionBefore(6);
        }
        return false;
    }

    @Override
    public String toString() {
        return "WebSphere Modifier v1.0";
    }
}
