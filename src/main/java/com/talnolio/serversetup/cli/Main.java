/*
 * Command-line entry point: parses options with commons-cli, copies them onto a Processor builder
 * and runs the processor it creates. main either prints help or calls process, and then removes
 * any temporary stub agent, on success and on each handled failure, exiting with a separate code
 * for each kind of failure. process checks option combinations, chooses how to confirm questions
 * and settles the agent jar path. In rollback mode without a valid agent it extracts a bundled
 * stub into a temp folder and records it in the static fakeAgent fields so that deleteFakeAgent
 * can remove it. Otherwise, when no path is given, it looks two folders above the running jar.
 */
package com.talnolio.serversetup.cli;

import com.talnolio.serversetup.cli.exceptions.ProcessorException;
import com.talnolio.serversetup.cli.terminal.AutoAcknowledger;
import com.talnolio.serversetup.cli.terminal.TerminalUserAcknowledger;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Main {

    /**
     * Used both for the default agent lookup and for the name of the bundled stub resource.
     */
    private static final String DEFAULT_JREBEL_FILE_NAME = "jrebel.jar";
    /**
     * Short option names, shared by getOptions (definition) and process (lookup).
     */
    public static final String OPTION_HELP = "h";
    public static final String OPTION_ROOT = "r";
    public static final String OPTION_AUTOACK = "y";
    public static final String OPTION_DRYRUN = "dr";
    public static final String OPTION_NOBACKUP = "nb";
    public static final String OPTION_DOMAINLIST = "d";
    public static final String OPTION_JREBELPATH = "jr";
    public static final String OPTION_VERBOSE = "v";
    public static final String OPTION_ALLDOMAINS = "all";
    public static final String OPTION_ROLLBACK = "rb";
    public static final String OPTION_REMOTING = "rt";
    public static final String OPTION_JAVAHOME = "jh";
    public static final String OPTION_JVMPARAM = "D";

    /**
     * Set only by makeTempCopyOfFakeAgent; while null, deleteFakeAgent has no file to remove.
     */
    private static volatile File fakeAgent;
    private static volatile File fakeAgentDir;

    public static void main(String... args) {
        if (args.length == 0) {
            printHelp();
            // Exits before parsing, since an empty argument list would fail anyway on the required
            // root option.
            System.exit(1);
        }

        CommandLineParser cliParser = new GnuParser();
        try {
            CommandLine commandLine = cliParser.parse(getOptions(), args);
            if (commandLine.hasOption(OPTION_HELP)) {
                printHelp();
            } else {
                process(commandLine);
            }
            // Cleanup runs on the success path too, so a stub made for rollback does not outlive a
            // normal run.
            deleteFakeAgent();
        } catch (ParseException ex) {
            deleteFakeAgent();
            System.err.println("Command line parsing failed. ERROR: " + ex.getMessage());
            // Exit codes tell the failures apart: 666 for parsing or option errors, 667 for
            // processor errors, 668 for a missing agent jar.
            System.exit(666);
        } catch (ProcessorException ex) {
            deleteFakeAgent();
            System.err.println("ERROR: " + ex.getMessage());
            System.exit(667);
        } catch (FileNotFoundException ex) {
            deleteFakeAgent();
            System.err.println("ERROR: " + ex.getMessage());
            System.exit(668);
        }
    }

    private static void deleteFakeAgent() {
        // The message is printed only when the file existed and was actually deleted.
        if (fakeAgent != null
                && FileUtils.deleteQuietly(fakeAgent))
            System.out.println("Deleted fake agent " + fakeAgent);

        // Removed as a separate step, because the stub lives inside this folder; deleteQuietly
        // deletes a folder together with its contents.
        FileUtils.deleteQuietly(fakeAgentDir);
    }

    private static void process(CommandLine cli) throws ParseException, FileNotFoundException {
        Processor.ProcessorBuilder builder = Processor.build();
        if (cli.hasOption(OPTION_ROOT)) {
            builder.setRoot(new File(cli.getOptionValue(OPTION_ROOT)));
        } else {
            throw new ParseException("You have to define the root folder for the server or its domain (the last one works not for all servers).");
        }
        if (cli.hasOption(OPTION_NOBACKUP)) {
            builder.disableBackup();
        }
        if (cli.hasOption(OPTION_JREBELPATH)) {
            builder.setJRebelPath(new File(cli.getOptionValue(OPTION_JREBELPATH)));
        }
        if (cli.hasOption(OPTION_REMOTING)) {
            builder.remote();
        }
        if (cli.hasOption(OPTION_DOMAINLIST)) {
            // The values are split on commas as set up in getOptions, so "-d a,b" passes ["a",
            // "b"].
            builder.setDomains(cli.getOptionValues(OPTION_DOMAINLIST));
        }
        if (cli.hasOption(OPTION_VERBOSE)) {
            builder.verbose();
        }
        if (cli.hasOption(OPTION_ALLDOMAINS)) {
            builder.allDomains();
        }
        if (cli.hasOption(OPTION_DRYRUN)) {
            builder.dryRun();
        }
        if (cli.hasOption(OPTION_JAVAHOME)) {
            builder.setJavaHome(cli.getOptionValue(OPTION_JAVAHOME));
        }
        if (cli.hasOption(OPTION_ROLLBACK)) {
            builder.rollback();
        }
        // With -y every question is answered yes; otherwise each one is asked on the terminal.
        if (cli.hasOption(OPTION_AUTOACK)) {
            builder.setAcknowledger(new AutoAcknowledger());
        } else {
            builder.setAcknowledger(new TerminalUserAcknowledger(System.out, new InputStreamReader(System.in)));
        }
        // Only checked on Linux and Mac and only for an explicit path; for example, "/opt/my
        // tools/jrebel.jar" is rejected.
        if (cli.hasOption(OPTION_JREBELPATH) && (OperatingSystem.isLinux() || OperatingSystem.isMac())) {
            for(char c : cli.getOptionValue(OPTION_JREBELPATH).toCharArray()) {
                if(Character.isWhitespace(c)) {
                    throw new ParseException("You're running on OS which doesn't work well with whitespace chars in paths. " +
                                             "Please make sure that the path to jrebel.jar does not contain whitespace character.");
                }
            }
        }
        // An explicit domain list and "all domains" exclude each other.
        if (cli.hasOption(OPTION_DOMAINLIST) && cli.hasOption(OPTION_ALLDOMAINS)) {
            throw new ParseException("You have defined both -"+OPTION_ALLDOMAINS+" and -"+ OPTION_DOMAINLIST +" options.");
        }

        // For example, "-Dfoo=bar" yields the property foo with the value bar.
        Properties jvmProperties = cli.getOptionProperties(OPTION_JVMPARAM);
        for (String s : jvmProperties.stringPropertyNames()) {
            String value = jvmProperties.getProperty(s);
            builder.addJVMProperty(s, value);
        }

        builder.setOut(System.out);
        builder.setErr(System.err);

        // In rollback mode without a valid agent the stub replaces any path given with -jr.
        if (builder.isRollbackMode() && !builder.isAgentValid()) {
            System.out.println("Rollback desires JRebel agent, you have not defined one thus a temp fake agent stub will be generated for the operation.");
            try {
                makeTempCopyOfFakeAgent();
            } catch (IOException ex) {
                throw new ParseException("Can't create a fake jrebel to be used for rollback, define a jrebel agent explicitly [" + ex.getMessage() + ']');
            }
            System.out.println("Generated fake agent " + fakeAgent.getAbsolutePath());
            builder.setJRebelPath(fakeAgent);
        }
        else {
            // Without -jr the default jar must exist; if it does not, FileNotFoundException
            // reaches main and exits with 668.
            if (!cli.hasOption(OPTION_JREBELPATH)) {
                builder.setJRebelPath(findJrebelJar());
            }
        }

        builder.create()
               .process();
    }

    private static File findJrebelJar() throws FileNotFoundException {
        // For example, a running jar at /opt/tool/lib/setup.jar leads to /opt/tool/jrebel.jar.
        File currentJar = FileUtils.toFile(Main.class.getProtectionDomain().getCodeSource().getLocation());
        File jRebelJarDir = currentJar.getParentFile().getParentFile();
        File jRebelJar = new File(jRebelJarDir, DEFAULT_JREBEL_FILE_NAME);
        if (!jRebelJar.isFile()) {
            throw new FileNotFoundException(DEFAULT_JREBEL_FILE_NAME + " could not be found");
        }

        return jRebelJar;
    }

    private static void printHelp() {
        printHeader();
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("Options:", getOptions());

    }

    private static void printHeader() {
        if (System.out != null) {
            System.out.println("The Utility to tune server containers to work with JRebel.\n" +
                               "Copyright (C) 2013 Example Vendor AS (http://www.vendor.example)");
            System.out.println("All questions and bugs please send to support@vendor.example");
            System.out.println();
        }
    }

    private static Options getOptions() {
        Options result = new Options();
        // This option has no long name.
        result.addOption(new Option(OPTION_JREBELPATH, null, true, "Path to the " + DEFAULT_JREBEL_FILE_NAME + " (by default the path is ../" + DEFAULT_JREBEL_FILE_NAME + ')'));
        result.addOption(new Option(OPTION_HELP, "?", false, "This list of options"));
        result.addOption(new Option(OPTION_DOMAINLIST, "domains", true, "List of domains to be processed to be used with JRebel, use \',\' as the name separator"));
        result.addOption(new Option(OPTION_ROOT, "root", true, "The Server or Domain root folder"));
        result.addOption(new Option(OPTION_NOBACKUP, "nobackup", false, "Disable backup of changed files"));
        result.addOption(new Option(OPTION_DRYRUN, "dryrun", false, "Write list of possible changed files for the container without any real writing operation"));
        result.addOption(new Option(OPTION_VERBOSE, "verbose", false, "Verbose"));
        result.addOption(new Option(OPTION_ALLDOMAINS, "alldomains", false, "Process all domains of a server"));
        result.addOption(new Option(OPTION_ROLLBACK, "rollback", false, "Rollback changes in server configuration"));
        result.addOption(new Option(OPTION_AUTOACK, "yes", false, "Positive acknowledgement for all questions"));
        result.addOption(new Option(OPTION_REMOTING, "remoting", false, "Prepare container for remote work"));
        result.addOption(new Option(OPTION_JAVAHOME, "javahome", true, "The java home to be used to start external java based processes"));

        // Two arguments split at the default '=' separator turn "-Dkey=value" into a key and a
        // value.
        Option property = OptionBuilder.withArgName("property=value")
                                  .hasArgs(2)
                                  .withValueSeparator()
                                  .withDescription("Set value to the given JVM property")
                                  .create(OPTION_JVMPARAM);
        result.addOption(property);

        // Lets one -d take a comma-separated list of any length.
        result.getOption(OPTION_DOMAINLIST).setArgs(Option.UNLIMITED_VALUES);
        result.getOption(OPTION_DOMAINLIST).setValueSeparator(',');
        // With root required, the parser itself throws a ParseException when -r is missing.
        result.getOption(OPTION_ROOT).setRequired(true);
        return result;
    }

    private static void makeTempCopyOfFakeAgent() throws IOException {
        // Resolved relative to this class's package inside the tool's own jar.
        final InputStream stream = Main.class.getResourceAsStream("fakeagent/" + DEFAULT_JREBEL_FILE_NAME);
        if (stream == null)
            throw new IOException("Can't find fake jrebel agent");

        // Created in the current working directory and named after the current time in hex; mkdir
        // fails if that folder already exists.
        File tempDir = new File(".tmp" + Long.toHexString(System.currentTimeMillis()));
        if (!tempDir.mkdir())
            throw new IOException("Can't make temp folder for fake agent");

        // Recorded before the copy, so cleanup also removes the folder if writing fails.
        fakeAgentDir = tempDir;
        // deleteOnExit deletes in reverse order of registration, so the file, registered after the
        // folder, is deleted before it.
        tempDir.deleteOnExit();
        fakeAgent = new File(tempDir, DEFAULT_JREBEL_FILE_NAME);
        fakeAgent.deleteOnExit();
        FileOutputStream outStream = new FileOutputStream(fakeAgent);
        try {
            IOUtils.copy(stream, outStream);
        } finally {
            // Both streams are closed whether or not the copy succeeds.
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(outStream);
        }
    }
}
