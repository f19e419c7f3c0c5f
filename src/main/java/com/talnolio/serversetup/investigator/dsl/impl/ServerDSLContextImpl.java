/*
 * Evaluates server-detection rules against a folder tree through chained calls that each return
 * this context, or throw a DSL exception when a check fails. Calls share three pieces of state.
 * The current folder is moved by gotoFolder and put back at the root by reset or backToRootFolder.
 * The opened file's lines are loaded by openTextFile or openArchiveEntry. The found line is set by
 * the find methods. A find therefore needs a file opened first, and getFoundString and
 * getStringPartAfterChar read the last successful find. Names are matched as wildcards by
 * children, which sorts entries so matches come in name order.
 */
package com.talnolio.serversetup.investigator.dsl.impl;

import com.talnolio.serversetup.investigator.dsl.OperatingSystem;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.exceptions.ConditionIsFalseException;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.investigator.dsl.exceptions.StringNotFoundException;
import com.talnolio.serversetup.investigator.dsl.exceptions.UnsupportedOSException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.w3c.dom.Document;
import org.zeroturnaround.zip.ZipUtil;

/**
 * The server DSL on a folder tree. Names may hold {@code *} wildcards; a condition that does not hold throws a
 * {@link ConditionIsFalseException}, and no other exception leaves it.
 */
public class ServerDSLContextImpl implements ServerDSLContext {

  private final File root;
  /**
   * Folder and file lookups are relative to this folder; only gotoFolder moves it below the root.
   */
  private File currentFolder;
  /**
   * For an archive entry this is the archive itself, not the entry.
   */
  private File openedFile;
  /**
   * Lines of the opened file without their line endings; null until a file is opened.
   */
  private List<String> openedText;
  /**
   * Last line matched by a find; it is cleared when a find fails or a new file opens.
   */
  private String foundString;
  /**
   * Null means getOS falls back to OperatingSystem.current().
   */
  private OperatingSystem operatingSystem;

  public ServerDSLContextImpl(File root) {
    this.root = root;
    this.currentFolder = root;
  }

  /** A context on another root that keeps the operating system of its parent. */
  public ServerDSLContextImpl(ServerDSLContextImpl parent, File root) {
    // The new context starts at its own root, not at the parent's current folder.
    this(root);
    this.operatingSystem = parent.operatingSystem;
  }

  /**
   * Forgets the folder position, the opened file and the found line, but keeps the operating
   * system.
   */
  public ServerDSLContext reset() {
    currentFolder = root;
    openedFile = null;
    openedText = null;
    foundString = null;
    return this;
  }

  /**
   * Unlike reset, this keeps the opened file and the found line.
   */
  public ServerDSLContext backToRootFolder() {
    currentFolder = root;
    return this;
  }

  public ServerDSLContext setOperatingSystem(OperatingSystem os) {
    operatingSystem = os;
    return this;
  }

  public ServerDSLContext isOperatingSystem(OperatingSystem os) {
    // Compares against getOS, so with no OS set the check is made against the running system.
    if (getOS() != os) {
      throw new UnsupportedOSException("The operating system is " + getOS() + ", not " + os);
    }
    return this;
  }

  public ServerDSLContext folderExists(String folderName) {
    // Only direct child folders are checked; a wildcard such as "jboss-*" passes if any child
    // folder matches.
    if (children(currentFolder, folderName, true).isEmpty()) {
      throw new NotFoundException("Can't find folder " + folderName + " in " + currentFolder);
    }
    return this;
  }

  public ServerDSLContext gotoFolder(String... folderNames) {
    // Each name goes one level down. When several children match a level, walk tries the next
    // sibling if an earlier one has no path for the remaining names.
    File found = walk(currentFolder, folderNames, 0);
    if (found == null) {
      throw new NotFoundException("Can't find folder " + Arrays.toString(folderNames) + " in " + currentFolder);
    }
    // The folder moves only on success; a failed goto leaves it unchanged.
    currentFolder = found;
    return this;
  }

  /**
   * Depth-first search in name order that returns the first folder matching all names from index
   * onward, or null. For names {"a*", "conf"}, with a1 lacking conf and a2 holding it, the result
   * is a2/conf. With no names, the start folder is returned.
   */
  private File walk(File from, String[] names, int index) {
    if (index == names.length) {
      return from;
    }
    for (File child : children(from, names[index], true)) {
      File found = walk(child, names, index + 1);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public ServerDSLContext fileExists(String fileName) {
    // Only regular files count here; folders with a matching name do not.
    if (children(currentFolder, fileName, false).isEmpty()) {
      throw new NotFoundException("Can't find file " + fileName + " in " + currentFolder);
    }
    return this;
  }

  public ServerDSLContext openTextFile(String fileName) {
    List<File> files = children(currentFolder, fileName, false);
    if (files.isEmpty()) {
      throw new NotFoundException("Can't find file " + fileName + " in " + currentFolder);
    }
    try {
      // When the wildcard matches several files, the first in name order is read.
      open(files.get(0), Files.readAllBytes(files.get(0).toPath()));
    } catch (IOException e) {
      // A read failure is reported as not found, like a missing file.
      throw new NotFoundException("Can't read file " + files.get(0) + ": " + e.getMessage());
    }
    return this;
  }

  public ServerDSLContext openArchiveEntry(String fileNameOrPath) {
    // The argument has the form archive!entry, split at the first '!'; for example,
    // "*.jar!META-INF/MANIFEST.MF" looks for that entry in every matching jar.
    int separator = fileNameOrPath.indexOf('!');
    if (separator < 0) {
      throw new NotFoundException("No archive entry named in " + fileNameOrPath);
    }
    String entryName = fileNameOrPath.substring(separator + 1);
    for (File archive : children(currentFolder, fileNameOrPath.substring(0, separator), false)) {
      byte[] bytes;
      try {
        bytes = ZipUtil.unpackEntry(archive, entryName);
      } catch (RuntimeException e) {
        // An archive that cannot be read is skipped rather than ending the search.
        continue; // not a readable archive, try the next one
      }
      // Archives are tried in name order, and the first one that holds the entry is opened.
      if (bytes != null) {
        open(archive, bytes);
        return this;
      }
    }
    throw new NotFoundException("Can't find " + fileNameOrPath + " in " + currentFolder);
  }

  private void open(File file, byte[] bytes) {
    openedFile = file;
    // Splitting on \r\n, \n or \r gives the same lines for every line-ending style, and split
    // drops trailing empty lines. Opening a new file always clears the previous found line.
    openedText = Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n|\r"));
    foundString = null;
  }

  public ServerDSLContext resetStringFinder() {
    foundString = null;
    return this;
  }

  public ServerDSLContext findManifestProperty(String propertyName) {
    // Matches "Name:" at the start of a line, ignoring case; quoting makes regex characters in the
    // name literal.
    return find(Pattern.compile("^" + Pattern.quote(propertyName) + ":", Pattern.CASE_INSENSITIVE), propertyName);
  }

  public ServerDSLContext findProperty(String propertyName) {
    // Allows white space before the name and around '='; for example, "  port = 8080" matches
    // findProperty("port"). Case matters here.
    return find(Pattern.compile("^\\s*" + Pattern.quote(propertyName) + "\\s*="), propertyName);
  }

  public ServerDSLContext findStringStartsWith(String str) {
    return find(Pattern.compile("^" + Pattern.quote(str)), str);
  }

  public ServerDSLContext findStringEndsWith(String str) {
    return find(Pattern.compile(Pattern.quote(str) + "$"), str);
  }

  public ServerDSLContext findStringForPattern(Pattern pattern) {
    // The pattern is used as given with find, so it may match anywhere in a line unless it is
    // anchored.
    return find(pattern, pattern.pattern());
  }

  /** Searches the whole opened text for the first line where the pattern is found. */
  private ServerDSLContext find(Pattern pattern, String what) {
    // Lines are scanned in order and the first hit wins; with no opened file, control falls
    // through to the failure.
    if (openedText != null) {
      for (String line : openedText) {
        if (pattern.matcher(line).find()) {
          foundString = line;
          return this;
        }
      }
    }
    // A failed find clears the earlier result, so getFoundString cannot return a stale line.
    foundString = null;
    throw new StringNotFoundException("Can't find " + what + (openedFile != null ? " in " + openedFile : ", no file is opened"));
  }

  public String getTextForXPath(String xPath) {
    if (openedText == null) {
      throw new StringNotFoundException("No file is opened to search for " + xPath);
    }
    // The lines are rejoined with \n and parsed as XML, so the query sees the whole opened file,
    // not just the found line.
    Document doc = ServerRuleSet.parseStringAsXMLDocument(getOpenedTextFileAsString());
    String text;
    try {
      text = XPathFactory.newInstance().newXPath().evaluate(xPath, doc);
    } catch (Exception e) {
      throw new ConditionIsFalseException("Can't read " + xPath + " from " + openedFile, e);
    }
    // A blank result counts as not found, because an XPath string result with no match is empty.
    if (text == null || text.trim().isEmpty()) {
      throw new StringNotFoundException("Can't find " + xPath + " in " + openedFile);
    }
    return text;
  }

  public void fail() {
    throw new ConditionIsFalseException();
  }

  public OperatingSystem getOS() {
    return operatingSystem != null ? operatingSystem : OperatingSystem.current();
  }

  /**
   * @return the child folders of every folder that the path, each part wildcarded, reaches from the current folder
   */
  public Collection<File> findWildcardedFoldersForPath(String... paths) {
    // Breadth-first walk in which each path part replaces the reached set with all matching child
    // folders, so one part can fan out to many folders.
    List<File> reached = Collections.singletonList(currentFolder);
    for (String name : paths) {
      List<File> next = new ArrayList<File>();
      for (File folder : reached) {
        next.addAll(children(folder, name, true));
      }
      reached = next;
    }
    List<File> result = new ArrayList<File>();
    // The final step lists every child folder of what was reached; with no parts, this gives the
    // current folder's subfolders.
    for (File folder : reached) {
      result.addAll(children(folder, "*", true));
    }
    return result;
  }

  public String getFoundString() {
    return foundString;
  }

  public String getStringPartAfterChar(char c) {
    // Uses the first occurrence: for "version=1.2=b" and '=', the result is "1.2=b".
    int index = foundString != null ? foundString.indexOf(c) : -1;
    if (index < 0) {
      throw new StringNotFoundException("No found string with '" + c + "'");
    }
    return foundString.substring(index + 1);
  }

  public List<String> getOpenedTextFile() {
    return openedText;
  }

  public File getRoot() {
    return root;
  }

  public File getCurrentFolder() {
    return currentFolder;
  }

  public File getOpenedFile() {
    return openedFile;
  }

  public String getOpenedTextFileAsString() {
    // Lines are joined with \n whatever the file's original line endings were.
    return openedText != null ? String.join("\n", openedText) : null;
  }

  /** @return the folders or files in the folder whose names match the wildcard, sorted by name */
  private static List<File> children(File folder, String wildcard, boolean folders) {
    List<File> result = new ArrayList<File>();
    // A null folder, or one that listFiles cannot read, gives an empty list.
    File[] files = folder != null ? folder.listFiles() : null;
    if (files != null) {
      // Sorting keeps every wildcard lookup in a stable name order.
      Arrays.sort(files);
      for (File file : files) {
        // IOCase.SYSTEM makes the match case-insensitive on Windows and case-sensitive elsewhere.
        if ((folders ? file.isDirectory() : file.isFile()) && FilenameUtils.wildcardMatch(file.getName(), wildcard, IOCase.SYSTEM)) {
          result.add(file);
        }
      }
    }
    return result;
  }
}
