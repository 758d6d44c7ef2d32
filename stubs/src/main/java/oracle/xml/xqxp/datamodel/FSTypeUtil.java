/*
 * Stand-in for the toolkit's static typing helpers. Checks answer 0 (yes), 1 (no) or 2
 * (unknown); they answer 1 only where every value of the types fails, and 2 wherever a precise
 * answer would need more than the item types, so that the run-time checks stay on. The
 * schema-driven lookups answer with the general node types of the axis.
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;

public class FSTypeUtil
{
  /** hasEBV results above 2: the effective boolean value is known. */
  public static final int EBV_VALUE_TRUE = 3;
  private static final int EBV_VALUE_FALSE = 4;
  public static final QName UNTYPED_QNAME =
    new QName(OXMLSequenceType.XS, "untyped", "xs");
  public static final QName UNTYPED_ATOMIC_QNAME =
    new QName(OXMLSequenceType.XS, "untypedAtomic", "xs");

  private FSTypeUtil()
  {
  }

  // ------------------------------------------------------------------------------------------
  // Quantifiers: 0 empty, 1 one, 2 "?", 3 "+", 4 "*"

  /** Mode 0: a sequence of both; mode 1: either of them; mode 2: one for each of the first. */
  public static int calculateQuantifier(int q1, int q2, int mode)
  {
    int min1 = OXMLSequenceType.minOf(q1), max1 = OXMLSequenceType.maxOf(q1);
    int min2 = OXMLSequenceType.minOf(q2), max2 = OXMLSequenceType.maxOf(q2);
    switch (mode)
    {
    case 0:
      return OXMLSequenceType.occOf(Math.max(min1, min2), Math.min(2, max1 + max2));
    case 1:
      return OXMLSequenceType.occOf(Math.min(min1, min2), Math.max(max1, max2));
    default:
      return OXMLSequenceType.occOf(min1 * min2, Math.min(2, max1 * max2));
    }
  }

  public static boolean quantifierAtLeastOne(int q)
  {
    return q == 1 || q == 3;
  }

  /** Does every count that q1 allows also fit q2? */
  public static boolean quantifierLessThan(int q1, int q2)
  {
    return OXMLSequenceType.occurrenceWithin(q1, q2);
  }

  /** The quantifier of min, max or avg of a sequence. */
  public static int aggregateQuantifier(int q)
  {
    return quantifierAtLeastOne(q) ? 1 : 2;
  }

  // ------------------------------------------------------------------------------------------
  // Kinds of types

  private static ArrayList primes(FSType t)
  {
    ArrayList out = new ArrayList();
    t.addPrimes(out);
    return out;
  }

  public static boolean isAnyAtomicType(FSType t)
  {
    return (t instanceof OXMLSequenceType) && ((OXMLSequenceType)t).isAnyAtomicType();
  }

  /** Is every item an attribute, text, comment or processing instruction? */
  public static boolean isATCPType(FSType t)
  {
    ArrayList p = primes(t);
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category != OXMLSequenceType.NODE ||
          (s.nodeKind != 2 && s.nodeKind != 3 && s.nodeKind != 7 && s.nodeKind != 8))
        return false;
    }
    return !p.isEmpty();
  }

  /** Is every item a node of this kind? */
  public static boolean isNodeType(FSType t, int kind)
  {
    ArrayList p = primes(t);
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category != OXMLSequenceType.NODE || s.nodeKind != kind)
        return false;
    }
    return !p.isEmpty();
  }

  // Is every item of t of one of the item types (0), of none of them (1), or unknown (2)?
  private static int itemsIn(FSType t, OXMLSequenceType[] types)
  {
    ArrayList p = primes(t);
    boolean allSub = true, allDisjoint = true;
    for (int i = 0; i < p.size(); i++)
    {
      boolean sub = false, disjoint = true;
      for (int j = 0; j < types.length; j++)
      {
        int r = OXMLSequenceType.relation((OXMLSequenceType)p.get(i), types[j].itemType());
        sub |= r == OXMLSequenceType.SUB;
        disjoint &= r == OXMLSequenceType.DISJOINT;
      }
      allSub &= sub;
      allDisjoint &= disjoint;
    }
    return allSub ? 0 : allDisjoint ? 1 : 2;
  }

  // The atomic types whose values are certain not to be untypedAtomic or of an unknown type.
  private static boolean knownAtomic(FSType t)
  {
    ArrayList p = primes(t);
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category != OXMLSequenceType.ATOMIC || s.primId < 0 ||
          OXMLSequenceType.relation(s, OXMLSequenceType.XUNTYPED) != OXMLSequenceType.DISJOINT)
        return false;
    }
    return !p.isEmpty();
  }

  /** Is the single item of t of one of the types? */
  public static int isInOneOfTypes(FSType t, OXMLSequenceType[] types)
  {
    int r = itemsIn(t, types);
    if (r == 0 && t.quantifier() == 1)
      return 0;
    if (r == 1 && quantifierAtLeastOne(t.quantifier()))
      return 1;
    return 2;
  }

  /** Can the items of t be promoted to the numeric type of the signature? */
  public static int typePromotable(FSType t, OXMLSequenceType to)
  {
    ArrayList p = primes(t);
    int target = to.itemType().primId;
    boolean all = true, none = knownAtomic(t);
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      int r = OXMLSequenceType.relation(s, to.itemType());
      boolean promotes = (target == 4 || target == -2) &&
        OXMLSequenceType.derives(s, OXMLSequenceType.XNUMERIC) ||
        target == 3 && OXMLSequenceType.derives(s, OXMLSequenceType.XDECIMAL);
      all &= (r == OXMLSequenceType.SUB) || promotes;
      none &= (r == OXMLSequenceType.DISJOINT) && !promotes;
    }
    if (all)
      return 0;
    return (none && quantifierAtLeastOne(t.quantifier())) ? 1 : 2;
  }

  /** Is "t cast as to" sure to work (0) or to fail (1)? */
  public static int castable(FSType t, OXMLSequenceType to)
  {
    OXMLSequenceType target = to.itemType();
    int q = t.quantifier();
    if (q != 1 && (q != 2 || to.getOccurence() != 2))
      return 2;
    if (itemsIn(t, new OXMLSequenceType[] { target }) == 0 ||
        (target == OXMLSequenceType.XSTRING || target == OXMLSequenceType.XUNTYPED) &&
        itemsIn(t, new OXMLSequenceType[] { OXMLSequenceType.XANYATOMIC }) == 0)
      return 0;
    if (knownAtomic(t) && target.primId >= 0)
    {
      ArrayList p = primes(t);
      for (int i = 0; i < p.size(); i++)
        if (castAllowed(((OXMLSequenceType)p.get(i)).primId, target.primId))
          return 2;
      return (q == 1) ? 1 : 2;
    }
    return 2;
  }

  // May a value of one primitive type be cast to another (the casting table of F&O)?
  private static boolean castAllowed(int from, int to)
  {
    if (from == to || from <= 1 || to <= 1)
      return from != 19 || to == 1 || to == 19;
    boolean numeric = from == 2 || from == 3 || from == 4 || from == 5 || from == 22;
    switch (to)
    {
    case 2:
    case 3:
    case 4:
    case 5:
    case 22:
      return numeric;
    case 6:
    case 20:
    case 21:
      return from == 6 || from == 20 || from == 21;
    case 7:
      return from == 9;
    case 8:
      return from == 7;
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
      return from == 7 || from == 9;
    case 15:
    case 16:
      return from == 15 || from == 16;
    default:
      return false;
    }
  }

  /** The effective boolean value: 0 it has one, 1 it raises FORG0006, 2 unknown, or
   *  EBV_VALUE_TRUE / EBV_VALUE_FALSE when it is known. */
  public static int hasEBV(FSType t)
  {
    if (t.isEmpty())
      return EBV_VALUE_FALSE;
    ArrayList p = primes(t);
    boolean nodes = !p.isEmpty(), ebv = !p.isEmpty(), none = !p.isEmpty();
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      int id = s.primId;
      nodes &= s.category == OXMLSequenceType.NODE;
      boolean has = s.category == OXMLSequenceType.NODE || id == 0 || id == 1 || id == 2 ||
        id == 3 || id == 4 || id == 5 || id == 17 || id == 22;
      ebv &= has;
      none &= s.category == OXMLSequenceType.ATOMIC && id >= 0 && !has;
    }
    if (nodes)
      return 0;
    if (ebv && OXMLSequenceType.maxOf(t.quantifier()) <= 1)
      return 0;
    if (none && t.quantifier() == 1)
      return 1;
    return 2;
  }

  // ------------------------------------------------------------------------------------------
  // Operators

  // 0 comparable, 1 not, 2 unknown, for two atomic item types.
  private static int comparable(OXMLSequenceType a, OXMLSequenceType b, int op, boolean general)
  {
    int x = a.primId, y = b.primId;
    if (a.category != OXMLSequenceType.ATOMIC || b.category != OXMLSequenceType.ATOMIC ||
        x < 0 || y < 0 || general && (x == 0 || y == 0))
      return 2;
    x = (x == 0 || x == 17) ? 1 : (x == 3 || x == 4 || x == 22) ? 5 : x;
    y = (y == 0 || y == 17) ? 1 : (y == 3 || y == 4 || y == 22) ? 5 : y;
    boolean equality = op == 210 || op == 211;
    if (x == 6 || x == 20 || x == 21)
      return (y == 6 || y == 20 || y == 21) && (equality || x == y && x != 6) ? 0 : 1;
    if (x != y)
      return 1;
    return (equality || x <= 9) ? 0 : 1;
  }

  private static int comparison(FSType t1, FSType t2, int op, boolean general)
  {
    ArrayList p = primes(t1), q = primes(t2);
    // A side with no item types (fn:error()) never fails a comparison statically.
    if (p.isEmpty() || q.isEmpty())
      return 2;
    boolean all = true, none = true;
    for (int i = 0; i < p.size(); i++)
      for (int j = 0; j < q.size(); j++)
      {
        int r = comparable((OXMLSequenceType)p.get(i), (OXMLSequenceType)q.get(j), op, general);
        all &= r == 0;
        none &= r == 1;
      }
    if (all && !p.isEmpty() && !q.isEmpty())
      return 0;
    return (none && quantifierAtLeastOne(t1.quantifier()) &&
            quantifierAtLeastOne(t2.quantifier())) ? 1 : 2;
  }

  /** Can values of the atomized types be compared with eq, ne, lt, le, gt, ge (210-215)? */
  public static int valueComparisonOK(FSType t1, FSType t2, int op)
  {
    return comparison(t1, t2, op, false);
  }

  /** Can values of the atomized types be compared with =, !=, <, <=, >, >= (210-215)? */
  public static int generalComparisonOK(FSType t1, FSType t2, int op)
  {
    return comparison(t1, t2, op, true);
  }

  /** The type of one result of an arithmetic operator (200-205) on the atomized types: the
   *  numeric type of the promotion when both are known numbers, else xs:anyAtomicType. */
  public static FSType arithmeticOK(FSType t1, FSType t2, int op)
  {
    if (quantifierAtLeastOne(t1.quantifier()) && quantifierAtLeastOne(t2.quantifier()) &&
        (noArithmetic(t1) || noArithmetic(t2)))
      return null;
    int rank = Math.max(numericRank(t1), numericRank(t2));
    if (rank < 0 || rank > 3)
      return OXMLSequenceType.XANYATOMIC;
    if (op == 204 || rank == 0 && op != 203)
      return OXMLSequenceType.XINTEGER;
    return (rank <= 1) ? OXMLSequenceType.XDECIMAL
      : (rank == 2) ? OXMLSequenceType.XFLOAT : OXMLSequenceType.XDOUBLE;
  }

  // True when every item type is an atomic type that no arithmetic operator takes: strings,
  // booleans, the g* types, binaries, anyURI, QName and NOTATION (ids 1, 2, 10-19).
  private static boolean noArithmetic(FSType t)
  {
    ArrayList p = primes(t);
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category != OXMLSequenceType.ATOMIC ||
          !(s.primId == 1 || s.primId == 2 || s.primId >= 10 && s.primId <= 19))
        return false;
    }
    return !p.isEmpty();
  }

  // The highest rank of the item types (0 integer, 1 decimal, 2 float, 3 double), -1 when one
  // is not sure to be a number, 4 for the numeric union.
  private static int numericRank(FSType t)
  {
    ArrayList p = primes(t);
    int rank = p.isEmpty() ? -1 : 0;
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s == OXMLSequenceType.XNUMERIC)
        rank = Math.max(rank, 4);
      else if (!OXMLSequenceType.derives(s, OXMLSequenceType.XNUMERIC))
        return -1;
      else
        rank = Math.max(rank, (s.primId == 22) ? 0 : (s.primId == 5) ? 1 : (s.primId == 3) ? 2 : 3);
    }
    return rank;
  }

  /** The item type of fn:min, max, sum or avg of the items, xs:anyAtomicType when unknown. */
  public static OXMLSequenceType aggregateFunctionHelper(FSType prime, String fnName)
  {
    int rank = numericRank(prime);
    if (itemsIn(prime, new OXMLSequenceType[] { OXMLSequenceType.XUNTYPED }) == 0)
      rank = 3;
    if (rank < 0 || rank > 3)
      return OXMLSequenceType.XANYATOMIC;
    if (rank == 0 && fnName.equals("avg"))
      rank = 1;
    return (rank == 0) ? OXMLSequenceType.XINTEGER : (rank == 1) ? OXMLSequenceType.XDECIMAL
      : (rank == 2) ? OXMLSequenceType.XFLOAT : OXMLSequenceType.XDOUBLE;
  }

  /** Adds the item types of both types to the prime choice. */
  public static void addPrime(FSType t1, FSType t2, FSPrimeChoiceType out)
  {
    out.addType(t1);
    out.addType(t2);
  }

  // ------------------------------------------------------------------------------------------
  // Atomization

  /** Puts the atomized item types of t into out with their quantifier; true when t holds
   *  atomic values only, so atomizing changes nothing. */
  public static boolean calculateFnData(FSType t, FSPrimeChoiceType out)
  {
    ArrayList p = primes(t);
    boolean atomic = true, single = true;
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category == OXMLSequenceType.ATOMIC)
        out.addType(s);
      else if (s.isNode())
      {
        OXMLSequenceType data = applyDataOn(s);
        single &= data.getOccurence() == 1;
        out.addType(data);
        atomic = false;
      }
      else
      {
        out.addType(OXMLSequenceType.XANYATOMIC);
        single = atomic = false;
      }
    }
    out.setQuantifier(single ? t.quantifier() : calculateQuantifier(t.quantifier(), 4, 2));
    return atomic;
  }

  /** The type of fn:data of a node type (one node): untypedAtomic for untyped nodes, text and
   *  documents, string for comments and PIs, else anyAtomicType*. */
  public static OXMLSequenceType applyDataOn(OXMLSequenceType node)
  {
    int q = node.getOccurence();
    switch (node.nodeKind)
    {
    case 3:
    case 9:
      return OXMLSequenceType.XUNTYPED.withOcc(q);
    case 7:
    case 8:
      return OXMLSequenceType.XSTRING.withOcc(q);
    case 1:
    case 2:
      if (UNTYPED_QNAME.equals(node.typeName) || UNTYPED_ATOMIC_QNAME.equals(node.typeName))
        return OXMLSequenceType.XUNTYPED.withOcc(q);
      break;
    default:
      break;
    }
    return OXMLSequenceType.XANYATOMIC.withOcc(calculateQuantifier(q, 4, 2));
  }

  // ------------------------------------------------------------------------------------------
  // Steps

  // The test item type with "*", or the general type of the kind: untyped elements or
  // attributes when those of the context are.
  private static FSType stepType(int kind, OXMLSequenceType test, FSType ctx)
  {
    if (test != null)
      return test.itemType().withOcc(4);
    switch (kind)
    {
    case 1:
      return untyped(ctx, 1, UNTYPED_QNAME) ? OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE
        : OXMLSequenceType.ELEMENT_ZERO_OR_MORE;
    case 2:
      return untyped(ctx, 2, UNTYPED_ATOMIC_QNAME)
        ? OXMLSequenceType.ATTRIBUTE_UNTYPED_ZERO_OR_MORE : OXMLSequenceType.ATTRIBUTE_ZERO_OR_MORE;
    case 9:
      return OXMLSequenceType.DOCUMENT_ZERO_OR_MORE;
    default:
      return OXMLSequenceType.NODE_ZERO_OR_MORE;
    }
  }

  // Are the nodes of the kind in the type all untyped, and is there one?
  private static boolean untyped(FSType t, int kind, QName typeName)
  {
    if (t == null)
      return false;
    ArrayList p = primes(t);
    boolean found = false;
    for (int i = 0; i < p.size(); i++)
    {
      OXMLSequenceType s = (OXMLSequenceType)p.get(i);
      if (s.category == OXMLSequenceType.ITEM || s.isNode() && s.nodeKind == 0)
        return false;
      if (s.isNode() && s.nodeKind == kind)
      {
        if (!typeName.equals(s.typeName))
          return false;
        found = true;
      }
    }
    return found;
  }

  /** The type of a name test of the kind (1 element, 2 attribute, 9 document) on the nodes of
   *  the context type. */
  public static FSType nameTest(FSType ctx, String prefix, String local, int kind, boolean skip,
                                boolean noSchema)
  {
    return stepType(kind, null, ctx);
  }

  /** The type of a kind test on the nodes of the context type. */
  public static FSType kindTest(FSType ctx, OXMLSequenceType test, boolean skip,
                                boolean noSchema)
  {
    return stepType(0, test, ctx);
  }

  /** The children (1) or attribute (2) types known on the type; null when not known. */
  public static FSType getChildrenOrAttrType(FSType t, int kind)
  {
    return null;
  }

  /** The descendant types, as keys, each with whether the type is exact. */
  public static void getDescendantChildrenType(FSType t, HashMap out)
  {
    out.put(OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE, Boolean.FALSE);
    out.put(OXMLSequenceType.createNodeType(3, 4), Boolean.FALSE);
    out.put(OXMLSequenceType.createNodeType(7, 4), Boolean.FALSE);
    out.put(OXMLSequenceType.createNodeType(8, 4), Boolean.FALSE);
  }

  /** The descendant types under a schema, as values, with the type itself when self. */
  public static void getDescendantType(FSType t, XMLSchema schema, HashMap chain, HashMap out,
                                       boolean self)
  {
    out.put("element", OXMLSequenceType.ELEMENT_ZERO_OR_MORE);
    out.put("text", OXMLSequenceType.createNodeType(3, 4));
    out.put("processing-instruction", OXMLSequenceType.createNodeType(7, 4));
    out.put("comment", OXMLSequenceType.createNodeType(8, 4));
    if (self)
      out.put("self", t);
  }

  /** The type of the attributes of the name ("*" for any) under a schema. */
  public static FSType getAttribute(FSType t, HashMap chain, String prefix, String local,
                                    OXMLSequenceType test)
  {
    return stepType(2, test, null);
  }

  /** The type of the children of the name ("*" for any) under a schema. */
  public static FSType getChildType(FSType t, XMLSchema schema, HashMap chain, String prefix,
                                    String local, OXMLSequenceType test)
  {
    return stepType(1, test, null);
  }

  /** The type derivations of the schema, for the lookups above. */
  public static HashMap getSchemaTypeChain(XMLSchema schema)
  {
    return new HashMap();
  }
}
