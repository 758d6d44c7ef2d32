// Stand-in for the outside toolkit's DOM parser: a Xerces DOM parser that builds XMLDocument
// trees, optionally validating against an XMLSchema and dropping whitespace-only text.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.util.Hashtable;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
  private boolean preserveWhitespace = true;
  private EntityResolver resolver;
  private XMLSchema schema;
  private int validationMode;
  // Options such as the partial DOM, its page manager and keeping schema type information; the
  // tree is always built in memory and always carries the types found by validation.
  private final Hashtable attributes = new Hashtable();
  private XMLDocument document;

  /** With false, text nodes of only whitespace are left out of the tree. */
  public void setPreserveWhitespace(boolean preserve) {
    preserveWhitespace = preserve;
  }

  public void setEntityResolver(EntityResolver resolver) {
    this.resolver = resolver;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /** The schema that validation mode 3 validates against. */
  public void setXMLSchema(XMLSchema schema) {
    this.schema = schema;
  }

  /** 3 validates against the XML Schema (the one set, else the document's own hints). */
  public void setValidationMode(int mode) {
    validationMode = mode;
  }

  public void parse(InputSource in) throws SAXException, IOException {
    boolean validate = validationMode == 3;
    org.apache.xerces.parsers.DOMParser parser = validate && schema != null
        ? new org.apache.xerces.parsers.DOMParser(null, schema.getGrammarPool())
        : new org.apache.xerces.parsers.DOMParser();
    parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                       XMLDocument.class.getName());
    parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
    // As in the data model, a CDATA section is text, one node with the text beside it.
    parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
    parser.setFeature("http://xml.org/sax/features/namespaces", true);
    parser.setFeature("http://xml.org/sax/features/validation", validate);
    parser.setFeature("http://apache.org/xml/features/validation/schema", validate);
    if (resolver != null)
      parser.setEntityResolver(resolver);
    parser.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) {
      }

      public void error(SAXParseException e) throws SAXException {
        throw e;
      }

      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    document = null;
    parser.parse(in);
    XMLDocument doc = (XMLDocument) parser.getDocument();
    // The document type is no XMLNode; its entities are already expanded in the tree.
    if (doc.getDoctype() != null)
      doc.removeChild(doc.getDoctype());
    if (!preserveWhitespace)
      stripWhitespace(doc);
    document = doc;
  }

  public XMLDocument getDocument() {
    return document;
  }

  private static void stripWhitespace(Node node) {
    Node next;
    for (Node c = node.getFirstChild(); c != null; c = next) {
      next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && isWhitespace(c.getNodeValue()))
        node.removeChild(c);
      else if (c.getNodeType() == Node.ELEMENT_NODE)
        stripWhitespace(c);
    }
  }

  private static boolean isWhitespace(String s) {
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
        return false;
    }
    return true;
  }
}
