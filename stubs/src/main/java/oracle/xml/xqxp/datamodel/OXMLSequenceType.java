/*
 * Stand-in for the toolkit's XQuery sequence type: an item type (item(), an atomic type, a node
 * kind test, or empty-sequence()) with an occurrence code (0 empty, 1 one, 2 "?", 3 "+", 4 "*").
 * Types without a content model are canonical, so equal types are the same object. Built-in
 * atomic types form the XML Schema derivation tree; schema types come from the XMLSchema's
 * XSModel (Xerces).
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.XQException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

public class OXMLSequenceType
  extends FSType
{
  static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  // Item categories
  static final int ITEM = 0;
  static final int ATOMIC = 1;
  static final int NODE = 2;
  static final int EMPTY = 3;

  // Relations between item types
  static final int SUB = 0;
  static final int DISJOINT = 1;
  static final int OVERLAP = 2;

  private static final HashMap canonical = new HashMap();
  // the element names of each schema-element test's substitution group, by the head's name
  private static final HashMap substitutes = new HashMap();
  private static final HashMap builtIns = new HashMap();
  private static final OXMLSequenceType[] primitives = new OXMLSequenceType[23];

  final int category;
  final int occ;
  // atomic: the type name, its primitive id (-1 anyAtomicType, -2 numeric) and base type;
  // for a schema type also its Xerces definition
  final QName name;
  final int primId;
  final OXMLSequenceType base;
  final XSSimpleTypeDefinition xsType;
  // node: kind (0 any), node name and type name (null: any), nillable, document-node(element())
  final int nodeKind;
  final QName typeName;
  final boolean nillable;
  final boolean docElement;
  final boolean schemaKind;
  // content model of a constructed element or document type; such a type is not canonical
  private final boolean allowChildren;
  private ArrayList attributeTypes;
  private ArrayList childrenTypes;

  private OXMLSequenceType(int category, int occ, QName name, int primId, OXMLSequenceType base,
                           XSSimpleTypeDefinition xsType, int nodeKind, QName typeName,
                           boolean nillable, boolean docElement, boolean schemaKind,
                           boolean allowChildren)
  {
    this.category = category;
    this.occ = occ;
    this.name = name;
    this.primId = primId;
    this.base = base;
    this.xsType = xsType;
    this.nodeKind = nodeKind;
    this.typeName = typeName;
    this.nillable = nillable;
    this.docElement = docElement;
    this.schemaKind = schemaKind;
    this.allowChildren = allowChildren;
  }

  /** This item type with another occurrence. */
  final OXMLSequenceType withOcc(int occurence)
  {
    if (occurence == this.occ && !this.allowChildren)
      return this;
    if (occurence == 0)
      return EMPTY_SEQUENCE;
    return canon(new OXMLSequenceType(category, occurence, name, primId, base, xsType, nodeKind,
                                      typeName, nillable, docElement, schemaKind, false));
  }

  /** The item type with occurrence 1. */
  final OXMLSequenceType itemType()
  {
    return withOcc(1);
  }

  private String key()
  {
    return category + "|" + occ + "|" + name + "|" + primId + "|" + nodeKind + "|" + typeName +
           "|" + nillable + "|" + docElement + "|" + schemaKind;
  }

  private static OXMLSequenceType canon(OXMLSequenceType t)
  {
    synchronized (canonical)
    {
      String key = t.key();
      OXMLSequenceType old = (OXMLSequenceType)canonical.get(key);
      if (old != null)
        return old;
      canonical.put(key, t);
      return t;
    }
  }

  private static OXMLSequenceType atomic(String local, int primId, OXMLSequenceType base)
  {
    OXMLSequenceType t = canon(new OXMLSequenceType(ATOMIC, 1, new QName(XS, local, "xs"), primId,
                                                    base, null, 0, null, false, false, false,
                                                    false));
    builtIns.put(local, t);
    if (primId >= 0 && (base == null || base.primId != primId))
      primitives[primId] = t;
    return t;
  }

  private static OXMLSequenceType node(int kind, QName typeName, int occ)
  {
    return canon(new OXMLSequenceType(NODE, occ, null, 90, null, null, kind, typeName, false,
                                      false, false, false));
  }

  private static OXMLSequenceType constant(OXMLSequenceType item, int occ)
  {
    return item.withOcc(occ);
  }

  // The built-in atomic types
  static final OXMLSequenceType XANYATOMIC = atomic("anyAtomicType", -1, null);
  static final OXMLSequenceType XUNTYPED = atomic("untypedAtomic", 0, XANYATOMIC);
  static final OXMLSequenceType XSTRING = atomic("string", 1, XANYATOMIC);
  static final OXMLSequenceType XBOOLEAN = atomic("boolean", 2, XANYATOMIC);
  static final OXMLSequenceType XFLOAT = atomic("float", 3, XANYATOMIC);
  static final OXMLSequenceType XDOUBLE = atomic("double", 4, XANYATOMIC);
  static final OXMLSequenceType XDECIMAL = atomic("decimal", 5, XANYATOMIC);
  static final OXMLSequenceType XDURATION = atomic("duration", 6, XANYATOMIC);
  static final OXMLSequenceType XINTEGER = atomic("integer", 22, XDECIMAL);
  static final OXMLSequenceType XNUMERIC =
    canon(new OXMLSequenceType(ATOMIC, 1, null, -2, XANYATOMIC, null, 0, null, false, false,
                               false, false));
  static
  {
    String[] others = { "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay",
                        "gMonth", "hexBinary", "base64Binary", "anyURI", "QName", "NOTATION" };
    for (int i = 0; i < others.length; i++)
      atomic(others[i], 7 + i, XANYATOMIC);
    atomic("yearMonthDuration", 20, XDURATION);
    atomic("dayTimeDuration", 21, XDURATION);
    OXMLSequenceType t = atomic("normalizedString", 1, XSTRING);
    t = atomic("token", 1, t);
    atomic("language", 1, t);
    atomic("NMTOKEN", 1, t);
    t = atomic("NCName", 1, atomic("Name", 1, t));
    atomic("ID", 1, t);
    atomic("IDREF", 1, t);
    atomic("ENTITY", 1, t);
    t = atomic("nonPositiveInteger", 22, XINTEGER);
    atomic("negativeInteger", 22, t);
    atomic("byte", 22, atomic("short", 22, atomic("int", 22, atomic("long", 22, XINTEGER))));
    t = atomic("nonNegativeInteger", 22, XINTEGER);
    atomic("positiveInteger", 22, t);
    atomic("unsignedByte", 22,
           atomic("unsignedShort", 22, atomic("unsignedInt", 22, atomic("unsignedLong", 22, t))));
  }

  public static final OXMLSequenceType EMPTY_SEQUENCE =
    canon(new OXMLSequenceType(EMPTY, 0, null, -1, null, null, 0, null, false, false, false,
                               false));
  private static final OXMLSequenceType XITEM =
    canon(new OXMLSequenceType(ITEM, 1, null, -1, null, null, 0, null, false, false, false,
                               false));

  public static final OXMLSequenceType TSTRING = XSTRING;
  public static final OXMLSequenceType TBOOLEAN = XBOOLEAN;
  public static final OXMLSequenceType TDOUBLE = XDOUBLE;
  public static final OXMLSequenceType TINTEGER = XINTEGER;
  public static final OXMLSequenceType TUNTYPED = XUNTYPED;
  public static final OXMLSequenceType TQNAME = primitives[18];
  public static final OXMLSequenceType TFLOAT = XFLOAT;
  public static final OXMLSequenceType TDECIMAL = XDECIMAL;
  public static final OXMLSequenceType TANYURI = primitives[17];
  public static final OXMLSequenceType TDATETIME = primitives[7];
  public static final OXMLSequenceType TNOTATION = primitives[19];
  public static final OXMLSequenceType TSTRING_ZERO_OR_ONE = constant(XSTRING, 2);
  public static final OXMLSequenceType TBOOLEAN_ZERO_OR_ONE = constant(XBOOLEAN, 2);
  public static final OXMLSequenceType ITEM_ONE = XITEM;
  public static final OXMLSequenceType ITEM_ZERO_OR_ONE = constant(XITEM, 2);
  public static final OXMLSequenceType ITEM_ONE_OR_MORE = constant(XITEM, 3);
  public static final OXMLSequenceType ITEM_ZERO_OR_MORE = constant(XITEM, 4);
  public static final OXMLSequenceType NODE_ONE = node(0, null, 1);
  public static final OXMLSequenceType NODE_ZERO_OR_ONE = node(0, null, 2);
  public static final OXMLSequenceType NODE_ONE_OR_MORE = node(0, null, 3);
  public static final OXMLSequenceType NODE_ZERO_OR_MORE = node(0, null, 4);
  public static final OXMLSequenceType ANYATOMIC_ONE = XANYATOMIC;
  public static final OXMLSequenceType ANYATOMIC_ZERO_OR_ONE = constant(XANYATOMIC, 2);
  public static final OXMLSequenceType ANYATOMIC_ZERO_OR_MORE = constant(XANYATOMIC, 4);
  public static final OXMLSequenceType NUMERIC_ONE = XNUMERIC;
  public static final OXMLSequenceType NUMERIC_ZERO_OR_ONE = constant(XNUMERIC, 2);
  public static final OXMLSequenceType NUMERIC_ZERO_OR_MORE = constant(XNUMERIC, 4);
  public static final OXMLSequenceType ELEMENT_ZERO_OR_ONE = node(1, null, 2);
  public static final OXMLSequenceType ELEMENT_ZERO_OR_MORE = node(1, null, 4);
  public static final OXMLSequenceType ELEMENT_UNTYPED_ZERO_OR_ONE =
    node(1, new QName(XS, "untyped", "xs"), 2);
  public static final OXMLSequenceType ELEMENT_UNTYPED_ZERO_OR_MORE =
    node(1, new QName(XS, "untyped", "xs"), 4);
  public static final OXMLSequenceType ATTRIBUTE_ZERO_OR_MORE = node(2, null, 4);
  public static final OXMLSequenceType ATTRIBUTE_UNTYPED_ZERO_OR_MORE =
    node(2, new QName(XS, "untypedAtomic", "xs"), 4);
  public static final OXMLSequenceType DOCUMENT_ONE = node(9, null, 1);
  public static final OXMLSequenceType DOCUMENT_ZERO_OR_ONE = node(9, null, 2);
  public static final OXMLSequenceType DOCUMENT_ZERO_OR_MORE = node(9, null, 4);
  public static final OXMLSequenceType TEXT_ONE = node(3, null, 1);
  public static final OXMLSequenceType TEXT_ZERO_OR_ONE = node(3, null, 2);
  public static final OXMLSequenceType COMMENT_ONE = node(8, null, 1);
  public static final OXMLSequenceType PI_ONE = node(7, null, 1);
  public static final OXMLSequenceType PI_ZERO_OR_ONE = node(7, null, 2);

  // ------------------------------------------------------------------------------------------
  // Factories

  /** The type of a primitive id (see getPrimitiveId) with an occurrence. */
  public static OXMLSequenceType getConstantType(int occ, int primId)
  {
    OXMLSequenceType t;
    if (primId == -1)
      t = XANYATOMIC;
    else if (primId == -2)
      t = XNUMERIC;
    else if (primId == 90)
      t = NODE_ONE;
    else if (primId >= 0 && primId < primitives.length && primitives[primId] != null)
      t = primitives[primId];
    else
      throw new XQException("FOTY0001", "XPST0051", "primitive type " + primId);
    return t.withOcc(occ);
  }

  public static OXMLSequenceType createAnyAtomicType(int occ)
  {
    return XANYATOMIC.withOcc(occ);
  }

  public static OXMLSequenceType createSequenceType(OXMLSequenceType item, int occ)
  {
    return item.withOcc(occ);
  }

  /** node() with an occurrence. */
  public static OXMLSequenceType createNodeType(int occ)
  {
    return node(0, null, occ);
  }

  /** A node kind test without a name: 0 node, 1 element, 2 attribute, 3 text, 7 PI, 8 comment,
   *  9 document. */
  public static OXMLSequenceType createNodeType(int kind, int occ)
  {
    return node(kind, null, occ);
  }

  public static OXMLSequenceType createNodeType(QName name, QName typeName, int kind,
                                                boolean nillable, int occ)
  {
    return createNodeType(name, typeName, kind, nillable, occ, false);
  }

  /** documentElement makes a document test hold one element test with name and typeName. */
  public static OXMLSequenceType createNodeType(QName name, QName typeName, int kind,
                                                boolean nillable, int occ,
                                                boolean documentElement)
  {
    return canon(new OXMLSequenceType(NODE, occ, plain(name), 90, null, null, kind,
                                      plain(typeName), nillable, documentElement && kind == 9,
                                      false, false));
  }

  /**
   * An item type test as written in a query. A schema-element or schema-attribute test takes
   * the type of the declaration in the schema.
   */
  public static OXMLSequenceType createNodeType(QxName name, QxName typeName, int kind,
                                                boolean nillable, int occ, XMLSchema schema,
                                                boolean documentElement, boolean schemaKind)
  {
    QName type = plain(typeName);
    if (schemaKind && schema != null && name != null)
    {
      XSModel model = schema.getXSModel();
      XSTypeDefinition def = null;
      if (kind == 2)
      {
        if (model.getAttributeDeclaration(name.getLocalPart(), ns(name)) != null)
          def = model.getAttributeDeclaration(name.getLocalPart(), ns(name)).getTypeDefinition();
      }
      else if (model.getElementDeclaration(name.getLocalPart(), ns(name)) != null)
      {
        XSElementDeclaration head = model.getElementDeclaration(name.getLocalPart(), ns(name));
        def = head.getTypeDefinition();
        nillable = head.getNillable();
        ArrayList members = new ArrayList();
        XSObjectList group = model.getSubstitutionGroup(head);
        for (int i = 0; group != null && i < group.getLength(); i++)
        {
          XSElementDeclaration member = (XSElementDeclaration)group.item(i);
          members.add(new QName(member.getNamespace() == null ? "" : member.getNamespace(),
                                member.getName()));
        }
        synchronized (substitutes)
        {
          substitutes.put(plain(name), members);
        }
      }
      if (def != null && def.getName() != null)
        type = new QName(def.getNamespace() == null ? "" : def.getNamespace(), def.getName());
    }
    return canon(new OXMLSequenceType(NODE, occ, plain(name), 90, null, null, kind, type,
                                      nillable, (documentElement || name != null) && kind == 9,
                                      schemaKind, false));
  }

  /** A constructed element or document type, whose attributes and children are then added. */
  public static OXMLSequenceType createNodeTypeAllowChildren(QName name, QName typeName, int kind,
                                                             boolean nillable, int occ)
  {
    return new OXMLSequenceType(NODE, occ, plain(name), 90, null, null, kind, plain(typeName),
                                nillable, false, false, true);
  }

  /** An atomic type by name: built-in, or a simple type of the schema. */
  public static OXMLSequenceType createValueType(QxName typeName, int occ, XMLSchema schema)
  {
    OXMLSequenceType t = null;
    String ns = ns(typeName);
    if (XS.equals(ns))
    {
      t = (OXMLSequenceType)builtIns.get(typeName.getLocalPart());
      if (t == null)
        throw new XQException("FOTY0001", "XPST0051", typeName.getLocalPart());
    }
    else
    {
      XSTypeDefinition def = (schema == null) ? null
        : schema.getXSModel().getTypeDefinition(typeName.getLocalPart(), ns);
      if (def instanceof XSSimpleTypeDefinition)
        t = fromSchema((XSSimpleTypeDefinition)def);
      if (t == null)
        // A name the schema does not know stands for an unknown atomic type.
        t = canon(new OXMLSequenceType(ATOMIC, 1, plain(typeName), -1, XANYATOMIC, null, 0, null,
                                       false, false, false, false));
    }
    return t.withOcc(occ);
  }

  /** The type of the typed value of a schema-validated node, null when it is untyped. */
  public static OXMLSequenceType createValueType(XMLNode node)
  {
    if (node.getPrimitiveTypeId() == 0)
      return null;
    XSTypeDefinition def = null;
    if (node instanceof XMLElement)
      def = ((XMLElement)node).getXSType();
    else if (node instanceof XMLAttr)
      def = ((XMLAttr)node).getXSType();
    if (def instanceof XSComplexTypeDefinition)
      def = ((XSComplexTypeDefinition)def).getSimpleType();
    OXMLSequenceType t = null;
    if (def instanceof XSSimpleTypeDefinition)
      t = fromSchema((XSSimpleTypeDefinition)def);
    return (t != null) ? t : getConstantType(1, node.getPrimitiveTypeId());
  }

  private static OXMLSequenceType fromSchema(XSSimpleTypeDefinition def)
  {
    if (def == null || def.getVariety() != XSSimpleTypeDefinition.VARIETY_ATOMIC)
      return null;
    if (XS.equals(def.getNamespace()) && builtIns.get(def.getName()) != null)
      return (OXMLSequenceType)builtIns.get(def.getName());
    OXMLSequenceType base = fromSchema((XSSimpleTypeDefinition)def.getBaseType());
    if (base == null)
      return null;
    // An anonymous type is known by its base.
    if (def.getAnonymous() || def.getName() == null)
      return base;
    return canon(new OXMLSequenceType(ATOMIC, 1, new QName(def.getNamespace(), def.getName()),
                                      base.primId, base, def, 0, null, false, false, false,
                                      false));
  }

  private static String ns(QName q)
  {
    return (q.getNamespaceURI() == null) ? "" : q.getNamespaceURI();
  }

  // The names are kept as plain QNames so that equal names make equal keys.
  private static QName plain(QName q)
  {
    if (q == null)
      return null;
    String prefix = q.getPrefix();
    return new QName(ns(q), q.getLocalPart(), prefix == null ? "" : prefix);
  }

  // ------------------------------------------------------------------------------------------
  // Properties

  public int getOccurence()
  {
    return occ;
  }

  public int quantifier()
  {
    return occ;
  }

  public int getKind()
  {
    return 2;
  }

  public boolean isEmpty()
  {
    return category == EMPTY;
  }

  /** The primitive id of an atomic type: see OXMLItem.getPrimitiveType; 90 for nodes. */
  public int getPrimitiveId()
  {
    return primId;
  }

  public boolean isAnyAtomicType()
  {
    return this.category == ATOMIC && this.primId == -1 && this.base == null;
  }

  /** May the items be nodes: node types, and item(), whose items must still be atomized. */
  public boolean isNode()
  {
    return category == NODE || category == ITEM;
  }

  public FSType prime()
  {
    return (category == EMPTY) ? null : itemType();
  }

  public void calculatePrime(FSPrimeChoiceType out)
  {
    if (category != EMPTY)
      out.addType(itemType());
  }

  void addPrimes(ArrayList out)
  {
    if (category != EMPTY)
      out.add(itemType());
  }

  // ------------------------------------------------------------------------------------------
  // Matching

  /** Is every sequence of this type also of the given type? */
  public boolean isOfType(OXMLSequenceType type)
  {
    return occurrenceWithin(this.occ, type.occ) &&
           (this.category == EMPTY || relation(this.itemType(), type.itemType()) == SUB);
  }

  public boolean isOfTypeIgnoreOccurence(OXMLSequenceType type)
  {
    return this.category != EMPTY && type.category != EMPTY &&
           relation(this.itemType(), type.itemType()) == SUB;
  }

  public boolean exactlyMatches(OXMLSequenceType type)
  {
    return this.occ == type.occ && exactlyMatchesIgnoreOccurrence(type);
  }

  public boolean exactlyMatchesIgnoreOccurrence(OXMLSequenceType type)
  {
    return this.itemType() == type.itemType();
  }

  /** Is the type known: a built-in type, or one the schema declares. Any type is valid
   *  without a schema. */
  public boolean isSchemaValid(XMLSchema schema)
  {
    if (schema == null)
      return true;
    XSModel model = schema.getXSModel();
    if (category == ATOMIC)
      return name == null || XS.equals(ns(name)) || xsType != null;
    if (category != NODE)
      return true;
    if (typeName != null && !XS.equals(ns(typeName)) &&
        model.getTypeDefinition(typeName.getLocalPart(), ns(typeName)) == null)
      return false;
    if (schemaKind && name != null)
      return (nodeKind == 2)
        ? model.getAttributeDeclaration(name.getLocalPart(), ns(name)) != null
        : model.getElementDeclaration(name.getLocalPart(), ns(name)) != null;
    return true;
  }

  /** The occurrence ranges: min is 0 or 1, max 0, 1 or 2 (many). */
  static int minOf(int occ)
  {
    return (occ == 1 || occ == 3) ? 1 : 0;
  }

  static int maxOf(int occ)
  {
    return (occ == 0) ? 0 : (occ == 1 || occ == 2) ? 1 : 2;
  }

  static int occOf(int min, int max)
  {
    if (max == 0)
      return 0;
    if (max == 1)
      return (min == 1) ? 1 : 2;
    return (min == 1) ? 3 : 4;
  }

  static boolean occurrenceWithin(int occ, int of)
  {
    return minOf(occ) >= minOf(of) && maxOf(occ) <= maxOf(of);
  }

  /** Derives the atomic type a from b (the numeric union counts as the base of its members)? */
  static boolean derives(OXMLSequenceType a, OXMLSequenceType b)
  {
    if (b == XNUMERIC && a != b)
      return a.primId == 3 || a.primId == 4 || a.primId == 5 || a.primId == 22;
    for (OXMLSequenceType t = a; t != null; t = t.base)
      if (t == b || (t.name != null && b.name != null && t.name.equals(b.name)))
        return true;
    return false;
  }

  /** The relation of two item types: SUB when every item of a is of b, DISJOINT when none is,
   *  OVERLAP otherwise. */
  static int relation(OXMLSequenceType a, OXMLSequenceType b)
  {
    if (b.category == ITEM)
      return SUB;
    if (a.category == ITEM)
      return OVERLAP;
    if (a.category == EMPTY || b.category == EMPTY || a.category != b.category)
      return DISJOINT;
    if (a.category == ATOMIC)
    {
      if (derives(a, b))
        return SUB;
      if (derives(b, a) || a == XNUMERIC && b.primId != -1 && derives(b, XNUMERIC))
        return OVERLAP;
      // A schema type whose base is not known may be derived from anything.
      if ((a.primId == -1 && a.base == XANYATOMIC && a.xsType == null) ||
          (b.primId == -1 && b.base == XANYATOMIC && b.xsType == null))
        return OVERLAP;
      return DISJOINT;
    }
    // nodes
    if (b.nodeKind == 0)
      return (b.typeName == null) ? SUB : OVERLAP;
    if (a.nodeKind == 0)
      return OVERLAP;
    if (a.nodeKind != b.nodeKind)
      return DISJOINT;
    int result = SUB;
    if (b.name != null && !"*".equals(b.name.getLocalPart()))
    {
      if (a.name == null || "*".equals(a.name.getLocalPart()))
        result = OVERLAP;
      else if (!a.name.getLocalPart().equals(b.name.getLocalPart()))
        return DISJOINT;
    }
    if (b.name != null && !"*".equals(ns(b.name)))
    {
      if (a.name == null || "*".equals(ns(a.name)))
        result = OVERLAP;
      else if (!ns(a.name).equals(ns(b.name)))
        return DISJOINT;
    }
    if (b.typeName != null && !b.typeName.equals(a.typeName) && !isAnyType(b.typeName, b.nodeKind == 2))
      result = OVERLAP;
    if (b.docElement && !a.docElement)
      result = OVERLAP;
    if (a.nillable && !b.nillable)
      result = OVERLAP;
    return result;
  }

  /** Is every node of a simple type or not of the type? An untyped or complex-typed element is
   *  only of xs:anyType. */
  static boolean isAnyType(QName typeName, boolean simple)
  {
    return XS.equals(typeName.getNamespaceURI()) &&
      ("anyType".equals(typeName.getLocalPart()) ||
       simple && ("anySimpleType".equals(typeName.getLocalPart()) ||
                  "anyAtomicType".equals(typeName.getLocalPart())));
  }

  /** Does the node pass this node test? typeName is the node's type annotation, or null. */
  final boolean matchesNode(XMLNode node, QName nodeTypeName)
  {
    short type = node.getNodeType();
    int kind = (type == Node.CDATA_SECTION_NODE) ? 3
      : (type == Node.DOCUMENT_FRAGMENT_NODE) ? 9 : type;
    if (nodeKind != 0 && nodeKind != kind)
      return false;
    if (docElement)
    {
      // exactly one element child, beside comments and processing instructions only
      Node element = null;
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        if (child.getNodeType() == Node.ELEMENT_NODE && element == null)
          element = child;
        else if (child.getNodeType() != Node.COMMENT_NODE &&
                 child.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)
          return false;
      if (!(element instanceof XMLNode))
        return false;
      node = (XMLNode)element;
      kind = 1;
      Object tn = node.getSchemaTypeName();
      nodeTypeName = (tn instanceof QName) ? (QName)tn : null;
    }
    else if (nodeKind == 0 || nodeKind == 9)
      return true;
    // schema-element(E) also matches the members of E's substitution group
    if (name != null && !(schemaKind && kind == 1 && isSubstitute(node)))
    {
      String local = (kind == 7) ? node.getNodeName() : node.getLocalName();
      String uri = (kind == 7 || node.getNamespaceURI() == null) ? "" : node.getNamespaceURI();
      if (!"*".equals(name.getLocalPart()) && !name.getLocalPart().equals(local))
        return false;
      if (!"*".equals(ns(name)) && !ns(name).equals(uri))
        return false;
    }
    XSTypeDefinition def = (node instanceof XMLElement) ? ((XMLElement)node).getXSType()
      : (node instanceof XMLAttr) ? ((XMLAttr)node).getXSType() : null;
    // A schema-element or schema-attribute test matches only a node validated against the schema.
    if (schemaKind && def == null)
      return false;
    if (typeName == null || isAnyType(typeName, kind == 2 || def instanceof XSSimpleTypeDefinition))
      return true;
    if (def == null)
      // An untyped element is of xs:untyped, an untyped attribute of xs:untypedAtomic.
      return XS.equals(typeName.getNamespaceURI()) &&
        typeName.getLocalPart().equals(kind == 1 ? "untyped" : "untypedAtomic");
    if (typeName.equals(nodeTypeName))
      return nillable || !isNilled(node);
    return def != null && def.derivedFrom(ns(typeName), typeName.getLocalPart(),
                                          (short)(XSConstants.DERIVATION_EXTENSION |
                                                  XSConstants.DERIVATION_RESTRICTION)) &&
      (nillable || !isNilled(node));
  }

  private boolean isSubstitute(XMLNode node)
  {
    synchronized (substitutes)
    {
      ArrayList members = (ArrayList)substitutes.get(name);
      return members != null && members.contains(
        new QName(node.getNamespaceURI() == null ? "" : node.getNamespaceURI(), node.getLocalName()));
    }
  }

  private static boolean isNilled(XMLNode node)
  {
    return node instanceof Element &&
      "true".equals(((Element)node).getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                                                   "nil").trim());
  }

  // ------------------------------------------------------------------------------------------
  // Content model of constructed types

  public void addAttributeType(FSType type, boolean preserve)
  {
    if (attributeTypes == null)
      attributeTypes = new ArrayList();
    attributeTypes.add(type);
  }

  public void addChildrenType(FSType type, boolean preserve)
  {
    if (childrenTypes == null)
      childrenTypes = new ArrayList();
    childrenTypes.add(type);
  }

  // ------------------------------------------------------------------------------------------
  // Printing

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    toString(buf);
    return buf.toString();
  }

  /** Appends the type in XQuery syntax, e.g. "xs:integer?" or "element(a, xs:untyped)*". */
  public void toString(StringBuffer buf)
  {
    switch (category)
    {
    case EMPTY:
      buf.append("empty-sequence()");
      return;
    case ITEM:
      buf.append("item()");
      break;
    case ATOMIC:
      if (name == null)
        buf.append("numeric");
      else
        appendName(buf, name);
      break;
    default:
      appendNodeTest(buf);
      break;
    }
    if (occ == 2)
      buf.append('?');
    else if (occ == 3)
      buf.append('+');
    else if (occ == 4)
      buf.append('*');
  }

  private void appendNodeTest(StringBuffer buf)
  {
    String test;
    switch (nodeKind)
    {
    case 1:
      test = schemaKind ? "schema-element(" : "element(";
      break;
    case 2:
      test = schemaKind ? "schema-attribute(" : "attribute(";
      break;
    case 3:
      test = "text(";
      break;
    case 7:
      test = "processing-instruction(";
      break;
    case 8:
      test = "comment(";
      break;
    case 9:
      test = "document-node(";
      break;
    default:
      test = "node(";
      break;
    }
    buf.append(test);
    if (docElement)
      buf.append(schemaKind ? "schema-element(" : "element(");
    if (name != null)
      appendName(buf, name);
    else if (typeName != null)
      buf.append('*');
    if (typeName != null && !schemaKind)
    {
      buf.append(", ");
      appendName(buf, typeName);
      if (nillable)
        buf.append('?');
    }
    if (docElement)
      buf.append(')');
    buf.append(')');
  }

  private static void appendName(StringBuffer buf, QName q)
  {
    String prefix = q.getPrefix();
    if (XS.equals(q.getNamespaceURI()))
      prefix = "xs";
    if (prefix != null && prefix.length() > 0)
      buf.append(prefix).append(':');
    buf.append(q.getLocalPart());
  }
}
