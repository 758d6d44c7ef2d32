package oracle.xquery.exec;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLCDATA;
import oracle.xml.parser.v2.XMLComment;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLPI;
import oracle.xml.parser.v2.XMLPrintDriver;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Node;

/**
 * Print driver based on oracle.xml.parser.v2.XMLPrintDriver that also writes
 * the namespace declarations in scope of each printed element.
 */

final class NodeSerializer extends XMLPrintDriver {
  NodeSerializer(PrintWriter out) {
    super(out);
  }

  /**
   * Node types without a case here, such as entity references or document types, produce no
   * output.
   */
  public final void printNode(XMLNode node) throws IOException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        writeElement((XMLElement) node);
        return;
      case Node.ATTRIBUTE_NODE:
        printAttribute((XMLAttr) node);
        return;
      case Node.TEXT_NODE:
        printTextNode((XMLText) node);
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        printProcessingInstruction((XMLPI) node);
        return;
      case Node.CDATA_SECTION_NODE:
        printCDATASection((XMLCDATA) node);
        return;
      case Node.COMMENT_NODE:
        printComment((XMLComment) node);
        return;
      case Node.DOCUMENT_FRAGMENT_NODE:
        printDocumentFragment((XMLDocumentFragment) node);
        return;
      case Node.DOCUMENT_NODE:
        printDocument((XMLDocument) node);
        return;
    }
  }

  /**
   * Print an element together with the namespace declarations in its scope.
   */
  private void writeElement(XMLElement el) throws IOException {
    // The mixed flag, output style, prefix count and namespace stack size are saved here and
    // restored on exit, so siblings and the parent print with their own settings and scope.
    boolean empty; // Set true for the empty tag case
    boolean oldMixed = out.isMixed() ;
    int oldStyle = out.getOutputStyle();
    String prefix = null;
    // Both vectors are cut back to this size on exit, dropping the declarations collected for this
    // element; they must stay the same length because addNsDeclPrinted grows them together.
    int oldSize = nsVector.size();       // nsDecl nodes in the (this) element's scope
    int oldPrefixCount = prefixCount;

    prevSize = oldSize;
    nsDeclToPrint.clear(); // It has the namespace declarations to be printed as part of the start-tag

    out.writeIndent();
    out.writeChars ("<");

    // The map of recorded prefixes is empty at this point, so the element's own declarations are
    // recorded first and then each ancestor's, nearest first.
    printInheritedNsDecls(el);   // Go back to all the previous elements and collect their decls

    // When checkConflicts yields a prefix, it replaces the element's own; an empty one writes the
    // bare local name.
    if ((prefix = checkConflicts(el.getNodePrefix(),el.getNamespace(), true)) == null) {
      out.writeChars (el.getNodeName());
    } else {
      if (!prefix.equals("")) {
        out.writeChars (prefix);
        out.write (':');
      }
      out.writeChars (el.getNodeLocalName());
    }

    // Attributes are written before the namespace declarations in the start tag.
    if (el.hasAttributes())
      printAttributeNodes(el);

    printNsDecls(el);

    // An element without child nodes becomes a self-closing tag.
    if ((empty = !el.hasChildNodes()) == false) {
      out.writeChars (">");

      // 65536: element flagged as having text content, 131072: flagged as not mixed
      if (el.isNodeFlag (65536) == true)
        out.setMixed(true);
      else if (el.isNodeFlag(131072) == false) {
        // Only when neither flag is set do the children decide: any text or entity-reference child
        // switches to mixed output.
        for (XMLNode child = (XMLNode) el.getFirstChild(); child != null;
             child = (XMLNode) child.getNextSibling()) {
          int type;

          if ((type = child.getNodeType()) == Node.TEXT_NODE ||
              type == Node.ENTITY_REFERENCE_NODE) {
            out.setMixed(true);
            break;
          }
        }
      }

      out.writeNewLine();
      out.addIndent(1);

      printChildNodes(el);

      out.addIndent(-1);
      out.writeIndent();
      // Restored after the children so that output after this element uses the enclosing setting.
      out.setMixed(oldMixed);
    }

    if (empty) {                        // Do the closing-tag stuff
      out.writeChars ("/>");
    } else {
      out.writeChars ("</");
      // The end tag repeats the choice made for the start tag so that both names match.
      if (prefix == null) {
        out.writeChars (el.getNodeName());
      } else {
        if (!prefix.equals("")) {
          out.writeChars (prefix);
          out.write (':');
        }
        out.writeChars (el.getNodeLocalName());
      }
      out.writeChars (">");
    }

    out.writeNewLine();
    out.setOutputStyle(oldStyle);
    out.flush();

    prefixCount = oldPrefixCount;
    nsVector.setSize(oldSize);
    prefixVector.setSize(oldSize);
  }

  /**
   * This looks all the way back from the element to collect namespace declarations that are
   * in scope but are not yet printed.
   */
  private void printInheritedNsDecls(XMLElement el) throws IOException {
    // Own declarations are recorded first; the first recording of a prefix wins, so nearer
    // declarations hide outer ones.
    collectNsDecls(el, false);
    for (Node node = el.getParentNode(); node != null; node = node.getParentNode()) {
      if (node.getNodeType() == Node.ELEMENT_NODE)
        collectNsDecls((XMLElement)node,true);
    }
  }

  /**
   * Registers the namespace declaration attributes of the element and, for an
   * ancestor, the namespace of the element itself.
   */
  private void collectNsDecls (XMLElement el, boolean isAnAncestor) throws IOException {
    XMLAttr attr;
    String prefix;
    String namespace;
    String declaredPrefix;

    // An ancestor's own namespace is recorded as if it were declared; a null or empty namespace is
    // skipped and a null prefix counts as the default "".
    if (isAnAncestor == true) {
      prefix = el.getPrefix();
      if (((namespace = el.getNamespaceURI()) != null) && (namespace.equals("") == false))
        addNsDeclPrinted((prefix == null ? "" : prefix), namespace);
    }

    for (attr = el.getFirstAttribute(); attr != null;
         attr = attr.getNextAttribute()) {
      // 262144: flag of namespace declaration attributes
      if (attr.isNodeFlag(262144)) {
        prefix = attr.getNodePrefix();
        declaredPrefix = attr.getLocalName();
        // For "xmlns:p" the prefix is "xmlns" and the local name "p"; a plain "xmlns" declares the
        // default namespace.
        if ("xmlns".equals(prefix)) {
          addNsDeclPrinted(declaredPrefix, attr.getNodeValue());
        } else {
          // This is a namespace decl as a default ns attr
          addNsDeclPrinted("", attr.getNodeValue());
        }
      }
    }
  }

  /**
   * Check for each of the namespace mapping whether it has been printed earlier in this
   * scope.
   */
  protected final void addNsDeclPrinted(String prefix, String ns) throws IOException {
    // A prefix that is already recorded keeps its first namespace; later mappings for it are
    // ignored.
    if (nsDeclToPrint.get(prefix) == null) {
      prefixVector.addElement (prefix);
      nsVector.addElement (ns);
      nsDeclToPrint.put (prefix, ns);
    }
  }
}
