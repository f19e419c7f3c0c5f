/*
 * Base for modifiers that enable JRebel through a separate launcher script rather than by editing
 * server config. setJRebelEnabled either returns a removal of the script from getScriptFile, or
 * builds the JRebel arguments, puts them in the single jrebel_args macro and lets the subclass's
 * createScript fill its template. isJRebelEnabled only checks that the script exists.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public abstract class ScriptBasedModifier extends AbstractModifier {

    protected static final String MACROS_JREBEL_ARGS = "jrebel_args";

    @Override
    public List<ChangedFile> setJRebelEnabled(ServerDSLContext context, Domain domain, JRebel jrebel, boolean enabled, Properties envProperties, ProgressMonitor monitor) throws IOException {
        List<ChangedFile> changedFiles = new ArrayList<ChangedFile>();
        File scriptFile = getScriptFile(domain, context.getOS());

        if (!enabled) {
            changedFiles.add(ChangedFile.removal(scriptFile, true));
        } else {
            JavaVM javaVM = domain.getSelectedJavaOrFallback();

            String jrebelArgs = evaluateJRebelArgs(jrebel, javaVM, envProperties, monitor);
            // Only the jrebel_args macro is passed to createScript, and replaceMacroses leaves any
            // other placeholder in a template as it is.
            Set<Macros> macroses = Collections.singleton(new Macros(MACROS_JREBEL_ARGS, jrebelArgs));
            ChangedFile changedFile = createScript(context, domain, macroses, monitor);
            changedFiles.add(changedFile);
        }
        
        return changedFiles;
    }

    @Override
    public boolean isJRebelEnabled(Domain domain, JRebel jrebel) {
        // Existence of the script for the OS this code runs on is the only test; the jrebel client
        // is not consulted.
        return getScriptFile(domain, OperatingSystem.current()).exists();
    }

    protected abstract ChangedFile createScript(ServerDSLContext context, Domain domain, Set<Macros> macroses, ProgressMonitor monitor) throws IOException;

    protected abstract File getScriptFile(Domain domain, OperatingSystem os);

    protected String evaluateJRebelArgs(JRebel jrebel, JavaVM javaVM, Properties envProperties, ProgressMonitor monitor) {
        try {
            ArgChanges changes = jrebel.getInstallationArguments(javaVM, monitor);
            changes.merge(asArgChanges(envProperties));
            // The arguments are rendered as one string, quoted when the running machine is
            // Windows, and any failure is rethrown as an unchecked RuntimeException.
            ArgFormatter formatter = OperatingSystem.isWindows() ? ArgFormatter.QUOTED : ArgFormatter.ID;
            return new StringArgStore("", formatter, false).preview(changes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
