package com.talnolio.serversetup.investigator.dsl;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The DSL language used by server rule sets.
 */
public interface ServerDSLContext {

  /**
   * Called by ServerRuleSet before every rule method, before checkServerType and in fileExists, so
   * no rule may rely on state left by another.
   */
  ServerDSLContext reset();

  ServerDSLContext backToRootFolder();

  /**
   * RuleSolver uses this to override the detected OS when one is given.
   */
  ServerDSLContext setOperatingSystem(OperatingSystem os);

  ServerDSLContext isOperatingSystem(OperatingSystem os);

  ServerDSLContext folderExists(String folderName);

  ServerDSLContext gotoFolder(String... folderNames);

  ServerDSLContext fileExists(String fileName);

  /**
   * Condition methods return the context for chaining. ServerRuleSet treats a
   * ConditionIsFalseException thrown from a chain as the rule not matching.
   */
  ServerDSLContext openTextFile(String fileName);

  /**
   * Note that for archives all opened files are located in root of archive
   * 
   * @param fileNameOrPath
   * @return
   */
  ServerDSLContext openArchiveEntry(String fileNameOrPath);

  ServerDSLContext resetStringFinder();

  ServerDSLContext findManifestProperty(String propertyName);

  ServerDSLContext findProperty(String propertyName);

  ServerDSLContext findStringStartsWith(String str);

  ServerDSLContext findStringEndsWith(String str);

  ServerDSLContext findStringForPattern(Pattern pattern);

  /**
   * Parses the opened file as xml and searches for the xpath. If found then return the text content of that node.
   * 
   * @param xPath
   * @return
   */
  String getTextForXPath(String xPath);

  void fail();

  OperatingSystem getOS();

  Collection<File> findWildcardedFoldersForPath(String... paths);

  String getFoundString();

  String getStringPartAfterChar(char c);

  List<String> getOpenedTextFile();

  File getRoot();

  File getCurrentFolder();

  File getOpenedFile();

  String getOpenedTextFileAsString();
}
