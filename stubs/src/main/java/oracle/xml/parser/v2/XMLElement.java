// Stand-in for the outside toolkit's DOM element: a Xerces namespace-aware element that is an
// XMLNode, with attribute walking, its QName and its schema type annotation.
package oracle.xml.parser.v2;

import javax.xml.namespace.QName;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.NamedNodeMap;

public class XMLElement extends ElementNSImpl implements XMLNode {
  private XSTypeDefinition xsType;

  protected XMLElement(CoreDocumentImpl doc, String ns, String qname) {
    super(doc, ns, qname);
  }

  protected XMLElement(CoreDocumentImpl doc, String ns, String qname, String local) {
    super(doc, ns, qname, local);
  }

  /** The first attribute, namespace declarations included, or null. */
  public XMLAttr getFirstAttribute() {
    NamedNodeMap attrs = getAttributes();
    return attrs.getLength() == 0 ? null : (XMLAttr) attrs.item(0);
  }

  public QName getQName() {
    String prefix = getPrefix();
    return new QName(getNamespaceURI() == null ? "" : getNamespaceURI(), getNodeLocalName(),
                     prefix == null ? "" : prefix);
  }

  public void setType(XSTypeDefinition type) {
    super.setType(type);
    xsType = type;
  }

  /** The Xerces schema type of this element, null when untyped. */
  public XSTypeDefinition getXSType() {
    return xsType;
  }

  public int getPrimitiveTypeId() {
    return TypeIds.primitiveId(xsType);
  }

  public void setPrimitiveTypeId(int id) {
    if (id == 0)
      setType(null);
  }

  public Object getSchemaTypeName() {
    return TypeIds.typeName(xsType);
  }
}
