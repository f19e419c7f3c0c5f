/*
 * Enables JRebel for JBOSS containers from version 4 on by generating a launcher script in the
 * container's bin folder from a template chosen by version and OS. The inherited
 * ScriptBasedModifier flow supplies the macros, and disabling removes that script.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JBossModifier extends ScriptBasedModifier {

    @Override
    protected ChangedFile createScript(ServerDSLContext context, Domain domain, Set<Macros> macroses, ProgressMonitor monitor) throws IOException {
        String template = loadtextResource(getResourceForVersionAndOS(context, domain.containerInfo));
        String script = replaceMacroses(template, macroses);
        return ChangedFile.newOrModification(getScriptFile(domain, context.getOS()), script, true);
    }

    private String getResourceForVersionAndOS(ServerDSLContext context, ContainerInfo serverInfo) {
        // Versions before 7 share the 456 template: a 6.x server on Windows loads
        // jboss_456_windows.txt, while a 7.x server on Linux loads jboss_7_linux.txt.
        String resource = "jboss_" + (serverInfo.getVersion().versionBefore(7) ? "456" : "7");
        resource += OperatingSystem.WINDOWS == context.getOS() ? "_windows.txt" : "_linux.txt";
        return resource;
    }

    @Override
    protected File getScriptFile(Domain domain, OperatingSystem os) {
        String scriptName = domain.containerInfo.getVersion().versionBefore(7) ? "run-jrebel" : "standalone-jrebel";
        // Windows gets .bat before version 7 and .cmd from 7 on, and other systems get .sh. The
        // script sits under getRoot() rather than the domain location, so every domain of the
        // container maps to the same file.
        String extension = OperatingSystem.WINDOWS == os ? (domain.containerInfo.getVersion().versionBefore(7) ? ".bat" : ".cmd") : ".sh";
        return new File(domain.containerInfo.getRoot(), "bin/" + scriptName + extension);
    }

    @Override
    public boolean isVersionSupported(ContainerInfo serverInfo) {
        if (serverInfo.getType() == ServerType.JBOSS) {
            return !serverInfo.getVersion().versionBefore(4);
        }
        return false;
    }

    @Override
    public String toString() {
        return "JBoss AS Modifier v1.0";
    }
}
