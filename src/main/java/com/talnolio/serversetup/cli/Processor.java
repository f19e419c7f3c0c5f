/*
 * Sets up a server installation to run with jrebel.jar, or undoes that setup, using settings
 * gathered in a builder that locks once it creates a Processor. process() checks the settings and
 * asks RuleSolver to recognize exactly one container under the root. It then gets a modifier from
 * ModifierFactory and, for domain-based servers, narrows the container to the chosen domains.
 * After that it either writes the modifier's changed files with dated .jr.bak backups, or rolls
 * them back by deleting or restoring them. Steps that change files are confirmed through the
 * UserAcknowledger, and a dry run skips every write, delete and restore. The detected container
 * and the change list stay in fields after a run so callers can read them.
 */
package com.talnolio.serversetup.cli;

import com.talnolio.serversetup.cli.exceptions.ProcessorException;
import com.talnolio.serversetup.cli.terminal.UserAcknowledger;
import com.talnolio.serversetup.cli.utils.InputStreamConsumer;
import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;
import com.talnolio.serversetup.updater.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;

/**
 * One instance runs process(). The builder it holds is locked, so its settings cannot change, and
 * run results go into volatile fields that another thread can read.
 */
public class Processor {

  /**
   * Length limit passed to StringUtils.shortStr for each path shown in rollback messages.
   */
  private final static int MAX_PATHLEN = 64;
    
  
  /**
   * This is the locked builder itself, not a copy. Processor reads its private fields directly
   * because ProcessorBuilder is a nested class.
   */
  private final ProcessorBuilder configuration;
  /**
   * process() resets it to null at the start of each run and then sets it to the single recognized
   * container. Being volatile, a reader on another thread sees the latest reference.
   */
  private volatile ContainerInfo lastContainerInfo;
  /**
   * Stays null until doRollback or doModify stores the modifier's change list. It is replaced on
   * every run.
   */
  private volatile List<ChangedFile> changedFiles;
  

  /**
   * Pairs a backup file with the numeric sort key that findLastBackupCopy builds from its name.
   * Instances order ascending by that key.
   */
  private static final class SortableNumeredFile implements Comparable<SortableNumeredFile> {

    private final long index; 
    private final File file;
    
    public SortableNumeredFile(long index, File file) {
      this.index = index;
      this.file = file;
    }

    public long getIndex() {
      return index;
    }

    public File getFile() {
      return file;
    }
    

    /**
     * Compares explicitly instead of subtracting, because casting the difference of two long keys
     * to int could overflow and flip the sign.
     */
    public int compareTo(SortableNumeredFile o) {
      return index < o.index ? -1 : index == o.index ? 0 : 1 ;
    }
    
  }
  
  /**
   * Collects settings through chained calls. After create(), every setter throws
   * IllegalStateException through assertNotLocked. Path setters validate at once, while checks
   * that depend on the mode wait for checkData.
   */
  public static class ProcessorBuilder {
    private File jrebelPath;
    private File root;
    private String[] domainNames;
    
    private boolean dryRun;
    private boolean rollback;
    private boolean disableBackup;

    private boolean remote;

    /**
     * Set only by create() and never cleared, so one builder yields at most one Processor.
     */
    private boolean locked;
    
    /**
     * A null stream silences the matching print helper instead of failing.
     */
    private PrintStream outStream = null;
    private PrintStream errStream = null;
    
    private boolean verbose;
    
    private boolean processAllDomains;
    
    private UserAcknowledger acknowledger;
    
    /**
     * When this stays null, the bootstrap step looks for a java home among the container's extra
     * properties, then offers the running JVM's home.
     */
    private String javaHome = null;
    
    /**
     * Copied into the Properties handed to the modifier. A second call with the same name replaces
     * the earlier value.
     */
    private final Map<String, String> jvmProperties = new HashMap<String, String>();

    
    private ProcessorBuilder() {
    }

    private void assertNotLocked() {
      if (locked)
        throw new IllegalStateException("An Attempt to use a closed builder");
    }
    
    public ProcessorBuilder addJVMProperty(String name, String value) {
      assertNotLocked();
      if (name == null) throw new NullPointerException("Name is null");
      if (value == null) throw new NullPointerException("Value is null");
      jvmProperties.put(name, value);
      return this;
    }

    public boolean isRollbackMode() {
      return rollback;
    }

    public boolean isAgentValid() {
    	return jrebelPath != null && jrebelPath.isFile();
    }

    /**
     * An empty array counts as not defined, so setDomains() with no names falls back to the
     * all-domains flag.
     */
    public boolean isDomainNamesDefined() {
    	return domainNames != null && domainNames.length > 0; 
    }
    
    public ProcessorBuilder setJavaHome(String javaHomePath) {
      assertNotLocked();
      this.javaHome = javaHomePath;
      return this;
    }
    
    public ProcessorBuilder allDomains() {
      assertNotLocked();
      this.processAllDomains = true;
      return this;
    }
    
    public ProcessorBuilder verbose() {
      assertNotLocked();
      this.verbose = true;
      return this;
    }
    
    public ProcessorBuilder remote() {
      assertNotLocked();
      this.remote = true;
      return this;
    }
    
    public ProcessorBuilder setOut(PrintStream out) {
      assertNotLocked();
      Assertion.notNull(out);
      this.outStream = out;
      return this;
    }
    
    public ProcessorBuilder setErr(PrintStream out) {
      assertNotLocked();
      Assertion.notNull(out);
      this.errStream = out;
      return this;
    }
    
    
    /**
     * A path that is not an existing regular file raises ParseException here, so a bad jar path is
     * reported as a command-line error.
     */
    public ProcessorBuilder setJRebelPath(File path) throws ParseException {
      assertNotLocked();
      Assertion.notNull(path);
      if (!path.isFile()) throw new ParseException("Can't find the jrebel.jar for the path [" + FilenameUtils.normalize(path.getAbsolutePath()) + ']');
      this.jrebelPath = path;
      return this;
    }
    
    public ProcessorBuilder setRoot(File path) throws ParseException {
      assertNotLocked();
      Assertion.notNull(path);
      if (!path.isDirectory()) throw new ParseException("Can't find the root folder [" + path.getAbsolutePath() + ']');
      this.root = path;
      return this;
    }
    
    /**
     * Cloned so that later changes to the caller's array cannot alter the selection.
     */
    public ProcessorBuilder setDomains(String... names) {
      assertNotLocked();
      Assertion.notNulls(new Object[] { names });
      this.domainNames = names.clone();
      return this;
    }
    
    public ProcessorBuilder rollback() {
      assertNotLocked();
      this.rollback = true;
      return this;
    }
    
    /**
     * Not null-checked here. doModify always calls it, and doRollback calls it outside dry runs,
     * so it must be set before process.
     */
    public ProcessorBuilder setAcknowledger(UserAcknowledger acknowledger) {
      assertNotLocked();
      this.acknowledger = acknowledger;
      return this;
    }
    
    public ProcessorBuilder dryRun() {
      assertNotLocked();
      this.dryRun = true;
      return this;
    }

    public ProcessorBuilder disableBackup() {
      assertNotLocked();
      this.disableBackup = true;
      return this;
    }

    /**
     * Locks before constructing, so the builder cannot be reused even if the constructor throws.
     */
    public Processor create() {
      assertNotLocked();
      locked = true;
      return new Processor(this);
    }
    
  }

  
  /**
   * Valid only after process has reached doRollback or doModify. Before that changedFiles is null,
   * and Collections.unmodifiableList throws NullPointerException.
   */
  public List<ChangedFile> getChangeList() {
    return Collections.unmodifiableList(changedFiles);
  }
  
  public static ProcessorBuilder build() {
    return new ProcessorBuilder();
  }
  
  /**
   * Initializes the client adapter if needed, once per Processor, before any processing starts.
   */
  private Processor (ProcessorBuilder configuration) {
    SimpleJRebelClientAdapter.initIfMissing();
    this.configuration = configuration;
  }

  public ContainerInfo getLastContainerInfo() {
    return lastContainerInfo;
  }
  
  
  /**
   * For domain-based servers, turns the detected domain folders into the set to process. Named
   * domains take precedence over the all-domains flag, and each name must exactly equal a folder
   * name (first match wins). An unknown name, or no detected domains at all, throws. With neither
   * names nor the flag the set is empty, which the caller treats as an error. Duplicate names
   * collapse because the result is a HashSet, whose order is unspecified. Non-domain servers get
   * an empty set.
   */
  private Collection<File> getDomainsForProcessing(ContainerInfo containerInfo, ProcessorBuilder cfg) {
    if (containerInfo.getType().isDomainBased()) {
    	Set<File> domainsToProcess = new HashSet<File>();
    	File[] detectedDomains = containerInfo.getDomainFolders();
    	if (detectedDomains == null) {
    	  throw new ProcessorException("Can't find any domain for the server, may be the root is wrong or the configuration is not supported.");
    	}
    	if (detectedDomains.length == 0) {
    	  throw new ProcessorException("Can't find any domain for the server, may be the root is wrong or the configuration is not supported.");
    	}

    	if (cfg.isDomainNamesDefined()) {
    		for (String domainName : cfg.domainNames) {
    			File detectedDomain = null;
    			for (File f : detectedDomains) {
    				if (f.getName().equals(domainName)) {
    					detectedDomain = f;
    					break;
    				}
    			}
    			printExtra("Detected domain for name '" + domainName + "' -> " + (detectedDomain == null ? "Not Found!" : FilenameUtils.normalize(detectedDomain.getAbsolutePath())));
    			if (detectedDomain == null) throw new ProcessorException("Can't find domain folder for name '" + domainName + '\'');
    			domainsToProcess.add(detectedDomain);
    		}
    		return domainsToProcess;
    	} 
	    if (cfg.processAllDomains) domainsToProcess.addAll(Arrays.asList(detectedDomains));
    	
	    return domainsToProcess;
    }
    return Collections.emptySet();
  }

  /**
   * Builds the environment for the modifier by setting the remote flag first and then copying
   * every user JVM property, so a user property with the same key overrides the flag. An
   * IOException, a null result and an empty result all become ProcessorException, so callers
   * always receive a non-empty list.
   */
  private List<ChangedFile> getListOfChanges(ContainerInfo info, AbstractModifier modifier) {
    ServerDSLContext context = new ServerDSLContextImpl(info.getRoot());
    List<ChangedFile> changed = null;
    try {
      Properties envProperties = new Properties();
      if (configuration.remote) {
        envProperties.setProperty("rebel.remoting_plugin" , "true");
      }
      for (String s : configuration.jvmProperties.keySet()) {
        String value = configuration.jvmProperties.get(s);
        envProperties.setProperty(s, value);
      }
      changed = modifier.process(context, info, configuration.jrebelPath, envProperties);
    } catch (IOException ex) {
      throw new ProcessorException("Can't prepare for usage with jrebel for an exception [" + ex.getMessage() + ']', ex);
    } 
    if (changed == null || changed.isEmpty())
      throw new ProcessorException("Impossible to prepare for usage with jrebel. The Application couldn't find configuration files, may be there were some changes in configuration.");
    return changed;
  }



  /**
   * Shorthand that picks the backup name and also copies the file.
   */
  private static File makeBackupFileCopy(File fileToBackup) {
    return makeBackupFileCopy(fileToBackup, true);
  }
  
  
  /**
   * Removes each sibling whose name starts with the file's name and ends in .jr.bak, without
   * descending into subfolders (falseFileFilter). A failed delete is reported and skipped rather
   * than thrown, so the rollback goes on.
   */
  private void deleteAllBackupFiles(File file) {
    String filename = file.getName();
    Collection<File> files = FileUtils.listFiles(file.getParentFile(), new WildcardFileFilter(filename + "*.jr.bak"), FileFilterUtils.falseFileFilter());
    for (File f : files) {
       String filePath = FilenameUtils.normalize(f.getAbsolutePath());
       printExtra("Deleting backup file " + filePath);
       if (!f.delete()) printInfo("Can't delete backup file " + filePath);
    }
  }

  /**
   * Picks the backup to restore from the siblings named <name>*.jr.bak. An exact
   * <name>.last.jr.bak wins outright. Otherwise dated names become sort keys, and the first entry
   * of the ascending sort is used. A lone candidate is returned without checking its name, names
   * matching neither pattern are ignored, and null means nothing was found.
   */
  private File findLastBackupCopy(File file) {
    String filename = file.getName();
    String absoluteLast = filename + ".last.jr.bak";
    Collection<File> files = FileUtils.listFiles(file.getParentFile(), new WildcardFileFilter(filename + "*.jr.bak"), FileFilterUtils.falseFileFilter());
    
    // Matches name.dd_MM_yy.jr.bak as written by makeBackupFileCopy. The groups are day, month and
    // year, in that order.
    Pattern fileOnlyDataPattern = Pattern.compile("^.*\\.(\\d\\d)_(\\d\\d)_(\\d\\d)\\.jr.bak$", Pattern.CASE_INSENSITIVE);
    // Matches name.dd_MM_yy.N.jr.bak, the counter form written when the plain dated name already
    // existed.
    Pattern fileDataWithNumberPattern = Pattern.compile("^.*\\.(\\d\\d)_(\\d\\d)_(\\d\\d)\\.(\\d+)\\.jr.bak$", Pattern.CASE_INSENSITIVE);
    
    File absoluteLastFile = null;
    File maxBackupVersionFile = null;
    
    if (!files.isEmpty()) {
        // With a single candidate nothing is parsed, so even an unrecognized name is returned.
        if (files.size() == 1) {
        	maxBackupVersionFile = files.iterator().next();
        } else {
          List<SortableNumeredFile> listToBeSorted = new ArrayList<SortableNumeredFile>();
          for (Iterator<File> fileIterator = files.iterator(); fileIterator.hasNext(); ) {
            File f = fileIterator.next();
            String fileName = f.getName();
            
            if (absoluteLast.equals(fileName)) {
          	  absoluteLastFile = f;
          	  continue;
            }
            
            Matcher matcher = fileOnlyDataPattern.matcher(fileName);
            Matcher matcherWithNumber = fileDataWithNumberPattern.matcher(fileName);
            
            // sort key packed from year, month, day and the optional sequence number
            long index = -1;
            
            if (matcher.find()) {
              long day = Long.parseLong(fileName.substring(matcher.start(1), matcher.end(1)));
              long month = Long.parseLong(fileName.substring(matcher.start(2), matcher.end(2)));
              long year = Long.parseLong(fileName.substring(matcher.start(3), matcher.end(3)));
              
              // The key is year·2^32 + month·2^24 + day·2^16 + counter. For digits 05, 03 and 24
              // that gives 103079215104 + 50331648 + 327680 = 103129874432, and the .2 variant
              // adds 2. The year occupies the highest bits, so it decides the order before month
              // and day.
              index = (year  << 32) | (month  << 24) | (day  << 16);
            } else if (matcherWithNumber.find()) {
              long day = Long.parseLong(fileName.substring(matcherWithNumber.start(1), matcherWithNumber.end(1)));
              long month = Long.parseLong(fileName.substring(matcherWithNumber.start(2), matcherWithNumber.end(2)));
              long year = Long.parseLong(fileName.substring(matcherWithNumber.start(3), matcherWithNumber.end(3)));
              long number = Long.parseLong(fileName.substring(matcherWithNumber.start(4), matcherWithNumber.end(4)));
              index = (year  << 32) | (month  << 24) | (day  << 16) | number;
            }
            // The key stays -1 when neither pattern matched, which keeps that file out of the
            // sort.
            if (index >= 0) listToBeSorted.add(new SortableNumeredFile(index, f));
          }
          
          Collections.sort(listToBeSorted);
          
          if (!listToBeSorted.isEmpty()) {
            maxBackupVersionFile = listToBeSorted.get(0).getFile();
          }
          
        }
    }
    
    // The exact .last backup takes precedence over the sorted choice.
    return  absoluteLastFile == null ? maxBackupVersionFile : absoluteLastFile;
  }

  /**
   * Returns the backup File for fileToBackup, or null when that is not an existing regular file.
   * The first candidate is <name>.<dd_MM_yy>.jr.bak. If it exists, counters 1 to 9999 are tried,
   * giving names like server.xml.<date>.1.jr.bak, and a fixed last name is used when all are
   * taken. With allowSave false only the name is chosen. A failed copy throws ProcessorException.
   */
  private static File makeBackupFileCopy(File fileToBackup, boolean allowSave) {
    File result = null;
    if (fileToBackup.isFile()) {
      // The date is formatted as day, month and two-digit year, the same field order the
      // findLastBackupCopy patterns read.
      String date = new SimpleDateFormat("dd_MM_yy").format(new Date());
      String backupfileName = fileToBackup.getName() + '.' + date;
      result = new File(fileToBackup.getParentFile(), backupfileName + ".jr.bak");
      if (result.exists()) {
      	// Each taken counter resets result to null, so a null result after the loop means every
      	// numbered name already existed.
      	for (int i = 1; i < 10000; i++) {
          result = new File(fileToBackup.getParentFile(), backupfileName + '.' + i + ".jr.bak");
          if (!result.exists()) break;
          result = null;
        }
      	if (result == null) result = new File(fileToBackup.getParentFile(), backupfileName + '.' + ".last.jr.bak");
      }
      if (allowSave) {
    	try {
          FileUtils.copyFile(fileToBackup, result);
        } catch (IOException ex) {
          throw new ProcessorException("Can't backup file " + FilenameUtils.normalize(fileToBackup.getAbsolutePath()) + " as " + FilenameUtils.normalize(result.getAbsolutePath()));
        }
      }
    }
    return result;
  }
  
  /**
   * Reads lastContainerInfo, not info, for the domain lookup and the rebuilt container, so it must
   * run after process sets that field; process passes that same object as info. An empty selection
   * prints the detected tree and then throws.
   */
  private ContainerInfo checkAndPrepareDomains(ContainerInfo info) {
  	ContainerInfo result;
    if (info.getType().isDomainBased()) {
    	Collection<File> domainsToProcess = getDomainsForProcessing(lastContainerInfo, configuration);
    	if (domainsToProcess.isEmpty()) {
    		printServerTree(info);
    		throw new ProcessorException("Agent installation failed. No domain name specified. Either use -all to apply to all domains, or specify domain names using -d argument.");
    	}
    	printExtra("Domains to be processed");
    	printExtra("----------------------------");
    	for (File f : domainsToProcess) {
    		printExtra(f.getName() + " -> "  + FilenameUtils.normalize(f.getAbsolutePath()));
    	}
    	printExtra("----------------------------");
    	// The copy keeps root, type and version but lists only the selected domains, so the
    	// modifier sees no other domain.
    	result = new ContainerInfo(lastContainerInfo.getRoot(), lastContainerInfo.getType(), lastContainerInfo.getVersion(), domainsToProcess.toArray(new File[domainsToProcess.size()]));
    } else
    	result = info;
    return result;
  }
  
  
  /**
   * Numbers the files from 1 in list order, with normalized absolute paths.
   */
  private void printListOfFiles(List<ChangedFile> listOfFiles) {
    printInfo("");
    printInfo(" List of new files or modified files");
    printInfo("----------------------------------------");
    int index = 1;
    for (ChangedFile file : listOfFiles) {
      printInfo(index + ":\t" + FilenameUtils.normalize(file.getDestinationFile().getAbsolutePath()));
      index++;
    }
    printInfo("----------------------------------------");
  }
  
  /**
   * Asks the modifier for the same change list it would write, then undoes it. Without domains the
   * listed files are deleted as generated files; with domains each file is restored from a backup.
   * A dry run only prints and never consults the acknowledger. An IOException from a delete or
   * rename stops the remaining files.
   */
  private void doRollback(ContainerInfo info, AbstractModifier modifier, boolean dryRun) throws IOException {
    printInfo("Preparing to do rollback");
    ContainerInfo preparedContainer = checkAndPrepareDomains(info);
    changedFiles = getListOfChanges(preparedContainer, modifier);
    
    printInfo("");
    
    // Servers without domains restore nothing from backup. Each existing file the user confirms is
    // deleted, and its backups are removed with it.
    if (!info.getType().isDomainBased()) {
      if (dryRun) {
        printInfo("Generated files would be deleted");
        printInfo("-----------------------------");
        for (ChangedFile f : changedFiles) {
          File file = f.getDestinationFile();
          if (file.isFile()) {
            String path = StringUtils.shortStr(MAX_PATHLEN, FilenameUtils.normalize(file.getAbsolutePath()));
            printInfo("File " + path + " would be deleted");
          }
        }
      } else { // not dryRun
        printInfo("Deleting generated files");
        printInfo("-----------------------------");
        for (ChangedFile f : changedFiles) {
          File file = f.getDestinationFile();
          if (file.isFile()) {
            String path = StringUtils.shortStr(MAX_PATHLEN, FilenameUtils.normalize(file.getAbsolutePath()));
            if (configuration.acknowledger.getAcknowledgeFromUser("Remove file " + path + "?")) {
              printInfo("Deleting file " + path + " ");
              if (!file.delete()) throw new IOException("Can't delete file " + path);
              // Backups are deleted only after the file itself is gone, because a failed delete
              // throws before reaching this line.
              deleteAllBackupFiles(file);
            }
          }
        }
      }
    } else { // domain based    
      printInfo(dryRun ? "Information about possible restoration" : "Restoring original files from backup copies");
      for (ChangedFile f : changedFiles) {
        File currentfile = f.getDestinationFile();
        String currentFilePath = StringUtils.shortStr(MAX_PATHLEN, FilenameUtils.normalize(currentfile.getAbsolutePath()));
        // A file without a backup is skipped with a message instead of stopping the rollback.
        File backupCopy = findLastBackupCopy(currentfile);
        if (backupCopy == null) {
          printInfo("Can't find any backup file for " + currentFilePath);
          continue;
        }
        String backupFilePath = StringUtils.shortStr(MAX_PATHLEN, FilenameUtils.normalize(backupCopy.getAbsolutePath()));
        if (dryRun) {
          printInfo("File " + currentFilePath + " would be restored fro " + backupFilePath);
          continue;
        }
        if (configuration.acknowledger.getAcknowledgeFromUser("Restore " + currentfile.getName() + " from " + backupFilePath + '?')) {
          printExtra("Deleting " + currentFilePath);
          // The current file is removed before the rename because File.renameTo onto an existing
          // file behaves differently per platform. A file that is already missing is accepted.
          if (currentfile.isFile() && !currentfile.delete()) throw new IOException("Can't delete the current file " + currentFilePath);
          printExtra("Restoring backup copy " + backupFilePath);
          if (!backupCopy.renameTo(currentfile)) throw new IOException("Can't rename " +  backupFilePath + " to " + currentFilePath);
          printInfo("Restored " + currentFilePath + " from " + backupFilePath);
          // The chosen backup has been renamed away, so this clears only the other copies next to
          // the restored file.
          deleteAllBackupFiles(currentfile);
        }
      }
    } // end of domain based processing
  } // end of rollback
  
  
	/**
	 * Computes the change list and confirms the detected container, even in a dry run, then lists
	 * the files. A real run asks once more before writing. Each file is backed up unless backups
	 * are disabled, then overwritten, then marked executable when flagged. A write failure throws
	 * and stops the loop, and files written before it stay written. WAS servers then go through
	 * the bootstrap step.
	 */
	private void doModify(ContainerInfo info, AbstractModifier modifier, boolean dryRun, boolean disableBackup) throws IOException {
	  printInfo("Preparing to do modification");
	  printInfo("The Path to jrebel.jar: " + FilenameUtils.normalize(configuration.jrebelPath.getAbsolutePath()));
	  
	  ContainerInfo preparedContainer = checkAndPrepareDomains(info);
	  changedFiles = getListOfChanges(preparedContainer, modifier);
	
	  printInfo("Detected container : " + preparedContainer.toString());
	  
	  if (!configuration.acknowledger.getAcknowledgeFromUser("Is the server container correct?"))
	  	throw new ProcessorException("Wrong server container detection, the process has been canceled");
	  
	  printListOfFiles(changedFiles);
	  if (!dryRun) {
	    if (!configuration.acknowledger.getAcknowledgeFromUser("Do you agree the changes?"))
	      throw new ProcessorException("The process has been canceled");
	    printExtra("Starting save files");
	    for (ChangedFile f : changedFiles) {
	      File thefile = f.getDestinationFile();
	      String thefilepath = FilenameUtils.normalize(thefile.getAbsolutePath());
	      if (!disableBackup) {
	      	printExtra("Making backup for:\t" + thefilepath);
	      	File backup = makeBackupFileCopy(thefile);
	      	// makeBackupFileCopy returns null for a file that does not exist yet, such as one the
	      	// modifier creates, so there is nothing to back up.
	      	if (backup == null) {
	      		printInfo("Can't make backup for file:\t" + thefilepath);
	      	} else {
	      		printInfo("Backup version saved:\t" + thefilepath + " -> " + FilenameUtils.normalize(backup.getAbsolutePath()));
	      	}
	      } else {
	      	printInfo("Backup is turned off!");
	      }
	      
	      try {
	      	// This commons-io overload takes no charset, so the platform default encoding is used.
	      	FileUtils.writeStringToFile(thefile, f.getTextAsString());
	      	printInfo("Saved new file:\t" + thefilepath);
	      	// Failing to set the executable bit only warns, because the user can set it by hand.
	      	if (f.isExecutable() && !makeFileExecutable(thefile))
	      		printWarningInfo("Can't make the file '" + thefilepath + "' as an executable one, please make it manually, may be the process just doesn't have enough rights.");
	      } catch (IOException ex) {
	      	throw new ProcessorException("Can't override file " + thefilepath, ex);
	      }
	    }
	    // Runs only after every file has been written, and only outside a dry run.
	    if (info.getType() == ServerType.WAS) {
	      processJRebelBootstrapGeneration(info);
	    } else {
	      printExtra("The server is not WAS so that bootstrap classes processing ignored");
	    }
	  }
	}


  /**
   * Does nothing unless the user agrees. The java executable comes from the configured java home
   * if one is set. Otherwise each detected java.home is offered, and every accepted one replaces
   * the previous choice. If none is accepted, the running JVM's home is offered. It then runs java
   * with -jar on jrebel.jar and waits: a non-zero exit only warns, while an interrupt throws.
   */
  private void processJRebelBootstrapGeneration(ContainerInfo info) throws IOException {
    File jrebel = configuration.jrebelPath;
    printWarningInfo("You use server container which desired bootstrap classes to work with JRebel.");
    if (configuration.acknowledger.getAcknowledgeFromUser("Do you agree to prepare bootstrap classes?")) {
    	File javaExecutableFile = null;
    	if (configuration.javaHome == null) {
    	  List<String> detectedJavaHome = info.getExtraProperty("java.home");
    	  if (detectedJavaHome != null) {
    	    for (String s : detectedJavaHome) {
    	      if (configuration.acknowledger.getAcknowledgeFromUser("Do you agree to use the JAVA_HOME: " + FilenameUtils.normalize(s) + '?'))
    	        javaExecutableFile = getJavaExecutable(s);
    	    }	
    	  }

    	  if (javaExecutableFile == null)
      	  if (configuration.acknowledger.getAcknowledgeFromUser("Does your server container use the current Java distributive?")) {
      	  	javaExecutableFile = getJavaExecutable(System.getProperty("java.home"));
      	  }
    	} else {
    	  javaExecutableFile = getJavaExecutable(configuration.javaHome);
    	}
    	if (javaExecutableFile == null)
    	  throw new ProcessorException("Can't prepare bootstrap classes without a java home, define it using -jh argument");

    	String jrebelJarPath = StringUtils.prepareStringForCLI(FilenameUtils.normalize(jrebel.getAbsolutePath()));
    	String str   = StringUtils.prepareStringForCLI(FilenameUtils.normalize(javaExecutableFile.getAbsolutePath())) + " -jar " + jrebelJarPath;
    	
    	printExtra("Starting external process: " + str);
    	// Runtime.exec(String) splits this single command string on whitespace into arguments.
    	Process process  = Runtime.getRuntime().exec(str);
    	// Both output streams are drained separately so the child cannot stall on a full pipe
    	// buffer while waitFor blocks.
    	new InputStreamConsumer(process.getInputStream()).startProcessing();
    	new InputStreamConsumer(process.getErrorStream()).startProcessing();
    	int error;
    	try {
    		error = process.waitFor();
    		if (error != 0) {
    		  printWarningInfo("Could not generate jrebel bootstrap for an error [" + error + ']');
    		} else {
    			printInfo("JRebel bootstrap has been generated successfuly");
    		}
    	} catch (InterruptedException ex) {
    		throw new ProcessorException("Process has been interrupted");
    	}
    }
  }

  /**
   * Resolves bin/java, or bin/java.exe on Windows, under the given home. It throws
   * ProcessorException instead of returning null when the folder or the executable is missing.
   */
  private File getJavaExecutable(String javaHome) throws IOException {
    File javaHomeFolder = new File(javaHome);
    if (!javaHomeFolder.isDirectory()) throw new ProcessorException("Can't find java home folder " + FilenameUtils.normalize(javaHome));
    File javaExecutableFile = new File(javaHomeFolder, OperatingSystem.isWindows() ? "bin/java.exe" : "bin/java");
    if (!javaExecutableFile.isFile()) throw new ProcessorException("Can't find " + FilenameUtils.normalize(javaExecutableFile.getAbsolutePath())); 
    return javaExecutableFile;
  }

  /**
   * Entry point. It clears the last container, checks the required settings and requires
   * RuleSolver to recognize exactly one container under the root. The container then picks a
   * modifier, and the rollback flag chooses between doRollback and doModify. Every failure throws
   * rather than returning a status, and an IOException is rethrown unchecked.
   */
  public void process() {
  	lastContainerInfo = null;
  	printExtra("Start processing");
  	
  	checkData(); 
  	
  	RuleSolver solver = new RuleSolver(configuration.root);
  	
  	if (solver.solve()) {
  		List<ContainerInfo> containerInfoList = solver.getContainerInfo();
  		// More than one recognized container is an error; the code never picks one of them.
  		if (containerInfoList.size() != 1) 
  			throw new ProcessorException("Multivariant container recognition detected! Contact developer please! (" + containerInfoList + ')');
  		lastContainerInfo = containerInfoList.get(0);
  		AbstractModifier serverModifier = ModifierFactory.getInstance().make(lastContainerInfo);
  		if (serverModifier == null) 
  			throw new ProcessorException("Detected unsupported server type or server version [" + lastContainerInfo.toString() + ']');
  			
  		try {
  			if (configuration.rollback) {
  				doRollback(lastContainerInfo, serverModifier, configuration.dryRun);
  			} else {
  				doModify(lastContainerInfo, serverModifier, configuration.dryRun, configuration.disableBackup);
  			}
  		} catch (IOException ex) {
  			throw new RuntimeException("Detected IO exception", ex);
  		}
  		printExtra("Processing has been completed");
  	} else {
  		throw new ProcessorException("Can't figure out the server type and its version, may be the root path is wrong?");
  	}
  }

  
  /**
   * Prints the container and, for domain-based servers, its domains as a tree. Every domain but
   * the last gets '+--' and the last gets '\--', with '|' lines between entries. For domains a and
   * b that prints '+--a', '|', '\--b', while a single domain prints only its '\--' line. Verbose
   * mode appends each normalized path.
   */
  private void printServerTree(ContainerInfo info) {
    if (info == null) return;
    printInfo("-----------------------------------------------------");
    printInfo("");
  	printInfo(info.toString());
  	if (info.getType().isDomainBased()) {
  		printInfo("  |");
  		File[] domains = info.getDomainFolders();
  		if (domains == null) {
  			printInfo("  \\--DOMAINS OR THEIR FOLDER NOT FOUND");
  		} else {
  			if (domains.length == 0)
  				printInfo("  \\--CAN'T FIND ANY DOMAIN");
  			boolean notFirst = false;
  			
	  		for (int i = 0; i < domains.length - 1; i++) {
	  			File domain = domains[i];
	  			if (notFirst) {
	  				printInfo("  |");
	  			} else {
	  				notFirst = true;
	  			}
	  			printInfo("  +--" + domain.getName() + (configuration.verbose ? " [" + FilenameUtils.normalize(domain.getAbsolutePath()) + ']' : ""));
	  		}
	  		File domain = domains[domains.length - 1];
	  		if (notFirst) printInfo("  |");
			printInfo("  \\--" + domain.getName() + (configuration.verbose ? " [" + FilenameUtils.normalize(domain.getAbsolutePath()) + ']' : ""));
  		}
  	}
  	printInfo("");
    printInfo("-----------------------------------------------------");
  }
 
  
  /**
   * Goes to the output stream, not the error stream, framed by a banner.
   */
  private void printWarningInfo(String str) {
    if (configuration.outStream != null) {
      configuration.outStream.println("===================================================================");
      configuration.outStream.println("         WARNING!!! WARNING!!! WARNING!!! WARNING!!! ");
      configuration.outStream.println("-------------------------------------------------------------------");
      configuration.outStream.println(str);
      configuration.outStream.println("===================================================================");
    }
  }
  
  private void printInfo(String str) {
    if (configuration.outStream != null) configuration.outStream.println(str);
  }

  private void printError(String str) {
    if (configuration.errStream != null) configuration.errStream.println("[ERROR] " + str);
  }
  
  /**
   * Verbose-only detail lines, prefixed with [*]. Null text is dropped.
   */
  private void printExtra(String str) {
    if (configuration.verbose && str != null) printInfo("[*] " + str);
  }

  /**
   * A root is required in both modes. The jrebel.jar path is required only when modifying, since
   * rollback never runs the jar.
   */
  private void checkData() {
    printExtra("Start data checking");
  	if (configuration.root == null)
  		throw new ProcessorException("Agent installation failed. The root folder is not defined. Please specify server folder using -r argument.");  	
  	printExtra("The Defined root folder is " + FilenameUtils.normalize(configuration.root.getAbsolutePath()));
  	if (!configuration.rollback) {
  		printExtra("Detected flag to prepare container for JRebel");
  		if (configuration.jrebelPath == null)
  			throw new ProcessorException("Agent installation failed. No path to jrebel.jar specified. Please specify path to jrebel.jar using -jr argument");
  		printExtra("The Defined jrebel.jar path is " + FilenameUtils.normalize(configuration.jrebelPath.getAbsolutePath()));
  	}
  	printExtra("Data checking has been completed successfuly");
  }

  /**
   * Sets the executable bit with chmod +x on macOS and Linux only; on other systems it does
   * nothing and reports success. An exception, an interrupt or a non-zero exit returns false, and
   * the error output is printed.
   */
  private boolean makeFileExecutable(File filePath) {
    if (EnvironmentUtil.isMac() || EnvironmentUtil.isLinux()) {
      String normalizedFilePath = FilenameUtils.normalize(filePath.getAbsolutePath());
      int exitValue;
      try {
        String[] args = new String[] { "chmod", "+x", normalizedFilePath };
        // commandLine is used only for the log message, where spaces in the path are escaped. exec
        // receives the argument array, so the path needs no quoting.
        String commandLine = "";
        for (String s : args) {
          // Comparing references works because this exact String object was placed into args.
          if (normalizedFilePath == s) {
            commandLine += normalizedFilePath.replace(" ", "\\ ");
          } else {
            commandLine += ' ' + s;
          }
        }
        printInfo("Executing the command: " + commandLine);
        Process process = Runtime.getRuntime().exec(args);
        InputStreamConsumer outStream = new InputStreamConsumer(process.getInputStream());

        outStream.startProcessing();
        InputStreamConsumer errStream = new InputStreamConsumer(process.getErrorStream());
        errStream.startProcessing();
        exitValue = process.waitFor();
        try {
          // Pauses briefly after the process exits before reading the collected output. An
          // interrupt here returns false.
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          return false;
        }
        printInfo(outStream.getOutputAsString());
        if (exitValue != 0) {
          printError(errStream.getOutputAsString());
          printError("Process has returned " + exitValue);
          return false;
        }
        return true;
      } catch (Exception ex) {
        printError("Exception during command execution : " + ex.getMessage());
        return false;
      }
    }
    return true;
  }

}
