/*
 * Stand-in for the toolkit's helpers of the built-in functions: item kind tests, NCName check,
 * document order of nodes and the collations the built-ins support (the codepoint collation only).
 */
package oracle.xml.xqxp.functions.builtIns;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public final class FNUtil
{
  static final String XS = "http://www.w3.org/2001/XMLSchema";
  static final String CODEPOINT = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

  public static final OXMLSequenceType TNCNAME = atomicType("NCName", 1);

  private FNUtil() {}

  /** The built-in atomic type xs:name with occurrence occ (1 one, 2 "?", 4 "*"). */
  static OXMLSequenceType atomicType(String name, int occ)
  {
    return OXMLSequenceType.createValueType(new QxName(XS, name), occ, null);
  }

  public static boolean isNode(OXMLItem item)
  {
    return item.getPrimitiveType() == 90;
  }

  public static boolean isUntypedAtomic(OXMLItem item)
  {
    return item.getPrimitiveType() == 0;
  }

  public static boolean validateNCName(String s)
  {
    return XMLChar.isValidNCName(s);
  }

  /**
   * Raises FOCH0002 unless uri names a supported collation.
   */
  public static void checkCollation(String uri)
  {
    if (!CODEPOINT.equals(uri))
      throw new XQException("FOCH0002", uri);
  }

  /**
   * Document order: negative when node1 comes first, 0 for the same node. An attribute follows
   * its element and precedes the element's children; nodes of different trees are ordered by
   * their roots, the same way for the whole run.
   */
  public static int compareNodeOrder(XMLNode node1, XMLNode node2)
  {
    if (node1 == node2)
      return 0;
    ArrayList p1 = ancestors(node1), p2 = ancestors(node2);
    if (p1.get(0) != p2.get(0))
      return System.identityHashCode(p1.get(0)) < System.identityHashCode(p2.get(0)) ? -1 : 1;
    int i = 1;
    while (i < p1.size() && i < p2.size() && p1.get(i) == p2.get(i))
      i++;
    if (i == p1.size())
      return -1;
    if (i == p2.size())
      return 1;
    Node a = (Node) p1.get(i), b = (Node) p2.get(i);
    boolean aAttr = a.getNodeType() == Node.ATTRIBUTE_NODE;
    if (aAttr != (b.getNodeType() == Node.ATTRIBUTE_NODE))
      return aAttr ? -1 : 1;
    if (aAttr)
    {
      NamedNodeMap attrs = ((Node) p1.get(i - 1)).getAttributes();
      for (int j = 0; j < attrs.getLength(); j++)
        if (attrs.item(j) == a)
          return -1;
        else if (attrs.item(j) == b)
          return 1;
    }
    // Both siblings walk forward in step, so the walk ends near the later one whichever is given
    // first, and sorting the children of a large element stays fast.
    for (Node s = a, t = b; ; )
    {
      s = s.getNextSibling();
      t = t.getNextSibling();
      if (s == b || t == null)
        return -1;
      if (t == a || s == null)
        return 1;
    }
  }

  // The node and its ancestors, root first; the parent of an attribute is its element.
  private static ArrayList ancestors(Node node)
  {
    ArrayList path = new ArrayList();
    for (Node n = node; n != null; n = parent(n))
      path.add(n);
    Collections.reverse(path);
    return path;
  }

  static Node parent(Node n)
  {
    return n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n.getParentNode();
  }
}
