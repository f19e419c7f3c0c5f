/*
 * Adds a JRebel block to the end of a WebLogic domain's bin/setDomainEnv.cmd or .sh. createScript
 * fills in the macros of the OS template and takes the template's first and last lines as markers.
 * It copies the existing script without any earlier marked block, then appends the new block, so
 * repeated runs leave a single block. isJRebelEnabled looks for the begin marker line. Only
 * WebLogic 9 and later is supported.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Appends a JRebel block to the domain's setDomainEnv script; the block is delimited by the first and the last line of
 * the template, and an earlier block is replaced.
 */
public class WeblogicModifier extends ScriptBasedModifier {

    @Override
    protected ChangedFile createScript(ServerDSLContext context, Domain domain, Set<Macros> macroses, ProgressMonitor monitor) throws IOException {
        File scriptFile = getScriptFile(domain, context.getOS());
        // Trimming drops blank lines around the template, so the first and last list entries are
        // the marker lines themselves.
        List<String> block = split(replaceMacroses(loadtextResource(getResource(context.getOS())), macroses).trim());
        String beginMarker = block.get(0);
        String endMarker = block.get(block.size() - 1);

        StringBuilder text = new StringBuilder();
        boolean inBlock = false;
        // Lines from the begin marker through the end marker are dropped, markers included, and
        // every kept line is rewritten with one \n. For example, lines A, begin, X, end, B yield A
        // and B, followed by the new block.
        for (String line : split(FileUtils.readFileToString(scriptFile, CHARSET_UTF8))) {
            if (line.equals(beginMarker)) {
                inBlock = true;
            } else if (inBlock) {
                inBlock = !line.equals(endMarker);
            } else {
                text.append(line).append('\n');
            }
        }
        for (String line : block) {
            text.append(line).append('\n');
        }
        return ChangedFile.newOrModification(scriptFile, text.toString(), true);
    }

    private static String getResource(OperatingSystem os) {
        return OperatingSystem.WINDOWS == os ? "weblogic_windows.txt" : "weblogic_linux.txt";
    }

    @Override
    protected File getScriptFile(Domain domain, OperatingSystem os) {
        File scriptFile = new File(domain.location, "bin/setDomainEnv" + (OperatingSystem.WINDOWS == os ? ".cmd" : ".sh"));
        // Throws rather than creating the file, so a domain without this script fails with
        // NotFoundException.
        if (!scriptFile.isFile()) throw new NotFoundException("Can't find file [" + scriptFile + ']');
        return scriptFile;
    }

    @Override
    public boolean isJRebelEnabled(Domain domain, JRebel jrebel) {
        // The OS comes from the running process, not from a context, and the marker comes from the
        // template as loaded, before any macro replacement.
        OperatingSystem os = OperatingSystem.current();
        try {
            String beginMarker = split(loadtextResource(getResource(os))).get(0);
            // Only whole lines match, and a missing script or unreadable template gives false
            // instead of an error.
            return split(FileUtils.readFileToString(getScriptFile(domain, os), CHARSET_UTF8)).contains(beginMarker);
        } catch (IOException | NotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isVersionSupported(ContainerInfo serverInfo) {
        if (serverInfo.getType() == ServerType.WEBLOGIC) {
            return !serverInfo.getVersion().versionBefore(9);
        }
        return false;
    }

    @Override
    public String toString() {
        return "WebLogic Modifier v1.0";
    }
}
