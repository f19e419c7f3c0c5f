/*
 * Turns XML strings and files into DOM documents, creates empty documents, writes documents back
 * out through a JAXP Transformer, and prints node details for debugging. Each load or create call
 * builds its own DocumentBuilderFactory, so no parser state is shared between calls. Failures are
 * handled differently per method: loadXml reports to JRebelClientAdapter and returns null, newDoc
 * returns null silently, and file loading and all writers wrap the failure in a RuntimeException.
 * String parsing is not namespace-aware, while file parsing is, so element names from the two
 * paths can differ for prefixed XML.
 */
package org.zeroturnaround.common.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class XmlUtil {

  /**
   * Loads a string and creates a document object for it.
   */
  public static Document loadXml(String s) {
    try {
      // The two external-entity features below are set before the builder is created, because a
      // DocumentBuilder takes its configuration from the factory at creation time.
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(false);
      // do not resolve external entities
      df.setFeature("http://xml.org/sax/features/external-general-entities", false);
      df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder dc = df.newDocumentBuilder();
      return dc.parse(new ByteArrayInputStream(s.getBytes()));
    }
    catch (ParserConfigurationException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    catch (SAXException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    catch (IOException e) {
      JRebelClientAdapter.getInstance().error(e);
    }
    // Reached only after one of the catches above has reported the error, so callers must check
    // for null.
    return null;
  }

  /** Returns a new DOM document. */
  public static Document newDoc() {
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(false);
      DocumentBuilder dc = df.newDocumentBuilder();
      return dc.newDocument();
    }
    catch (ParserConfigurationException e) {
      return null;
    }
  }

  /**
   * Loads an XML file and creates a document object for it, optionally also providing
   * specific XML resolving capabilities using Entity Resolver if provided.
   */
  public static Document loadXmlFile(File xmlFile, EntityResolver resolver) {
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      // Unlike loadXml, this parse is namespace-aware and does not switch off external entities.
      df.setNamespaceAware(true);
      DocumentBuilder dc = df.newDocumentBuilder();

      if (resolver != null) {
        dc.setEntityResolver(resolver);
      }

      Document doc;
      try {
        doc = dc.parse(xmlFile);
      }
      catch (MalformedURLException e) {
        // retry without the resolver when there is MalformedURLException
        dc.setEntityResolver(null);
        // The second parse uses the builder's default entity handling; if it fails too, the
        // exception reaches the outer catch and becomes a RuntimeException.
        doc = dc.parse(xmlFile);
      }
      return doc;
    }
    catch (Exception e) {
      throw new RuntimeException("Xml file loading failed!", e);
    }
  }

  public static Document loadXmlFile(File xmlFile) {
    return loadXmlFile(xmlFile, null);
  }

  public static void writeXmlFile(Document document, File outputFile, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(outputFile));
    }
    catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!", e);
    }
  }

  /**
   * Transforms the document to its String representation, decoding the transformer's output with the encoding it is
   * written in: the encoding declared by the document, else the transformer's output encoding.
   */
  public static String writeXmlToString(Document document, Transformer transformer) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(document), new StreamResult(out));
      // The declared encoding wins. For example, a document parsed from a file declaring
      // encoding="ISO-8859-1" is decoded as ISO-8859-1. A document from newDoc declares none, so
      // the transformer's own output encoding is used instead.
      String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding() : transformer.getOutputProperty(OutputKeys.ENCODING);
      try {
        return encoding != null ? out.toString(encoding) : out.toString();
      }
      catch (UnsupportedEncodingException e) {
        // An encoding name the JVM does not know falls back to decoding with the platform default
        // charset rather than failing.
        return out.toString();
      }
    }
    catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!", e);
    }
  }

  public static void writeXml(Document document, OutputStream stream, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(stream));
    }
    catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!", e);
    }
  }

  public static String writeXmlToString(Document document) {
    return writeXmlToString(document, getDefaultTransformer());
  }

  public static void writeXmlFile(Document document, File outputFile) {
    writeXmlFile(document, outputFile, getDefaultTransformer());
  }

  /**
   * Returns a new Transformer on every call. Because factory.newTransformer() with no stylesheet
   * is the identity transform, it copies the DOM to the output unchanged.
   */
  public static Transformer getDefaultTransformer() {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      return factory.newTransformer();
    }
    catch (TransformerConfigurationException e) {
      throw new RuntimeException("Exception when initializing XML transformer!", e);
    }
  }
  public static void debugNodes(List<Node> nodes) {
    for (Node node : nodes) {
      debugNode(node);
    }
  }

  public static void debugNode(Node node) {
    NamedNodeMap attrs = node.getAttributes();
    StringBuffer sb = new StringBuffer("[");
    // getAttributes returns null for nodes that are not elements, such as text nodes, so the
    // attribute loop is skipped for them.
    int attrsLength = attrs != null ? attrs.getLength() : 0;
    for (int i = 0; i < attrsLength; i++) {
      sb.append(" ");
      Node attr = attrs.item(i);
      sb.append(attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
    }
    sb.append("]");
    debug( " -- node [NAME=" + node.getNodeName()
        + " ; TEXT-CONTENT=" + node.getTextContent()
        + " ; ATTRS=" + sb.toString()
        + "]");
  }

  private static void debug(String msg) {
  }
}
