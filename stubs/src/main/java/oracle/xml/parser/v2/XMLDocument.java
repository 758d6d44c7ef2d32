// Stand-in for the outside toolkit's DOM document: a Xerces document whose factories (used by the
// parser, by importNode and by our code) create only the XMLNode classes of this package.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl implements XMLNode {

  public XMLDocument() {
    super();
  }

  public Element createElement(String name) throws DOMException {
    return createElementNS(null, name);
  }

  public Element createElementNS(String ns, String qname) throws DOMException {
    return new XMLElement(this, ns, qname);
  }

  public Element createElementNS(String ns, String qname, String local) throws DOMException {
    return new XMLElement(this, ns, qname, local);
  }

  public Attr createAttribute(String name) throws DOMException {
    return createAttributeNS(null, name);
  }

  public Attr createAttributeNS(String ns, String qname) throws DOMException {
    return new XMLAttr(this, ns, qname);
  }

  public Attr createAttributeNS(String ns, String qname, String local) throws DOMException {
    return new XMLAttr(this, ns, qname, local);
  }

  public Text createTextNode(String data) {
    return new XMLText(this, data);
  }

  public CDATASection createCDATASection(String data) throws DOMException {
    return new XMLCDATA(this, data);
  }

  public Comment createComment(String data) {
    return new XMLComment(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data)
      throws DOMException {
    return new XMLPI(this, target, data);
  }

  public DocumentFragment createDocumentFragment() {
    return new XMLDocumentFragment(this);
  }
}
