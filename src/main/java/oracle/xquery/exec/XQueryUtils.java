package oracle.xquery.exec;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.OraURI;
import oracle.xml.util.OraURIException;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.w3c.dom.Node;

/**
 * XQueryUtils- Various functions.
 */
public class XQueryUtils
{
  private final static char[] LT_ENTITY   = { '&', 'l', 't', ';' };
  private final static char[] GT_ENTITY   = { '&', 'g', 't', ';' };
  private final static char[] AMP_ENTITY  = { '&', 'a', 'm', 'p', ';' };
  private final static char[] QUOT_ENTITY = { '&', 'q', 'u', 'o', 't', ';' };


  static String comparisonOperatorName(int type, boolean textual)
  {
    switch (type)
    {
    case 210:
      return textual ? "eq" : "=";
    case 211:
      return textual ? "ne" : "!=";
    case 212:
      return textual ? "lt" : "<";
    case 213:
      return textual ? "le" : "<=";
    case 214:
      return textual ? "gt" : ">";
    case 215:
      return textual ? "ge" : ">=";
    default:
      throw new XQException("XQueryUtils:typeToString:" + type + "not supported");
    }
  }

  /**
   * Collect items into a focus.
   */
  public static Focus collectItems(OXMLSequence seq)
  {
    Focus focus = new Focus();

    while (seq.next())
    {
      focus.addItem(seq.getItem());
    }

    return focus;
  }

  public static void printResult(OXMLItem item, PrintWriter pw, XQMesg mesg)
                          throws Exception
  {
    printItemWithMesg(item, pw, mesg, false);
  }

  /**
   * Print an item with messages.
   */
  public static void printItemWithMesg(OXMLItem item, PrintWriter pw, XQMesg mesg,
                                       boolean escape) throws Exception
  {
    printItem(item, pw, escape, true);
  }

  /**
   * Print an item, optionally escaped and followed by a new line.
   */
  public static void printItem(OXMLItem item, PrintWriter pw, boolean escape, boolean newline) throws Exception
  {
    int primType = item.getPrimitiveType();

    if (primType == 90)
    {
      XMLNode node = item.getNode();

      // Under the JServer VM an attribute is printed as its text value only, and an attribute that
      // was not specified prints nothing.
      if (node.getNodeType() == XMLNode.ATTRIBUTE_NODE && 
          System.getProperty("java.vm.name").equals("JServer VM"))
      {
        // Attributes that were not specified are not printed
        if (!((XMLAttr) node).getSpecified()) return;


        String attrVal = ((XMLAttr) node).getText();
        if (escape)
          attrVal = escapeXml(attrVal.toCharArray(), 0, attrVal.length(), true);
        pw.print(attrVal);
      }
      else
      {
        NodeSerializer nodeSerializer = new NodeSerializer(pw);
        nodeSerializer.serialize(node);
        // The printer ends the line after an element, comment or PI, but not after text or an
        // attribute, nor after a document with a text child (printed as mixed content).
        boolean text = node.getNodeType() == Node.TEXT_NODE ||
                       node.getNodeType() == Node.ATTRIBUTE_NODE;
        if (node.getNodeType() == Node.DOCUMENT_NODE ||
            node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
          for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            text |= c.getNodeType() == Node.TEXT_NODE;
        if (newline && text)
          pw.println();
        nodeSerializer.flush();
      }
    }
    else if (primType == 18)
    {
      QName      qname      = item.getQName();
      // Printed as "{uri}local".
      StringBuffer pwBuffer = new StringBuffer()
                .append('{').append(qname.getNamespaceURI()).append('}')
                .append(qname.getLocalPart());
      pw.print(pwBuffer);
      if (newline) pw.println();
    }
    else
    {
      String value = item.getLexicalValue();
      if (escape)
        value = escapeXml(value.toCharArray(), 0, value.length(), true);
      pw.print(value);
      // Under the JServer VM no new line follows an atomic value, even when newline is true.
      if (newline) if(!System.getProperty("java.vm.name").equals("JServer VM"))
      {
        pw.println();
      }
    }

    pw.flush();
  }

  public static boolean getEffectiveBoolean(OXMLSequence seq)
  {
    return seq.getEffectiveBooleanValue();
  }

  /**
   * Check that a sequence has one item, otherwise raise an error.
   */
  static OXMLItem requireSingleItem(OXMLSequence seq, String errCode)
  {
    // The first call to next() moves to the first item; an empty sequence is reported with
    // XQE-0513 and more than one item with XQE-0514, each under errCode.
    if (!seq.next())
    {
      throw new XQException(XQMesg.getInstance().getMessage0(errCode),
                            XQMesg.getInstance().getMessage0("XQE-0513"));
    }

    OXMLItem item = seq.getItem();

    if (seq.next())
    {
      throw new XQException(XQMesg.getInstance().getMessage0(errCode),
                            XQMesg.getInstance().getMessage0("XQE-0514"));
    }

    return item;
  }

  public static OXMLItem singleItemOrError(OXMLSequence seq)
  {
    return requireSingleItem(seq, "XPTY0004");
  }

  /**
   * Like requireSingleItem, but an empty sequence gives null instead of an error.
   */
  static OXMLItem zeroOrOneItem(OXMLSequence seq, String errCode)
  {
    if (!seq.next())
    {
      return null;
    }

    OXMLItem item = seq.getItem();

    if (seq.next())
    {
      throw new XQException(XQMesg.getInstance().getMessage0(errCode),
                            XQMesg.getInstance().getMessage0("XQE-0514"));
    }

    return item;
  }

  public static OXMLItem zeroOrOneItemDefault(OXMLSequence seq)
  {
    return zeroOrOneItem(seq, "XPTY0004");
  }

  /**
   * Returns the prefix of a qualified name, or null if it has none.
   */
  public static String prefixOf(String name)
  {
    int     colonIdx;

    if (name == null)
    {
      return null;
    }

    colonIdx = name.indexOf(":");
    if (colonIdx == -1)
    {
      return null;
    }

    return name.substring(0, colonIdx);
  }

  /**
   * Returns the local part of a qualified name.
   */
  public static String localNameOf(String name)
  {
    int     colonIdx;

    if (name == null)
    {
      return name;
    }

    colonIdx = name.indexOf(":");
    if (colonIdx == -1)
    {
      return name;
    }

    return name.substring(colonIdx + 1);
  }

  /**
   * getOperatorString
   */
  static String operatorSymbol(int op)
  {
    switch (op)
    {
      case 200:
        return "+";

      case 201:
        return "-";

      case 202:
        return "*";

      case 203:
        return "div";

      case 204:
        return "idiv";

      case 205:
        return "mod";

      default:
        throw new XQException(
          "Internal error in XQueryUtils:getOperatorString()");
    }
  }

  /**
   * getConstructionMode
   */
  public static int constructionModeCode(String mode)
  {
    // The value must be "strip" (1) or "preserve" (0); anything else throws, and a null value
    // throws NullPointerException.
    if (mode.equals("strip"))
      return 1;
    else if (mode.equals("preserve"))
      return 0;
    else
      throw new XQException("Internal error in XQueryUtils:getConstructionMode()");
  }

  /**
   * Compute base URI from document URI.
   */
  public static String baseUriOf(String uri)
  {
    int slash;

    // The result keeps the trailing slash: "a/b/doc.xml" gives "a/b/". A URI with no slash, or
    // null, gives null.
    if (uri != null)
    {
      slash = uri.lastIndexOf('/');

      if (slash >= 0)
      {
        return uri.substring(0, slash + 1);
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * resolveVarQName( ) -- resolves a possibly prefixed name against the query state.
   */
  public static QName resolveVarQName(QueryState qState, String name)
  {
    QName   qName;
    String  prefix;
    String  local;
    int     colonIdx = name.indexOf(':');

    if (colonIdx == -1)
    {
      qName = new QName(name);
    }
    else
    {
      prefix        = name.substring(0, colonIdx);
      local         = name.substring(colonIdx + 1);
      String nsURI  = qState.resolveNamespacePrefix(prefix);

      // An unbound prefix is a static error, XPST0081.
      if (nsURI == null)
      {
        throw new XQException(qState.getMesg().getMessage0("XPST0081"),
                              qState.getMesg().getMessage1("XQE-0232", prefix));
      }

      qName = new QName(nsURI, local, prefix);
    }

    return qName;
  }

  public static boolean isValidURI(String uri)
  {
    // null and the empty string are counted as valid; any other value must parse as a
    // java.net.URI.
    if (uri == null || uri.length() == 0)
    {
      return true;
    }
    else
    {
      boolean valid = true;

      try
      {
        new URI(uri);
      }
      catch (URISyntaxException e)
      {
        valid = false;
      }

      return valid;
    }
  }

  /**
   * Resolve URI by resolving the given URI based on base URI.
   */
  public static String resolveUri(String uri, String baseUri)
                           throws OraURIException
  {
    // With no base URI, or when the URI is already absolute, the input string is returned as it
    // is.
    if (baseUri == null)
    {
      return uri;
    }

    OraURI oURI = new OraURI(uri);

    if (oURI.isAbsolute())
    {
      return uri;
    }

    OraURI base     = new OraURI(baseUri);
    OraURI resolved = base.resolve(oURI);

    return resolved.toString();
  }

  public static void compareItems(OXMLItem lhs, OXMLItem rhs, int op,
                                  OXMLItem res)
  {
    try
    {
      lhs.compareValue(rhs, op, res);
    }
    catch (oracle.xml.xqxp.XQException e)
    {
      String errMesg   = e.getMessage();
      String errorCode = e.getErrorCode();

      //XPTY0004: A type error occurred during static analysis [...] which may
      //also occur during dynamic evaluation

      if (errMesg.equals("FOTY0012"))
      {
        throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"),
                              XQMesg.getInstance().getMessage0(errorCode));
      }
      else
      {
        throw new XQException(XQMesg.getInstance().getMessage0(errorCode));
      }
    }
  }

  public static void arithmeticItems(OXMLItem lhs, OXMLItem rhs, int op,
                                     OXMLItem result)
  {
    try
    {
      lhs.arithmetic(rhs, op, result);
    }
    catch (oracle.xml.xqxp.XQException e)
    {
      throw new XQException(XQMesg.getInstance().getMessage0(e.getErrorCode()));
    }
  }

  public static void convertItem(OXMLItem item, OXMLSequenceType type)
  {
    try
    {
      item.convert(type);
    }
    catch (oracle.xml.xqxp.XQException e)
    {
      String errorCode = e.getErrorCode();
      throw new XQException(XQMesg.getInstance().getMessage0(errorCode));
    }
  }

  /**
   * copyAndConvert( ) -- converts a copy of the item to the required type.
   */
  static OXMLItem copyAndConvert(OXMLItem item, OXMLSequenceType reqType,
                                 QueryState qState)
  {
    OXMLItem copy = qState.createItem();
    copy.copyItem(item);
    convertItem(copy, reqType);
    return copy;
  }

  /**
   * Normalizes wildcards in a node test name.
   */
  public static QxName normalizeWildcard(QxName qName)
  {
    String prefix   = qName.getPrefix();
    String localName = qName.getLocalPart();
    QxName result   = qName;

    // "*:local" keeps its local name, and a bare "*" with no prefix becomes "*:*".
    if (prefix != null && prefix.equals("*"))
      result = new QxName("*", localName);
    else if (prefix == null && localName.equals("*"))
      result = new QxName("*", "*");

    return result;
  }

  /**
   * Returns a (possibly prefixed) string from a QName.
   */
  public static String toPrefixedString(QName qname)
  {
    String prefix    = qname.getPrefix();
    String local     = qname.getLocalPart();

    // A null or empty prefix gives only the local part.
    if (prefix != null && !prefix.equals(""))
    {
      return (prefix + ":" + local);
    }
    else
    {
      return local;
    }
  }

  /**
   * Compare node in document order.
   */
  public static int compareNodeOrder(XMLNode node1, XMLNode node2)
  {
    return FNUtil.compareNodeOrder(node1, node2);
  }

  /**
   * Coerce a sequence to the required type according to the given flags.
   */
  public static OXMLSequence applyTypeCoercion(QueryState qState,
                                               OXMLSequenceType reqType,
                                               OXMLSequence value, int coercionFlags)
  {
    // A null required type and item()* accept any value, so the sequence is passed through
    // unchanged.
    if (reqType == null || reqType == OXMLSequenceType.ITEM_ZERO_OR_MORE)
    {
      return value;
    }

    OXMLSequence newValue;

    // Is the given type an atomic type or a list of atomic items?
    // ---------------------------------------------------------------
    if (reqType.isOfType(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE))
    {
      // Atomize if requested
      //----------------------------------
      if (hasAtomizeFlag(coercionFlags))
      {
        value = value.atomize();
      }

      /**
       * The required types "xs:anyAtomicType", "xs:anyAtomicType+" and
       * "xs:anyAtomicType*" need no conversion of the items.
       */
      if (reqType != OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE && reqType != OXMLSequenceType.ANYATOMIC_ONE && reqType != OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE)
      {
        newValue = qState.createSequence();

        // The flags are read once, outside the loop, so every item is coerced under the same
        // rules.
        boolean hasUntyped = hasUntypedFlag(coercionFlags);
        boolean hasPromote = hasPromoteFlag(coercionFlags);

        try
        {
          while (value.next())
          {
            // a copy is converted: the caller's items keep their types
            OXMLItem item = qState.createItem();
            item.copyItem(value.getItem());

            if (hasUntyped && item.matchesType(OXMLSequenceType.TUNTYPED))
            // Convert "xs:untypedAtomic", for example, to "xs:double"
            {
              // An untyped item with a required numeric? type becomes xs:double, since numeric is
              // not a concrete type to convert to.
              if (reqType == OXMLSequenceType.NUMERIC_ZERO_OR_ONE)
              {
                item.convert(OXMLSequenceType.TDOUBLE);
              }
              else
              {
                item.convert(reqType);
              }
            }
            else if (hasPromote &&
                     reqType.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE))
            {
              // promote xs:decimal and xs:float to xs:double
              if (reqType.isOfTypeIgnoreOccurence(OXMLSequenceType.TDOUBLE))
              {
                if (item.matchesType(OXMLSequenceType.TFLOAT) ||
                    item.matchesType(OXMLSequenceType.TDECIMAL))
                {
                  item.convert(OXMLSequenceType.TDOUBLE);
                }
              }
              // promote xs:decimal to xs:float
              else if (reqType.isOfTypeIgnoreOccurence(OXMLSequenceType.TFLOAT))
              {
                if (item.matchesType(OXMLSequenceType.TDECIMAL))
                {
                  item.convert(OXMLSequenceType.TFLOAT);
                }
              }
            }
            else if (hasPromote &&
              reqType.isOfTypeIgnoreOccurence(OXMLSequenceType.TSTRING) &&
                                             item.matchesType(OXMLSequenceType.TANYURI))
            {
              //promote anyURI to string.
              item.convert(OXMLSequenceType.TSTRING);
            }

            newValue.appendItem(item);
          }

          // The atomized sequence is released only when this method created it; a caller's
          // sequence that was not atomized is left alone.
          if (hasAtomizeFlag(coercionFlags))
          {
            qState.releaseSequence(value);
          }
        }
        catch (oracle.xml.xqxp.XQException e)
        {
          String errMesg   = e.getMessage();
          String errorCode = e.getErrorCode();
          // conversion error maps to FORG0001,
          // function conversion error maps to XPTY0004
          if (errMesg.equals("FORG0001"))
          {
            throw new XQException(qState.getMesg().getMessage0("FORG0001"),
                                  qState.getMesg().getMessage0(errorCode));
          }
          else if(errMesg.equals("FOTY0001"))
          {
            throw new XQException(qState.getMesg().getMessage0("XPTY0004"),
                                  qState.getMesg().getMessage0(errorCode));
          }
          else
          {
            throw new XQException(qState.getMesg().getMessage0(errorCode));
          }
        }
        // Reading the result starts again from the first item, since the loop above did not move
        // its cursor.
        value = newValue;
        ((OXQuerySequence)value).restart();
      } // else: remains unchanged
    }

    return value;
  }

  /**
   * isStandardNamespace( ) -- checks if namespace is "supported".
   * (i.e., it's: w3.org/{functions, schema}, xmlns.oracle.com/xdb).
   */
  static boolean isStandardNamespace(String namespace)
  {
    if (!isFunctionNamespace(namespace) &&
        !namespace.equals("http://www.w3.org/2001/XMLSchema") &&
        !namespace.equals("http://xmlns.oracle.com/xdb"))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * isFunctionNamespace( ) -- checks if namespace is "supported".
   * (i.e.: http://www.w3.org/2005/xpath-functions).
   */
  public static boolean isFunctionNamespace(String namespace)
  {
    if (namespace.equals("http://www.w3.org/2005/xpath-functions"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static String escapeXml(char[] ch, int off, int len, boolean quot)
  {
    int         start      = 0;
    StringBuffer buffer     = new StringBuffer(len + 10);

    for (int offEnd = 0; offEnd < len; offEnd++)
    {
      char c = ch[ offEnd + off ];

      // '&', '<' and '>' are always escaped, '"' only when quot is true. Example: "a<b" gives
      // "a&lt;b".
      if ((c == '&') || (c == '<') || (c == '>') || (quot && (c == '"')))
      {
        // Unescaped characters are copied in runs rather than one at a time; start marks the first
        // character not yet copied, relative to off.
        if ((offEnd - start) > 0)
        {
          buffer.append(ch, off + start, offEnd - start);
        }

        start = offEnd + 1;

        switch (c)
        {
        case '&':
          buffer.append(AMP_ENTITY);
          break;

        case '"':
          buffer.append(QUOT_ENTITY);
          break;

        case '<':
          buffer.append(LT_ENTITY);
          break;

        case '>':
          buffer.append(GT_ENTITY);
          break;
        }
      }
    }

    // Copies the tail after the last escaped character. When nothing was escaped, start is still
    // 0, so the whole input from off is copied.
    if (start < len)
    {
      buffer.append(ch, off + start, len - start);
    }

    return buffer.toString();
  }

  static boolean isNCName(String s)
  {
    return FNUtil.validateNCName(s);
  }

  // Remove empty text nodes, and merge adjacent nodes
  static void mergeTextNodes(XMLNode node)
  {
    XMLNode cur = (XMLNode) node.getFirstChild();

    while (cur != null)
    {
      if (cur.getNodeType() == XMLNode.TEXT_NODE)
      {
        XMLNode nxt = (XMLNode) cur.getNextSibling();

        // Adjacent text siblings are folded into cur one at a time; after each removal, cur's next
        // sibling is the following node, so nxt always points just past the merged run.
        while ((nxt != null) && (nxt.getNodeType() == XMLNode.TEXT_NODE))
        {
          cur.setNodeValue(cur.getNodeValue() + nxt.getNodeValue());
          node.removeChild(nxt);
          nxt = (XMLNode) cur.getNextSibling();
        }

        // A text node left empty after merging is removed. cur is not used after this, since
        // control either returns or moves on to nxt.
        if (cur.getNodeValue().length() == 0)
        {
          node.removeChild(cur);
        }

        if (nxt == null)
        {
          return;
        }
        else
        {
          // nxt is not a text node here, so it goes straight to the element check below without
          // passing through the merge step again.
          cur = nxt;
        }
      }

      // Only elements with children are searched recursively; the merge runs on each element's own
      // child list.
      if ((cur.getNodeType() == XMLNode.ELEMENT_NODE) && cur.hasChildNodes())
      {
        mergeTextNodes(cur);
      }

      cur = (XMLNode) cur.getNextSibling();
    }
  }

  // Returns true if 'single item' required.
  static boolean hasSingleFlag(int flags)
  {
    if ((flags & 1) == 1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // Returns true if 'atomization' required.
  static boolean hasAtomizeFlag(int flags)
  {
    if ((flags & 2) == 2)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // Returns true if 'conversion of untyped values to the required type' required.
  static boolean hasUntypedFlag(int flags)
  {
    if ((flags & 4) == 4)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // Returns true if 'promotion' required.
  static boolean hasPromoteFlag(int flags)
  {
    if ((flags & 8) == 8)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // Returns the integral value of a numeric item, or -1 if it has a fraction.
  public static int numericIntValue(OXMLItem item)
  {
    int primType = item.getPrimitiveType();
    int value    = 0;

    switch (primType)
    {
    case 3:
    {
      float v = item.getFloat();
      value = (int) v;

      // A value with a fraction, or outside int range, does not survive the cast and yields -1.
      // Example: 2.5f casts to 2, which differs, so -1 is returned; 3.0 returns 3.
      if (v != value)
      {
        value = -1;
      }
      break;
    }
    case 4:
    {
      double v = item.getDouble();
      value = (int) v;

      if (v != value)
      {
        value = -1;
      }
      break;
    }
    case 5:
    {
      // When the decimal is held in int form, the int is used directly and the BigDecimal path is
      // skipped.
      if (item.intFormat())
      {
        value = item.getInt();
        break;
      }

      BigDecimal decimal = item.getDecimal();
      value = decimal.intValue();
      double v = decimal.doubleValue();
      // Comparing through double finds a fraction: for 7.25 intValue gives 7 and doubleValue gives
      // 7.25, so -1 is returned.
      if (v != value)
      {
        value = -1;
      }
      break;
    }
    case 22:
    {
      value = item.getInt();
      break;
    }
    } //end of switch primType

    // A primitive type outside these cases returns 0. A value of -1 cannot be told apart from a
    // real integer -1.
    return value;
  }

  // True for the axes a path can stream: self, child, descendant, descendant-or-self
  static boolean isStreamableAxis(int axis)
  {
    return axis == 11 || axis == 3 || axis == 4 || axis == 5;
  }

  // Returns true if prim type is numeric type
  static boolean isNumericType(int type)
  {
    if (type == 22 ||
        type == 3 ||
        type == 4 ||
        type == 5)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // True for a child or self step without predicates, which "//" can turn into
  // one descendant or descendant-or-self step.
  public static boolean isSimpleStep(AxisStep2 step)
  {
    int axis = step.getAxisKind();
    return (axis == 3 || axis == 11) &&
           (step.predicates == null || step.predicates.isEmpty());
  }

  // Return true if typed value of step is 
  // numeric type
  public static boolean isNumericTypedValue(AxisStep2 step)
  {
    int type = step.getTypedValueType();
    return isNumericType(type);
  }

  // Expects only 'xsd:QName' and not 'prefix:*' or '*:localname'            
  static QName toQNameResolved(String qname, QueryState qState, XMLNode contextNode)
  {
    String  prefix = null;
    String  local;
    QName   qName;

    if (qname.length() == 0)
    {
      throw new XQException(XQMesg.getInstance().getMessage0("FORG0001"));
    }

    int index = qname.indexOf(':');

    if (index == -1) // No prefix
    {
      // An unprefixed name takes the default element namespace, or failing that the default
      // namespace in scope at the context node.
      String uri = resolveNamespace(null, qState, contextNode);

      if (isNCName(qname))
      {
        local = qname;

        if (uri == null)
        {
          qName = new QName(local);
        }
        else
        {
          qName = new QName(uri, local, "");
        }
      }
      else
      {
        throw new XQException(XQMesg.getInstance().getMessage0("FORG0001"));
      }
    }
    else
                       // With prefix
    {
      prefix = qname.substring(0, index);

      if (!isNCName(prefix))
      {
        throw new XQException(XQMesg.getInstance().getMessage0("FORG0001"));
      }

      String uri = resolveNamespace(prefix, qState, contextNode);

      if (uri == null)
      {
        throw new XQException(XQMesg.getInstance().getMessage0("FONS0004"), qname);
      }

      if (uri.equals(""))                   // Prefix against no namespace.
      {
        throw new XQException(XQMesg.getInstance().getMessage0("FOCA0002"));
      }

      local = qname.substring(index + 1);

      if (!isNCName(local))
      {
        throw new XQException(XQMesg.getInstance().getMessage0("FORG0001"));
      }

      qName = new QName(uri, local, prefix);
    }

    return qName;
  }

  /**
   * resolveNamespace -- Resolve given prefix to a namespace.
   */
  static private String resolveNamespace(String prefix, QueryState qState,
                                         XMLNode contextNode)
  {
    String  nsURI = null;

    // Static query state is checked before the context node; the node is asked only when the state
    // has no binding or qState is null.
    if (qState != null)
    {
      nsURI =
        (prefix == null) ? qState.getDefaultElemNS() : qState.getInScopeNamespace(prefix);
    }

    if ((nsURI == null) && (contextNode != null))
    {
      nsURI = contextNode.lookupNamespaceURI(prefix);
    }

    return nsURI;
  }

  /**
   * copyNodeWithNamespaces( ).
   * Copies a node into the destination document; if isFA is set and the node
   * is an element, the collected namespaces are declared on the copy.
   */
  static XMLNode copyNodeWithNamespaces(XMLNode contextNode, XMLNode src,
                                        XMLDocument destDoc,
                                        boolean preserveParentage, boolean isFA)
  {
    XMLNode copy = src.copyNode(destDoc, preserveParentage);

    if (src.getNodeType() == XMLNode.ELEMENT_NODE)
    {
      XMLElement dst  = (XMLElement)copy;
      XMLElement srcElem = ((XMLElement) src);

      if (isFA)
      {
        HashMap nsMap = new HashMap();

        collectNamespaces(contextNode, srcElem, nsMap);

        Set keys = nsMap.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();)
        {
          String prefix = (String)iter.next();
          String nsURI  = (String)nsMap.get(prefix);

          if (prefix.equals(""))
          {
            dst.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", nsURI);
          }
          else
          {
             dst.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                "xmlns:" + prefix,
                                nsURI);
          }
        }
      }

    }

    return copy;
  }

  /**
   * Collect namespaces for FA(False and Recursive) 
   * including all explicitly declared namespaces of 
   * context node and its ancestors.
   */ 
  private static void collectNamespaces(XMLNode contextNode, XMLElement srcElem,
                                        HashMap resultMap)
  {
    // contextMap holds what the context node already brings: its own prefix and declarations, plus
    // any declaration on the source element that differs from the context. Ancestor declarations
    // equal to an entry here are skipped as redundant.
    HashMap contextMap = new HashMap();
    HashMap elemMap     = new HashMap();

    if (contextNode.getNodeType() == XMLNode.ELEMENT_NODE)
    {
      collectElementNamespaces((XMLElement)contextNode, contextMap, 
                               null, true);
      collectElementNamespaces(srcElem, contextMap, elemMap, false);
      // Entries from the source element overwrite context entries with the same prefix, so the
      // element's own binding wins over the context node's binding.
      contextMap.putAll(elemMap);
    }
    else
    {
      collectElementNamespaces(srcElem, contextMap, null, false);
    }
 
    // The ancestors are walked from the outermost one down to the source element itself, and each
    // put replaces the previous value for a prefix, so the nearest binding is the one left in
    // resultMap; the prefix of each one's own name binds as a declaration does. Bindings that
    // contextMap holds with the same value are then dropped as redundant.
    ArrayList scope = new ArrayList();
    for (Node anc = srcElem; anc != null; anc = anc.getParentNode())
    {
      if (anc.getNodeType() == XMLNode.ELEMENT_NODE)
        scope.add(0, anc);
    }
    for (int i = 0; i < scope.size(); i++)
      collectElementNamespaces((XMLElement)scope.get(i), resultMap, null, true);
    for (Iterator iter = contextMap.keySet().iterator(); iter.hasNext();)
    {
      Object prefix = iter.next();
      if (contextMap.get(prefix).equals(resultMap.get(prefix)))
        resultMap.remove(prefix);
    }
  }

  /**
   * collectElementNamespaces( ) -- Collect all namespaces explicitly 
   * declared on the evaluationNode into the result map.
   * parameter excludeMap, if not null, gives the map that the namespaces
   * contained in that should be ignored when adding to the result map. 
   * parameter collectSelf, if true, collect the result namespace from the node.
   */
  private static void collectElementNamespaces(XMLElement ele, HashMap resultMap,
                                               HashMap excludeMap, boolean collectSelf)
  { 
    if (collectSelf)
    {
      String prefix = ele.getPrefix();
      String nsURI  = ele.getNamespaceURI();
      if (nsURI != null && !nsURI.equals(""))
      {
        // A null prefix is stored under "" so the element's default namespace shares its key with
        // default declarations made by attributes.
        resultMap.put((prefix == null ? "" : prefix), nsURI);
      }
    }    
    for (XMLAttr attr = ele.getFirstAttribute();
         attr != null;
         attr = attr.getNextAttribute()) 
    {
      // only need to add namespaces declared and ignore other attributes.
      if (attr.isNodeFlag(262144))
      {
        String prefix   = attr.getNodePrefix();
        String localName = attr.getLocalName();
        // A declaration "xmlns:p" is keyed by its local name "p"; any other namespace declaration
        // attribute is taken as the default "xmlns" and keyed by the empty string.
        if ("xmlns".equals(prefix)) 
        {
          // if the attr has been declared in the exclude list, and has same value
          // with that in exclude list, then it need not to put, as it's redundant.
          if (excludeMap ==null || !excludeMap.containsKey(localName) ||
                !(attr.getNodeValue()).equals(excludeMap.get(localName)))
          {
            resultMap.put(localName, attr.getNodeValue());
          }
        }
        else // must be default namespace
        {
          if (excludeMap ==null || !excludeMap.containsKey("") ||
                !(attr.getNodeValue()).equals(excludeMap.get("")))
          {
            resultMap.put("", attr.getNodeValue());
          }
        }
      }
    } //for loop: for all attributes...
  } //collectElementNamespaces
} // XQueryUtils
