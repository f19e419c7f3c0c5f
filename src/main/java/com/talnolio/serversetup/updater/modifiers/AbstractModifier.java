/*
 * Shared base for the per-server modifiers that switch JRebel on or off. Subclasses report support
 * through isVersionSupported and describe their edits through setJRebelEnabled as ChangedFile
 * objects, and process runs the enabling path over every Domain of a container. The other helpers
 * load text templates, fill ${{name}} macros with quoted and raw paths, format XML and turn
 * properties into ArgChanges.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;
import com.talnolio.serversetup.updater.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.cli.StandaloneJRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public abstract class AbstractModifier {

    protected static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * Macro names used as ${{name}} in templates; each path comes in a batch-quoted form and in a
     * _raw unquoted form.
     */
    protected static final String MACROS_JREBEL_PATH = "jrebel_path";
    protected static final String MACROS_JREBEL_PATH_RAW = "jrebel_path_raw";
    protected static final String MACROS_ROOT = "root";
    protected static final String MACROS_ROOT_RAW = "root_raw";
    protected static final String MACROS_CURRENTFOLDER = "current_folder";
    protected static final String MACROS_CURRENTFOLDER_RAW = "current_folder_raw";
    protected static final String MACROS_ENVPROPS = "envprops";

    /**
     * Enables JRebel in every domain of the given container.
     */
    public List<ChangedFile> process(ServerDSLContext context, ContainerInfo containerInfo, File jrebel, Properties envProperties) throws IOException {
        List<ChangedFile> allChanges = new ArrayList<ChangedFile>();
        // One client wrapping the given jrebel file serves all domains; the results are
        // concatenated in domain order, with enabled set to true and no progress reporting.
        JRebel jrebelClient = new StandaloneJRebel(jrebel);

        for (Domain domain : Domains.getDomains(containerInfo)) {
            allChanges.addAll(setJRebelEnabled(context, domain, jrebelClient, true, envProperties, ProgressMonitor.NONE));
        }

        return allChanges;
    }

    public boolean isJRebelFake(JRebel jrebel) {
        // A null client counts as not fake; otherwise only a version string ending in -fake
        // returns true.
        return jrebel == null ? false : jrebel.getVersionString().endsWith("-fake");
    }

    public abstract boolean isVersionSupported(ContainerInfo serverInfo);

    /**
     * Check whether JRebel is enabled/disabled
     * for that particular domain.
     */
    public abstract boolean isJRebelEnabled(Domain domain, JRebel jrebel) throws IOException;

    public abstract List<ChangedFile> setJRebelEnabled(ServerDSLContext context, Domain domain, JRebel jrebel, boolean enabled, Properties envProperties, ProgressMonitor monitor) throws IOException;

    public ChangedFile makeChangedFileAtTheSameFolder(File fileOrAnyFileIntAFolder, String newFileName, String newContent, boolean exec) {
        Assertion.notNull(fileOrAnyFileIntAFolder);
        // The folder is the argument itself if it is a directory, else its parent. The original
        // defaults to the argument when it is a file, but an existing target wins: given
        // bin/run.sh and run-jrebel.sh, an existing bin/run-jrebel.sh becomes the original,
        // otherwise run.sh does. A null newFileName leaves no destination, which makes the change
        // a removal.
        File folder = fileOrAnyFileIntAFolder.isDirectory() ? fileOrAnyFileIntAFolder : fileOrAnyFileIntAFolder.getParentFile();
        File newFile = newFileName == null ? null : new File(folder, newFileName);
        File oldFile = fileOrAnyFileIntAFolder.isDirectory() ? null : fileOrAnyFileIntAFolder;

        if (newFile != null && newFile.exists()) {
            oldFile = newFile;
        }

        return new ChangedFile(oldFile, newFile, newContent, exec);
    }

    /**
     * Only a space triggers quoting, and the whole value is wrapped: C:\My Server becomes "C:\My
     * Server", while C:\srv is returned unchanged.
     */
    public static String prepareStringForBatch(String value) {
        Assertion.notNull(value);
        String result = value;

        // quote all the values that have spaces
        if (value.indexOf(' ') >= 0) result = '"' + result + '"';

        return result;
    }

    public String loadtextResource(String resourceName) throws IOException {
        Assertion.notNull(resourceName);
        // A relative name resolves against the package of the runtime subclass, and a missing
        // resource raises FileNotFoundException; the stream is read as UTF-8 and closed even when
        // reading fails.
        InputStream is = this.getClass().getResourceAsStream(resourceName);
        if (is == null) {
            throw new FileNotFoundException("Can't find resource '" + resourceName + '\'');
        }
        try {
            return IOUtils.toString(is, "UTF8");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    // takes resources like aaa ${{macros}} bbb and replaces
    // the ${{macros}} with the value
    public String replaceMacroses(String source, Set<Macros> macroses) {
        Assertion.notNulls(source, macroses);

        String modified = source;
        for (Macros macros : macroses) {
            // Every occurrence of each placeholder is replaced; placeholders that have no matching
            // macro stay in the text.
            modified = modified.replace("${{" + macros.getName() + "}}", macros.getValue());
        }

        return modified;
    }

    public static List<String> split(String text) {
        Assertion.notNull(text);
        List<String> result = new ArrayList<String>();
        // String.split drops trailing empty strings, so a\nb\n\n gives [a, b].
        String[] split = text.split("\n");
        for (String line : split) result.add(line);
        return result;
    }

    protected Set<Macros> prepareMacroses(File domainFolder, File startupFolder, File jrebel, Properties envProperties) {
        Assertion.notNulls(domainFolder, startupFolder, jrebel);
        Set<Macros> macroses = new HashSet<Macros>();
        // Each path is made absolute and normalized with no trailing separator; for example,
        // folder /opt/my server gives root "/opt/my server" and root_raw /opt/my server.
        macroses.add(new Macros(MACROS_ROOT, prepareStringForBatch(FilenameUtils.normalizeNoEndSeparator(domainFolder.getAbsolutePath()))));
        macroses.add(new Macros(MACROS_ROOT_RAW, FilenameUtils.normalizeNoEndSeparator(domainFolder.getAbsolutePath())));
        macroses.add(new Macros(MACROS_CURRENTFOLDER, prepareStringForBatch(FilenameUtils.normalizeNoEndSeparator(startupFolder.getAbsolutePath()))));
        macroses.add(new Macros(MACROS_CURRENTFOLDER_RAW, FilenameUtils.normalizeNoEndSeparator(startupFolder.getAbsolutePath())));
        macroses.add(new Macros(MACROS_JREBEL_PATH, prepareStringForBatch(FilenameUtils.normalizeNoEndSeparator(jrebel.getAbsolutePath()))));
        macroses.add(new Macros(MACROS_JREBEL_PATH_RAW, FilenameUtils.normalizeNoEndSeparator(jrebel.getAbsolutePath())));
        macroses.add(new Macros(MACROS_ENVPROPS, StringUtils.propertiesInJavaCLIFormat(envProperties)));
        return macroses;
    }

    public String convertXmlDocToString(Document doc) throws Exception {
        Assertion.notNull(doc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // A new transformer is created on each call, and its output leaves out the XML
        // declaration.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    protected ArgChanges asArgChanges(Properties props) {
        ArgChanges argChanges = new ArgChanges();
        // propertyNames also covers keys from the Properties defaults; each key must be a String
        // and becomes one Arg.property entry.
        for (Object key : Collections.list(props.propertyNames())) {
            String sKey = (String)key;
            argChanges.add(Arg.property(sKey, props.getProperty(sKey)));
        }
        return argChanges;
    }
}
