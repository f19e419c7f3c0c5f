/*
 * Enables JRebel for JETTY containers from 5 through the 9 line by writing bin/run-jrebel.bat on
 * Windows or bin/run-jrebel.sh elsewhere, filled from jetty_windows.txt or jetty_linux.txt. The
 * inherited ScriptBasedModifier flow supplies the macros, and disabling removes the script.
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

public class JettyModifier extends ScriptBasedModifier {

    @Override
    protected ChangedFile createScript(ServerDSLContext context, Domain domain, Set<Macros> macroses, ProgressMonitor monitor) throws IOException {
        String resource = OperatingSystem.WINDOWS == context.getOS() ? "jetty_windows.txt" : "jetty_linux.txt";
        String template = loadtextResource(resource);
        String script = replaceMacroses(template, macroses);
        return ChangedFile.newOrModification(getScriptFile(domain, context.getOS()), script, true);
    }

    @Override
    protected File getScriptFile(Domain domain, OperatingSystem os) {
        String scriptName = "run-jrebel";
        String extension = OperatingSystem.WINDOWS == os ? ".bat" : ".sh";
        // The path depends only on the container root and the OS, so every domain of a container
        // maps to one script.
        return new File(domain.containerInfo.getRoot(), "bin/" + scriptName + extension);
    }

    @Override
    public boolean isVersionSupported(ContainerInfo serverInfo) {
        if (serverInfo.getType() == ServerType.JETTY) {
            // The versionAfter(9, 999, 999, 999, 999) bound admits any 9.x release, such as 9.4,
            // but rejects 10.0.
            return !serverInfo.getVersion().versionBefore(5) && !serverInfo.getVersion().versionAfter(9, 999, 999, 999, 999);
        }
        return false;
    }

    @Override
    public String toString() {
        return "Jetty Modifier v1.0";
    }
}
