// Stand-in for the outside toolkit's DOM attribute: a Xerces namespace-aware attribute that is an
// XMLNode, with the walk to the next attribute of its element and its schema type annotation.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.NamedNodeMap;

public class XMLAttr extends AttrNSImpl implements XMLNode {
  private XSTypeDefinition xsType;

  protected XMLAttr(CoreDocumentImpl doc, String ns, String qname) {
    super(doc, ns, qname);
  }

  protected XMLAttr(CoreDocumentImpl doc, String ns, String qname, String local) {
    super(doc, ns, qname, local);
  }

  /** The next attribute of the owner element, or null. */
  public XMLAttr getNextAttribute() {
    if (getOwnerElement() == null)
      return null;
    NamedNodeMap attrs = getOwnerElement().getAttributes();
    for (int i = 0, n = attrs.getLength(); i < n - 1; i++)
      if (attrs.item(i) == this)
        return (XMLAttr) attrs.item(i + 1);
    return null;
  }

  public void setType(Object type) {
    super.setType(type);
    xsType = type instanceof XSTypeDefinition ? (XSTypeDefinition) type : null;
  }

  /** The Xerces schema type of this attribute, null when untyped. */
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
