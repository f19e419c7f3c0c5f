/*
 * Loads a GlassFish domain.xml and picks the java-config of the config named server-config, or
 * else the first java-config. Its jvm-options texts go into a StringListArgStore, which answers
 * contains and computes changes. preview clones the document, replaces that java-config's
 * jvm-options elements with the changed list, and returns the XML text; apply writes that text
 * back to the same file as UTF-8. The loaded document itself is never modified, so preview can be
 * called repeatedly.
 */
package org.zeroturnaround.common.args.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.xml.XmlUtil;

/**
 * The {@code jvm-options} of the server configuration in a GlassFish {@code domain.xml}.
 */
public class GlassFishXmlArgStore extends CompositeArgStore<List<String>> implements IPersistentArgStore, ITransientArgStore<String> {

  private static final String JVM_OPTIONS = "jvm-options";

  private final File domainXml;
  private final Document document;

  public GlassFishXmlArgStore(File domainXml) {
    // The superclass gets null because the argument list can be built only after the document is
    // loaded; original is assigned at the end of this constructor.
    super(null);
    this.domainXml = domainXml;
    this.document = XmlUtil.loadXmlFile(domainXml);
    List<String> args = new ArrayList<String>();
    for (Element option : jvmOptions(javaConfig(document))) {
      args.add(option.getTextContent());
    }
    this.original = new StringListArgStore(args, ArgFormatter.ID);
  }

  /** @return the whole domain.xml with the changed jvm-options */
  @Override
  public String preview(ArgChanges changes) {
    // Working on a deep copy keeps the loaded document unchanged between previews.
    Document copy = (Document) document.cloneNode(true);
    Element javaConfig = javaConfig(copy);
    for (Element option : jvmOptions(javaConfig)) {
      Node previous = option.getPreviousSibling();
      // The blank text before each option, its indentation, is removed along with it so repeated
      // rewrites do not pile up empty lines.
      if (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getTextContent().trim().isEmpty()) {
        javaConfig.removeChild(previous);
      }
      javaConfig.removeChild(option);
    }
    for (String arg : original.preview(changes)) {
      Element option = copy.createElement(JVM_OPTIONS);
      option.setTextContent(arg);
      // New options go after every other child of java-config, in list order.
      javaConfig.appendChild(option);
    }
    return XmlUtil.writeXmlToString(copy);
  }

  @Override
  public void apply(ArgChanges changes) {
    try {
      FileUtils.writeStringToFile(domainXml, preview(changes), "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException("Failed to write " + domainXml, e);
    }
  }

  private static Element javaConfig(Document doc) {
    Element first = null;
    NodeList configs = doc.getElementsByTagName("java-config");
    for (int i = 0; i < configs.getLength(); i++) {
      Element javaConfig = (Element) configs.item(i);
      Node parent = javaConfig.getParentNode();
      // A java-config directly inside <config name="server-config"> wins; otherwise the first one
      // in document order is used, and having none is an error.
      if (parent instanceof Element && "config".equals(parent.getNodeName()) && "server-config".equals(((Element) parent).getAttribute("name"))) {
        return javaConfig;
      }
      if (first == null) {
        first = javaConfig;
      }
    }
    if (first == null) {
      throw new IllegalStateException("No java-config in the domain.xml");
    }
    return first;
  }

  private static List<Element> jvmOptions(Element javaConfig) {
    List<Element> options = new ArrayList<Element>();
    // Only direct children count, so jvm-options nested deeper are ignored.
    for (Node child = javaConfig.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && JVM_OPTIONS.equals(child.getNodeName())) {
        options.add((Element) child);
      }
    }
    return options;
  }
}
