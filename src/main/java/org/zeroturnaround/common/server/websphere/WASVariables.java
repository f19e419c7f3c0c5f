/*
 * Resolves WebSphere variables, so far JAVA_HOME, by searching the variables.xml documents of the
 * server, node and cell folders in that order. ${NAME} references are expanded recursively through
 * the same search. fromServerXmlPath walks up from server.xml to find those folders and keeps only
 * the files that exist and parse. lookup returns the first match, so a narrower scope overrides a
 * wider one, and a set of names being expanded stops reference cycles.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Reads WebSphere variables from the variables.xml files of a server, its node and its cell, in that order, expanding
 * {@code ${VAR}} references through the same chain.
 */
public class WASVariables {

  private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

  private final List<Document> scopes;

  private WASVariables(List<Document> scopes) {
    this.scopes = scopes;
  }

  /**
   * @param serverXml {@code .../cells/<cell>/nodes/<node>/servers/<server>/server.xml}
   */
  public static WASVariables fromServerXmlPath(File serverXml) {
    List<Document> scopes = new ArrayList<Document>();
    File serverDir = serverXml.getParentFile();
    // Two levels up from servers/<server> is the node folder, and two more is the cell folder;
    // parent turns a missing level into null instead of failing.
    File nodeDir = parent(parent(serverDir));
    File cellDir = parent(parent(nodeDir));
    for (File dir : new File[] { serverDir, nodeDir, cellDir }) {
      if (dir != null) {
        Document doc = load(new File(dir, "variables.xml"));
        if (doc != null) {
          scopes.add(doc);
        }
      }
    }
    return new WASVariables(scopes);
  }

  private static File parent(File file) {
    return file != null ? file.getParentFile() : null;
  }

  private static Document load(File file) {
    // A missing file is not an error; a parse failure is logged and that scope is skipped.
    if (!file.isFile()) {
      return null;
    }
    try {
      return XmlUtil.loadXmlFile(file);
    }
    catch (RuntimeException e) {
      JRebelClientAdapter.getInstance().error(e);
      return null;
    }
  }

  public Maybe<String> getJavaHome() {
    return resolve("JAVA_HOME", new HashSet<String>());
  }

  private Maybe<String> resolve(String name, Set<String> resolving) {
    // A name already being expanded means a cycle, e.g. A=${B} with B=${A}, which yields none
    // instead of recursing forever.
    if (!resolving.add(name)) {
      return Maybe.none();
    }
    String value = lookup(name);
    if (value == null) {
      return Maybe.none();
    }
    StringBuffer result = new StringBuffer();
    Matcher m = MACRO.matcher(value);
    while (m.find()) {
      Maybe<String> expanded = resolve(m.group(1), resolving);
      if (!expanded.isDefined()) {
        // If one reference cannot be resolved, the whole value is none rather than partly
        // expanded.
        return Maybe.none();
      }
      // quoteReplacement stops a $ or backslash in the expanded value from being read as a group
      // reference.
      m.appendReplacement(result, Matcher.quoteReplacement(expanded.get()));
    }
    m.appendTail(result);
    // Removing the name after success lets it appear again in a sibling reference, as in
    // ${X}/${X}.
    resolving.remove(name);
    return Maybe.some(result.toString());
  }

  private String lookup(String name) {
    for (Document doc : scopes) {
      try {
        // The first scope that has an entries element with this symbolicName wins; an XPath error
        // in one scope is logged and the next scope is tried.
        Node attr = (Node) XPathFactory.newInstance().newXPath()
            .evaluate("//entries[@symbolicName='" + name + "']/@value", doc, XPathConstants.NODE);
        if (attr != null) {
          return attr.getNodeValue();
        }
      }
      catch (Exception e) {
        JRebelClientAdapter.getInstance().error(e);
      }
    }
    return null;
  }
}
