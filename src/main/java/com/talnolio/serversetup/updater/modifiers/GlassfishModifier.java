/*
 * Enables or disables JRebel for a GLASSFISH domain by changing the JVM arguments held in the
 * domain's config/domain.xml. Both the check and the change go through GlassFishXmlArgStore.
 * setJRebelEnabled returns the previewed XML as one ChangedFile whose source and destination are
 * both domain.xml.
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

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class GlassfishModifier extends AbstractModifier {

    @Override
    public boolean isJRebelEnabled(Domain domain, JRebel jrebel) throws IOException {
        File domainXmlFile = getDomainXml(domain.location);
        return jrebel.isEnabledIn(new GlassFishXmlArgStore(domainXmlFile));
    }

    @Override
    public List<ChangedFile> setJRebelEnabled(ServerDSLContext context, Domain domain, JRebel jrebel, boolean enabled, Properties envProperties, ProgressMonitor monitor) throws IOException {
        File domainXmlFile = getDomainXml(domain.location);
        JavaVM javaVM = domain.getSelectedJavaOrFallback();

        GlassFishXmlArgStore xmlStore = new GlassFishXmlArgStore(domainXmlFile);
        try {
            // Enabling asks the client for installation arguments for the domain's chosen JVM and
            // merges envProperties on top; disabling uses the undo arguments and ignores
            // envProperties.
            ArgChanges changes = enabled ? jrebel.getInstallationArguments(javaVM, monitor) : jrebel.getUndoInstallationArguments();
            if (enabled) {
                changes.merge(asArgChanges(envProperties));
            }
            String newBody = xmlStore.preview(changes);

            return Collections.singletonList(new ChangedFile(domainXmlFile, domainXmlFile, newBody, false));
        } catch (Exception e) {
            throw new CantProcessDomainException("Error changing jvm arguments", domain.location, e);
        }
    }

    private File getDomainXml(File domain) {
        File domainXml = new File(domain, "config/domain.xml");
        if (!domainXml.exists()) throw new NotFoundException("Can't find file [" + domainXml + ']');
        return domainXml;
    }

    @Override
    public boolean isVersionSupported(ContainerInfo serverInfo) {
        if (serverInfo.getType() == ServerType.GLASSFISH) {
            // Accepts versions for which versionBefore(3) is false and versionBefore(5) is true,
            // for example 3.x and 4.x.
            return !serverInfo.getVersion().versionBefore(3) && serverInfo.getVersion().versionBefore(5);
        }
        return false;
    }

    @Override
    public String toString() {
        return "Glassfish Modifier v1.0";
    }
}
