// Stand-in for the outside toolkit's DOM node type: every node of the stand-in DOM (built on the
// Xerces DOM classes) is one of these, with the string value, copying and naming helpers used here.
package oracle.xml.parser.v2;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;

public interface XMLNode extends Node {

  /**
   * The XQuery string value: the text of an attribute, text, comment or PI node, and the
   * concatenated descendant text of an element, document or fragment.
   */
  default String getText() {
    switch (getNodeType()) {
      case ELEMENT_NODE:
      case DOCUMENT_NODE:
      case DOCUMENT_FRAGMENT_NODE:
        StringBuilder buf = new StringBuilder();
        appendText(this, buf);
        return buf.toString();
      default:
        return getNodeValue();
    }
  }

  private static void appendText(Node node, StringBuilder buf) {
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      short t = c.getNodeType();
      if (t == TEXT_NODE || t == CDATA_SECTION_NODE)
        buf.append(c.getNodeValue());
      else if (t == ELEMENT_NODE || t == ENTITY_REFERENCE_NODE)
        appendText(c, buf);
    }
  }

  /**
   * Deep copy into dest; preserveTypes keeps the schema type annotations, otherwise the copy
   * is untyped.
   */
  default XMLNode copyNode(XMLDocument dest, boolean preserveTypes) {
    XMLNode copy = (XMLNode) dest.importNode(this, true);
    if (preserveTypes)
      copyTypes(this, copy);
    return copy;
  }

  private static void copyTypes(Node src, Node dst) {
    if (src instanceof XMLElement)
      ((XMLElement) dst).setType(((XMLElement) src).getXSType());
    else if (src instanceof XMLAttr)
      ((XMLAttr) dst).setType(((XMLAttr) src).getXSType());
    if (src.getNodeType() == ELEMENT_NODE) {
      org.w3c.dom.NamedNodeMap sa = src.getAttributes(), da = dst.getAttributes();
      for (int i = 0; i < sa.getLength(); i++) {
        Node a = sa.item(i);
        Node b = da.getNamedItemNS(a.getNamespaceURI(), a.getLocalName());
        if (b != null)
          copyTypes(a, b);
      }
    }
    for (Node s = src.getFirstChild(), d = dst.getFirstChild(); s != null && d != null;
         s = s.getNextSibling(), d = d.getNextSibling())
      copyTypes(s, d);
  }

  /**
   * Flags: 65536 element with a text child (printed mixed), 131072 element with children
   * none of which is text (not mixed), 262144 attribute that declares a namespace.
   */
  default boolean isNodeFlag(int flag) {
    switch (flag) {
      case 65536:
      case 131072:
        if (getNodeType() != ELEMENT_NODE || !hasChildNodes())
          return false;
        boolean text = false;
        for (Node c = getFirstChild(); c != null; c = c.getNextSibling()) {
          short t = c.getNodeType();
          if (t == TEXT_NODE || t == CDATA_SECTION_NODE || t == ENTITY_REFERENCE_NODE)
            text = true;
        }
        return flag == 65536 ? text : !text;
      case 262144:
        return getNodeType() == ATTRIBUTE_NODE
            && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(getNamespaceURI());
      default:
        return false;
    }
  }

  default String getNodePrefix() {
    return getPrefix();
  }

  default String getNodeLocalName() {
    String local = getLocalName();
    return local != null ? local : getNodeName();
  }

  default String getNamespace() {
    return getNamespaceURI();
  }

  /** Id of the primitive type of the node's schema type; 0 when untyped. */
  default int getPrimitiveTypeId() {
    return 0;
  }

  /** 0 drops the node's type annotation (untyped). */
  default void setPrimitiveTypeId(int id) {
  }

  /** The QName of the node's schema type; null when untyped or its typed value is untyped. */
  default Object getSchemaTypeName() {
    return null;
  }
}
