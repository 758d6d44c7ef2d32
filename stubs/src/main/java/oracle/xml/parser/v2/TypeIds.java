// Part of the stand-in DOM: maps a Xerces schema type annotation to the primitive type id and
// type name that the outside toolkit's nodes report.
package oracle.xml.parser.v2;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

final class TypeIds {
  private TypeIds() {
  }

  // Ids of the XML Schema primitive types, indexed by Xerces's built-in kind (XSConstants *_DT).
  private static final int[] IDS = {
    0, 0, 1, 2, 5, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

  /** Id of the primitive type of a simple type or simple content; 0 when there is none. */
  static int primitiveId(XSTypeDefinition type) {
    if (type instanceof XSComplexTypeDefinition) {
      XSComplexTypeDefinition ct = (XSComplexTypeDefinition) type;
      if (ct.getContentType() != XSComplexTypeDefinition.CONTENTTYPE_SIMPLE)
        return 0;
      type = ct.getSimpleType();
    }
    if (!(type instanceof XSSimpleTypeDefinition))
      return 0;
    XSSimpleTypeDefinition st = (XSSimpleTypeDefinition) type;
    if (st.getVariety() != XSSimpleTypeDefinition.VARIETY_ATOMIC)
      return 0;
    if (st.derivedFrom(XMLConstants.W3C_XML_SCHEMA_NS_URI, "integer", XSConstants.DERIVATION_RESTRICTION))
      return 22;
    int kind = st.getBuiltInKind();
    if (st.getPrimitiveType() != null)
      kind = st.getPrimitiveType().getBuiltInKind();
    return kind < IDS.length ? IDS[kind] : 0;
  }

  /**
   * The name of a type whose typed value is not untyped: a simple type other than
   * xs:anySimpleType, or a complex type with simple or element-only content. Otherwise null.
   */
  static QName typeName(XSTypeDefinition type) {
    if (type == null)
      return null;
    if (type instanceof XSComplexTypeDefinition) {
      short content = ((XSComplexTypeDefinition) type).getContentType();
      if (content != XSComplexTypeDefinition.CONTENTTYPE_SIMPLE
          && content != XSComplexTypeDefinition.CONTENTTYPE_ELEMENT)
        return null;
    } else if (((XSSimpleTypeDefinition) type).getBuiltInKind() == XSConstants.ANYSIMPLETYPE_DT) {
      return null;
    }
    String ns = type.getNamespace();
    return new QName(ns == null ? "" : ns, type.getName() == null ? "" : type.getName());
  }
}
