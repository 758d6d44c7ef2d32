/*
 * Stand-in for the toolkit's XQuery item: a node, or an atomic value with its exact type.
 * Values: String (untypedAtomic, string types, anyURI), Boolean, Float, Double, BigDecimal
 * (decimal and integer types), javax.xml.datatype Duration and XMLGregorianCalendar, byte[]
 * (binary types) and QName (QName, NOTATION). Casts, value comparisons and arithmetic follow
 * XQuery 1.0 / XPath F&O; failures raise oracle.xml.xqxp.XQException with the category as
 * message and a code of XQMessages. The implementation (exec.OXQueryItem) supplies the query
 * context, atomization and the resolution of QNames.
 */
package oracle.xml.xqxp.datamodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.functions.OXMLFunctionContext;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.w3c.dom.Node;

public abstract class OXMLItem
  implements XMLItem
{
  private static final DatatypeFactory FACTORY;
  static
  {
    try
    {
      FACTORY = DatatypeFactory.newInstance();
    }
    catch (DatatypeConfigurationException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
  private static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
  private static final Pattern DOUBLE =
    Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?|-?INF|NaN");
  private static final Pattern YM_DURATION = Pattern.compile("-?P([0-9]+Y)?([0-9]+M)?");
  private static final Pattern DT_DURATION =
    Pattern.compile("-?P([0-9]+D)?(T([0-9]+H)?([0-9]+M)?([0-9]+(\\.[0-9]+)?S)?)?");
  private static final Pattern HEX = Pattern.compile("([0-9a-fA-F]{2})*");
  private static final QName[] CALENDAR_TYPES = { DatatypeConstants.DATETIME,
    DatatypeConstants.TIME, DatatypeConstants.DATE, DatatypeConstants.GYEARMONTH,
    DatatypeConstants.GYEAR, DatatypeConstants.GMONTHDAY, DatatypeConstants.GDAY,
    DatatypeConstants.GMONTH };
  private static final BigDecimal DAY = BigDecimal.valueOf(86400);

  protected XMLNode nodeValue;
  // The exact type of an atomic value; for a node an explicit node type, or null
  private OXMLSequenceType type;
  private Object value;

  public OXMLItem()
  {
  }

  // ------------------------------------------------------------------------------------------
  // Hooks of the implementation

  /** The query context: item and sequence factories and the implicit timezone. */
  protected abstract OXMLFunctionContext getContext();

  /** Casts a string or untypedAtomic value to xs:QName, resolving its prefix. */
  protected abstract void convert2QName();

  /** Appends the atomized value of this item to the sequence. */
  public abstract void atomize(OXMLSequence out);

  /** The atomized value of this item as a new sequence. */
  public abstract OXMLSequence atomize();

  // ------------------------------------------------------------------------------------------
  // Setters

  private void set(OXMLSequenceType t, Object v)
  {
    this.nodeValue = null;
    this.type = t.itemType();
    this.value = v;
  }

  public void setNode(XMLNode node)
  {
    this.nodeValue = node;
    this.type = null;
    this.value = null;
  }

  /** A node with an explicit node type. */
  public void setNode(OXMLSequenceType type, XMLNode node)
  {
    this.nodeValue = node;
    this.type = type.itemType();
    this.value = null;
  }

  public void setBoolean(OXMLSequenceType type, boolean value)
  {
    set(type, Boolean.valueOf(value));
  }

  public void setInt(OXMLSequenceType type, int value)
  {
    setDecimal(type, BigDecimal.valueOf(value));
  }

  /** A numeric value; with TFLOAT it is held as a float. */
  public void setDouble(OXMLSequenceType type, double value)
  {
    if (type.primId == 3)
      set(type, Float.valueOf((float)value));
    else if (type.primId == 4)
      set(type, Double.valueOf(value));
    else
      setDecimal(type, BigDecimal.valueOf(value));
  }

  /** A decimal or integer value of any size (or a float or double one). */
  public void setDecimal(OXMLSequenceType type, BigDecimal value)
  {
    if (type.primId == 3)
      set(type, Float.valueOf(value.floatValue()));
    else if (type.primId == 4)
      set(type, Double.valueOf(value.doubleValue()));
    else
      set(type, (type.primId == 22) ? value.setScale(0, RoundingMode.DOWN) : value);
  }

  /** A value of a string type; any other type is cast from the string. */
  public void setString(OXMLSequenceType type, String value)
  {
    if (type.primId == 0 || type.primId == 1 || type.primId == 17)
      set(type, value);
    else
    {
      set(OXMLSequenceType.XSTRING, value);
      convert(type);
    }
  }

  public void setQName(OXMLSequenceType type, QName value)
  {
    set(type, value);
  }

  public void setUntypedLexical(String value)
  {
    set(OXMLSequenceType.XUNTYPED, value);
  }

  /** Copies the type, value and node of the other item. */
  public void copyItem(OXMLItem other)
  {
    this.nodeValue = other.nodeValue;
    this.type = other.type;
    this.value = other.value;
  }

  // ------------------------------------------------------------------------------------------
  // Getters

  /** The primitive type id: 0 untypedAtomic, 1 string, 2 boolean, 3 float, 4 double, 5 decimal,
   *  6 duration, 7 dateTime, 8 time, 9 date, 10 gYearMonth, 11 gYear, 12 gMonthDay, 13 gDay,
   *  14 gMonth, 15 hexBinary, 16 base64Binary, 17 anyURI, 18 QName, 19 NOTATION,
   *  20 yearMonthDuration, 21 dayTimeDuration, 22 integer, 90 node. */
  public int getPrimitiveType()
  {
    if (nodeValue != null)
      return 90;
    return (type == null) ? -1 : type.primId;
  }

  /** The exact item type, with occurrence 1. */
  public OXMLSequenceType getItemType()
  {
    if (nodeValue == null || type != null)
      return type;
    short kind = nodeValue.getNodeType();
    return OXMLSequenceType.createNodeType((kind == Node.CDATA_SECTION_NODE) ? 3
                                           : (kind == Node.DOCUMENT_FRAGMENT_NODE) ? 9 : kind, 1);
  }

  public XMLNode getNode()
  {
    return nodeValue;
  }

  /** The string value: the text of a node, the string of a string type, else the lexical form. */
  public String getString()
  {
    if (nodeValue != null)
      return nodeValue.getText();
    if (value instanceof String)
      return (String)value;
    return getLexicalValue();
  }

  /** The canonical lexical form. */
  public String getLexicalValue()
  {
    if (nodeValue != null)
      return nodeValue.getText();
    switch (type.primId)
    {
    case 3:
    case 4:
      return floatingString(((Number)value).doubleValue(), value.toString());
    case 5:
    case 22:
      return decimalString((BigDecimal)value);
    case 6:
    case 20:
    case 21:
      return durationString(type.primId, (Duration)value);
    case 15:
      return hexString((byte[])value);
    case 16:
      return Base64.getEncoder().encodeToString((byte[])value);
    case 18:
    case 19:
      QName q = (QName)value;
      return (q.getPrefix() == null || q.getPrefix().length() == 0) ? q.getLocalPart()
        : q.getPrefix() + ":" + q.getLocalPart();
    default:
      if (value instanceof XMLGregorianCalendar)
        return calendarString(type.primId, (XMLGregorianCalendar)value);
      return value.toString();
    }
  }

  public boolean getBoolean()
  {
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();
    return number().signum() != 0;
  }

  public int getInt()
  {
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    if (value instanceof Number && !(value instanceof BigDecimal))
      return ((Number)value).intValue();
    return number().intValue();
  }

  public float getFloat()
  {
    return (float)getDouble();
  }

  public double getDouble()
  {
    if (value instanceof Number)
      return ((Number)value).doubleValue();
    return number().doubleValue();
  }

  public BigDecimal getDecimal()
  {
    return number();
  }

  public QName getQName()
  {
    return (QName)value;
  }

  // The value as a decimal; NaN and the infinities raise FOCA0002.
  private BigDecimal number()
  {
    if (value instanceof BigDecimal)
      return (BigDecimal)value;
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    if (value instanceof Number)
    {
      double d = ((Number)value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        throw new XQException("FOCA0002", "FOCA0002", getLexicalValue());
      return (value instanceof Float) ? new BigDecimal(value.toString()) : BigDecimal.valueOf(d);
    }
    throw new XQException("FOTY0001", "XPTY0004", getLexicalValue());
  }

  // ------------------------------------------------------------------------------------------
  // Numeric helpers

  /** Is the value a decimal or integer with no fraction that fits an int? */
  public boolean intFormat()
  {
    if (!(value instanceof BigDecimal))
      return false;
    try
    {
      ((BigDecimal)value).intValueExact();
      return true;
    }
    catch (ArithmeticException e)
    {
      return false;
    }
  }

  /** Is the value an integer or decimal that getInt returns exactly? */
  public boolean withinRange()
  {
    return intFormat();
  }

  public boolean isZero()
  {
    return (value instanceof Number) && ((Number)value).doubleValue() == 0 &&
      (!(value instanceof BigDecimal) || ((BigDecimal)value).signum() == 0);
  }

  public boolean isNaN()
  {
    return (value instanceof Number) && Double.isNaN(((Number)value).doubleValue());
  }

  /** Unary minus in place; the result has the primitive numeric type. */
  public void negate()
  {
    if (nodeValue != null || !OXMLSequenceType.derives(type, OXMLSequenceType.XNUMERIC))
      throw new XQException("XPTY0004", "XPTY0004", "-");
    if (value instanceof Float)
      value = Float.valueOf(-((Float)value).floatValue());
    else if (value instanceof Double)
      value = Double.valueOf(-((Double)value).doubleValue());
    else
      value = ((BigDecimal)value).negate();
    type = OXMLSequenceType.getConstantType(1, type.primId);
  }

  // ------------------------------------------------------------------------------------------
  // Types

  /** Is the item an instance of the item type of the given type? */
  public boolean matchesType(OXMLSequenceType type)
  {
    OXMLSequenceType t = type.itemType();
    switch (t.category)
    {
    case OXMLSequenceType.ITEM:
      return true;
    case OXMLSequenceType.ATOMIC:
      return nodeValue == null && this.type != null && OXMLSequenceType.derives(this.type, t);
    case OXMLSequenceType.NODE:
      if (nodeValue == null)
        return false;
      Object typeName = nodeValue.getSchemaTypeName();
      return t.matchesNode(nodeValue, (typeName instanceof QName) ? (QName)typeName : null);
    default:
      return false;
    }
  }

  /** Casts the item in place to the item type of the given type. */
  public void convert(OXMLSequenceType type)
  {
    OXMLSequenceType target = type.itemType();
    if (target.category != OXMLSequenceType.ATOMIC || nodeValue != null)
    {
      if (matchesType(target))
        return;
      throw new XQException("FOTY0001", "XPTY0004", target.toString());
    }
    int from = this.type.primId;
    if (target == OXMLSequenceType.XANYATOMIC || OXMLSequenceType.derives(this.type, target) &&
        (target.primId < 0 || target == this.type))
      return;
    if (target == OXMLSequenceType.XNUMERIC)
    {
      if (from != 0)
        throw new XQException("FOTY0001", "XPTY0004", target.toString());
      target = OXMLSequenceType.XDOUBLE;
    }
    int to = target.primId;
    if (to < 0)
      throw new XQException("FOTY0001", "XPTY0004", target.toString());
    if (to == 18 && (from == 0 || from == 1))
    {
      convert2QName();
      return;
    }
    Object v = cast(from, to);
    OXMLSequenceType primitive = OXMLSequenceType.getConstantType(1, to);
    if (target != primitive)
    {
      // A derived type checks its facets on the lexical form and keeps it normalized.
      OXMLSequenceType oldType = this.type;
      Object oldValue = this.value;
      this.type = primitive;
      this.value = v;
      String lexical = (v instanceof String) ? (String)v : getLexicalValue();
      XSSimpleType st = (target.xsType != null) ? (XSSimpleType)target.xsType
        : SchemaDVFactory.getInstance().getBuiltInType(target.name.getLocalPart());
      ValidationState state = new ValidationState();
      state.setExtraChecking(false);
      ValidatedInfo info = new ValidatedInfo();
      try
      {
        st.validate(lexical, state, info);
      }
      catch (InvalidDatatypeValueException e)
      {
        this.type = oldType;
        this.value = oldValue;
        throw new XQException("FORG0001", "FORG0001", lexical);
      }
      if (v instanceof String)
        v = info.normalizedValue;
    }
    this.type = target;
    this.value = v;
  }

  // The value of this item cast to a primitive type.
  private Object cast(int from, int to)
  {
    if (from == to)
      return value;
    if (from == 0 || from == 1)
      return (to == 0 || to == 1) ? value : parse(to, ((String)value).trim());
    switch (to)
    {
    case 0:
    case 1:
      return getLexicalValue();
    case 2:
      if (value instanceof Number)
        return Boolean.valueOf(!isZero() && !isNaN());
      break;
    case 3:
      if (value instanceof Number || value instanceof Boolean)
        return Float.valueOf((value instanceof Number) ? ((Number)value).floatValue()
                             : getInt());
      break;
    case 4:
      if (value instanceof Number || value instanceof Boolean)
        return Double.valueOf((value instanceof Number) ? ((Number)value).doubleValue()
                              : getInt());
      break;
    case 5:
      if (value instanceof Number || value instanceof Boolean)
        return number();
      break;
    case 22:
      if (value instanceof Number || value instanceof Boolean)
        return number().setScale(0, RoundingMode.DOWN);
      break;
    case 6:
    case 20:
    case 21:
      if (value instanceof Duration)
        return duration((to == 21) ? BigInteger.ZERO : months((Duration)value),
                        (to == 20) ? BigDecimal.ZERO : seconds((Duration)value));
      break;
    case 15:
    case 16:
      if (from == 15 || from == 16)
        return value;
      break;
    default:
      if (value instanceof XMLGregorianCalendar && to >= 7 && to <= 14 &&
          (from == 7 || (from == 9 && to != 8)))
      {
        XMLGregorianCalendar c = (XMLGregorianCalendar)((XMLGregorianCalendar)value).clone();
        int u = DatatypeConstants.FIELD_UNDEFINED;
        if (to == 7)
          c.setTime(0, 0, 0);
        else if (to != 8)
          c.setTime(u, u, u, null);
        if (to == 8 || to == 12 || to == 13 || to == 14)
          c.setYear(u);
        if (to == 8 || to == 11 || to == 13)
          c.setMonth(u);
        if (to == 8 || to == 10 || to == 11 || to == 14)
          c.setDay(u);
        return c;
      }
      break;
    }
    throw new XQException("FOTY0001", "XPTY0004", getLexicalValue());
  }

  // The value of a lexical form of a primitive type.
  private static Object parse(int to, String s)
  {
    try
    {
      switch (to)
      {
      case 2:
        if (s.equals("true") || s.equals("1"))
          return Boolean.TRUE;
        if (s.equals("false") || s.equals("0"))
          return Boolean.FALSE;
        break;
      case 3:
      case 4:
        if (DOUBLE.matcher(s).matches())
        {
          double d = s.equals("INF") ? Double.POSITIVE_INFINITY
            : s.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
          return (to == 3) ? (Object)Float.valueOf((float)d) : (Object)Double.valueOf(d);
        }
        break;
      case 5:
        if (DECIMAL.matcher(s).matches())
          return new BigDecimal(s.endsWith(".") ? s + "0" : s);
        break;
      case 22:
        if (INTEGER.matcher(s).matches())
          return new BigDecimal(s);
        break;
      case 6:
      case 20:
      case 21:
        if (to == 6 || (to == 20 ? YM_DURATION : DT_DURATION).matcher(s).matches())
          return FACTORY.newDuration(s);
        break;
      case 15:
        if (HEX.matcher(s).matches())
        {
          byte[] b = new byte[s.length() / 2];
          for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
          return b;
        }
        break;
      case 16:
        // the decoder would also take a missing padding or stray bits before it
        if (valid("base64Binary", s))
          return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        break;
      case 17:
        return s.replaceAll("\\s+", " ");
      default:
        if (to < 7 || to > 14)
          throw new XQException("FOTY0001", "XPTY0004", s);
        // the calendar would also take a leap second, a year 02001 or a timezone +00:60
        if (valid(CALENDAR_TYPES[to - 7].getLocalPart(), s))
        {
          XMLGregorianCalendar c = FACTORY.newXMLGregorianCalendar(s);
          if (c.getHour() == 24)
          {
            // 24:00:00 is 00:00:00 of the next day
            c.setHour(0);
            if (to == 7)
              c.add(FACTORY.newDuration("P1D"));
          }
          return c;
        }
        break;
      }
    }
    catch (IllegalArgumentException e)
    {
      // also NumberFormatException
    }
    throw new XQException("FORG0001", "FORG0001", s);
  }

  // Is s a lexical form of the built-in schema type?
  private static boolean valid(String name, String s)
  {
    try
    {
      SchemaDVFactory.getInstance().getBuiltInType(name).validate(s, new ValidationState(), null);
      return true;
    }
    catch (InvalidDatatypeValueException e)
    {
      return false;
    }
  }

  // ------------------------------------------------------------------------------------------
  // Comparisons

  /** Value comparison (210 eq, 211 ne, 212 lt, 213 le, 214 gt, 215 ge); result is a boolean. */
  public void compareValue(OXMLItem rhs, int op, OXMLItem result)
  {
    int c = compare(rhs, op == 210 || op == 211);
    boolean b;
    switch (op)
    {
    case 210:
      b = c == 0;
      break;
    case 211:
      b = c != 0;
      break;
    case 212:
      b = c == -1;
      break;
    case 213:
      b = c == -1 || c == 0;
      break;
    case 214:
      b = c == 1;
      break;
    case 215:
      b = c == 1 || c == 0;
      break;
    default:
      throw new XQException("XPTY0004", "XPTY0004", String.valueOf(op));
    }
    result.setBoolean(OXMLSequenceType.XBOOLEAN, b);
  }

  // -1, 0, 1, or 2 when the values are unordered (NaN) or unequal without an order.
  private int compare(OXMLItem rhs, boolean equality)
  {
    int a = getPrimitiveType(), b = rhs.getPrimitiveType();
    a = (a == 0 || a == 17) ? 1 : a;
    b = (b == 0 || b == 17) ? 1 : b;
    if (isNumeric(a) && isNumeric(b))
    {
      if (a == 3 || a == 4 || b == 3 || b == 4)
      {
        double x = getDouble(), y = rhs.getDouble();
        if (a != 4 && b != 4)
        {
          // without a double, the other side is promoted to xs:float
          x = (float)x;
          y = (float)y;
        }
        return (x < y) ? -1 : (x > y) ? 1 : (x == y) ? 0 : 2;
      }
      return number().compareTo(rhs.number());
    }
    if (a == b || isDuration(a) && isDuration(b))
    {
      switch (a)
      {
      case 1:
        return Integer.signum(codepointCompare(getString(), rhs.getString()));
      case 2:
        return Boolean.compare(getBoolean(), rhs.getBoolean());
      case 6:
      case 20:
      case 21:
        Duration x = (Duration)value, y = (Duration)rhs.value;
        if (equality)
          return (months(x).equals(months(y)) && seconds(x).compareTo(seconds(y)) == 0) ? 0 : 2;
        if (a == b && a != 6)
          return (a == 20) ? months(x).compareTo(months(y)) : seconds(x).compareTo(seconds(y));
        break;
      case 15:
      case 16:
        if (equality)
          return Arrays.equals((byte[])value, (byte[])rhs.value) ? 0 : 2;
        break;
      case 18:
      case 19:
        if (equality)
          return value.equals(rhs.value) ? 0 : 2;
        break;
      default:
        if (a >= 7 && a <= 9 || a >= 10 && a <= 14 && equality)
          return instant((XMLGregorianCalendar)value).compareTo(
            instant((XMLGregorianCalendar)rhs.value));
        break;
      }
    }
    throw new XQException("FOTY0012", "XPTY0004", getString() + ", " + rhs.getString());
  }

  private static boolean isNumeric(int prim)
  {
    return prim == 3 || prim == 4 || prim == 5 || prim == 22;
  }

  private static boolean isDuration(int prim)
  {
    return prim == 6 || prim == 20 || prim == 21;
  }

  private static int codepointCompare(String s, String t)
  {
    int i = 0, j = 0;
    while (i < s.length() && j < t.length())
    {
      int c = s.codePointAt(i), d = t.codePointAt(j);
      if (c != d)
        return c - d;
      i += Character.charCount(c);
      j += Character.charCount(d);
    }
    return (s.length() - i) - (t.length() - j);
  }

  /** Node comparison: 222 "<<", 223 ">>", 208 "is", -1 "is not"; result is a boolean. */
  public void compareNodes(OXMLItem rhs, int op, OXMLItem result)
  {
    XMLNode a = this.nodeValue, b = rhs.nodeValue;
    if (a == null || b == null)
      throw new XQException("XPTY0004", "XPTY0004", "node comparison");
    boolean r;
    switch (op)
    {
    case 222:
      r = nodeOrder(a, b) < 0;
      break;
    case 223:
      r = nodeOrder(a, b) > 0;
      break;
    case 208:
      r = a.isSameNode(b);
      break;
    case -1:
      r = !a.isSameNode(b);
      break;
    default:
      throw new XQException("XPTY0004", "XPTY0004", String.valueOf(op));
    }
    result.setBoolean(OXMLSequenceType.XBOOLEAN, r);
  }

  private static int nodeOrder(XMLNode a, XMLNode b)
  {
    if (a.isSameNode(b))
      return 0;
    short pos = a.compareDocumentPosition(b);
    return ((pos & Node.DOCUMENT_POSITION_FOLLOWING) != 0) ? -1 : 1;
  }

  // ------------------------------------------------------------------------------------------
  // Arithmetic

  /** Arithmetic (200 +, 201 -, 202 *, 203 div, 204 idiv, 205 mod) on numbers, durations and
   *  dates; untypedAtomic operands count as xs:double. */
  public void arithmetic(OXMLItem rhs, int op, OXMLItem result)
  {
    if (this.nodeValue != null || rhs.nodeValue != null)
      throw new XQException("XPTY0004", "XPTY0004", "node operand");
    OXMLSequenceType ta = this.type, tb = rhs.type;
    Object x = this.value, y = rhs.value;
    if (ta.primId == 0)
    {
      ta = OXMLSequenceType.XDOUBLE;
      x = parse(4, ((String)x).trim());
    }
    if (tb.primId == 0)
    {
      tb = OXMLSequenceType.XDOUBLE;
      y = parse(4, ((String)y).trim());
    }
    int a = ta.primId, b = tb.primId;
    if (isNumeric(a) && isNumeric(b))
      numeric(Math.max(rank(a), rank(b)), x, y, op, result);
    else if (isDuration(a) && isNumeric(b) && (op == 202 || op == 203) && a != 6)
      scaleDuration(a, (Duration)x, y, op, result);
    else if (isNumeric(a) && isDuration(b) && op == 202 && b != 6)
      scaleDuration(b, (Duration)y, x, op, result);
    else if (a == b && (a == 20 || a == 21) && op <= 201)
    {
      Duration d = (op == 201) ? ((Duration)y).negate() : (Duration)y;
      result.set(ta, duration(months((Duration)x).add(months(d)),
                              seconds((Duration)x).add(seconds(d))));
    }
    else if (a == b && (a == 20 || a == 21) && op == 203)
    {
      BigDecimal n = (a == 20) ? new BigDecimal(months((Duration)x)) : seconds((Duration)x);
      BigDecimal m = (a == 20) ? new BigDecimal(months((Duration)y)) : seconds((Duration)y);
      if (m.signum() == 0)
        throw new XQException("FOAR0001", "FOAR0001", "div");
      result.set(OXMLSequenceType.XDECIMAL, n.divide(m, MathContext.DECIMAL128));
    }
    else if (a >= 7 && a <= 9 && a == b && op == 201)
      result.set(OXMLSequenceType.getConstantType(1, 21),
                 duration(BigInteger.ZERO, instant((XMLGregorianCalendar)x).subtract(
                          instant((XMLGregorianCalendar)y))));
    else if (((a == 7 || a == 9) && (b == 20 || b == 21) || a == 8 && b == 21) && op <= 201)
      result.set(ta, addDuration(a, (XMLGregorianCalendar)x, (Duration)y, op == 201));
    else if (((b == 7 || b == 9) && (a == 20 || a == 21) || b == 8 && a == 21) && op == 200)
      result.set(tb, addDuration(b, (XMLGregorianCalendar)y, (Duration)x, false));
    else
      throw new XQException("XPTY0004", "XPTY0004", getString() + ", " + rhs.getString());
  }

  // Numbers promoted to the rank: 0 integer, 1 decimal, 2 float, 3 double.
  private static void numeric(int rank, Object a, Object b, int op, OXMLItem result)
  {
    if (rank >= 2)
    {
      double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue(), r;
      if (rank == 2)
      {
        x = (float)x;
        y = (float)y;
      }
      switch (op)
      {
      case 200:
        r = x + y;
        break;
      case 201:
        r = x - y;
        break;
      case 202:
        r = x * y;
        break;
      case 203:
        r = x / y;
        break;
      case 204:
        if (y == 0)
          throw new XQException("FOAR0001", "FOAR0001", "idiv");
        // NaN, an infinite dividend or a quotient too large for a double
        if (Double.isNaN(x / y) || Double.isInfinite(x / y))
          throw new XQException("FOAR0002", "FOAR0002", "idiv");
        result.set(OXMLSequenceType.XINTEGER,
                   new BigDecimal(x / y).setScale(0, RoundingMode.DOWN));
        return;
      case 205:
        r = x % y;
        break;
      default:
        throw new XQException("XPTY0004", "XPTY0004", String.valueOf(op));
      }
      result.set((rank == 2) ? OXMLSequenceType.XFLOAT : OXMLSequenceType.XDOUBLE,
                 (rank == 2) ? (Object)Float.valueOf((float)r) : (Object)Double.valueOf(r));
      return;
    }
    BigDecimal x = (BigDecimal)a, y = (BigDecimal)b, r;
    if (op >= 203 && y.signum() == 0)
      throw new XQException("FOAR0001", "FOAR0001", "division by zero");
    OXMLSequenceType t = (rank == 0) ? OXMLSequenceType.XINTEGER : OXMLSequenceType.XDECIMAL;
    switch (op)
    {
    case 200:
      r = x.add(y);
      break;
    case 201:
      r = x.subtract(y);
      break;
    case 202:
      r = x.multiply(y);
      break;
    case 203:
      r = x.divide(y, MathContext.DECIMAL128);
      t = OXMLSequenceType.XDECIMAL;
      break;
    case 204:
      r = x.divideToIntegralValue(y).setScale(0, RoundingMode.DOWN);
      t = OXMLSequenceType.XINTEGER;
      break;
    case 205:
      r = x.remainder(y);
      break;
    default:
      throw new XQException("XPTY0004", "XPTY0004", String.valueOf(op));
    }
    result.set(t, r);
  }

  private static int rank(int prim)
  {
    return (prim == 22) ? 0 : (prim == 5) ? 1 : (prim == 3) ? 2 : 3;
  }

  // A yearMonth or dayTime duration multiplied or divided by a number.
  private static void scaleDuration(int prim, Duration d, Object number, int op,
                                    OXMLItem result)
  {
    double f = ((Number)number).doubleValue();
    if (Double.isNaN(f))
      throw new XQException("FOCA0005", "FOCA0005", "NaN");
    if (op == 203 ? f == 0 : Double.isInfinite(f))
      throw new XQException("FODT0002", "FODT0002", String.valueOf(f));
    if (Double.isInfinite(f))
    {
      // a division by an infinity is a multiplication by zero
      op = 202;
      number = BigDecimal.ZERO;
    }
    BigDecimal amount = (prim == 20) ? new BigDecimal(months(d)) : seconds(d);
    BigDecimal factor = (number instanceof BigDecimal) ? (BigDecimal)number
      : BigDecimal.valueOf(f);
    amount = (op == 202) ? amount.multiply(factor)
      : amount.divide(factor, MathContext.DECIMAL128);
    if (prim == 20)
      result.set(OXMLSequenceType.getConstantType(1, 20),
                 duration(amount.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                          BigDecimal.ZERO));
    else
      result.set(OXMLSequenceType.getConstantType(1, 21),
                 duration(BigInteger.ZERO, amount.setScale(Math.min(amount.scale(), 9),
                                                           RoundingMode.HALF_UP)));
  }

  // A date, time or dateTime plus or minus a duration.
  private static XMLGregorianCalendar addDuration(int prim, XMLGregorianCalendar c, Duration d,
                                                  boolean subtract)
  {
    int u = DatatypeConstants.FIELD_UNDEFINED;
    XMLGregorianCalendar r = (XMLGregorianCalendar)c.clone();
    if (prim == 9)
      r.setTime(0, 0, 0);
    else if (prim == 8)
    {
      r.setYear(1972);
      r.setMonth(12);
      r.setDay(31);
    }
    r.add(subtract ? d.negate() : d);
    if (prim == 9)
      r.setTime(u, u, u, null);
    else if (prim == 8)
    {
      r.setYear(u);
      r.setMonth(u);
      r.setDay(u);
    }
    return r;
  }

  // ------------------------------------------------------------------------------------------
  // Durations and dates

  private static BigInteger months(Duration d)
  {
    BigInteger m = field(d, DatatypeConstants.YEARS).multiply(BigInteger.valueOf(12))
      .add(field(d, DatatypeConstants.MONTHS));
    return (d.getSign() < 0) ? m.negate() : m;
  }

  private static BigDecimal seconds(Duration d)
  {
    BigDecimal s = new BigDecimal(field(d, DatatypeConstants.DAYS)).multiply(DAY)
      .add(new BigDecimal(field(d, DatatypeConstants.HOURS).multiply(BigInteger.valueOf(3600))))
      .add(new BigDecimal(field(d, DatatypeConstants.MINUTES).multiply(BigInteger.valueOf(60))));
    Number sec = d.getField(DatatypeConstants.SECONDS);
    if (sec != null)
      s = s.add((BigDecimal)sec);
    return (d.getSign() < 0) ? s.negate() : s;
  }

  private static BigInteger field(Duration d, DatatypeConstants.Field f)
  {
    Number n = d.getField(f);
    return (n == null) ? BigInteger.ZERO : (BigInteger)n;
  }

  // A duration of months and seconds of the same sign.
  private static Duration duration(BigInteger months, BigDecimal seconds)
  {
    boolean positive = months.signum() >= 0 && seconds.signum() >= 0;
    months = months.abs();
    seconds = seconds.abs();
    BigInteger[] ym = months.divideAndRemainder(BigInteger.valueOf(12));
    BigInteger whole = seconds.toBigInteger();
    BigInteger[] dh = whole.divideAndRemainder(BigInteger.valueOf(86400));
    BigInteger[] hm = dh[1].divideAndRemainder(BigInteger.valueOf(3600));
    BigInteger[] ms = hm[1].divideAndRemainder(BigInteger.valueOf(60));
    return FACTORY.newDuration(positive, ym[0], ym[1], dh[0], hm[0], ms[0],
                               new BigDecimal(ms[1]).add(seconds.subtract(new BigDecimal(whole))));
  }

  private static String durationString(int prim, Duration d)
  {
    BigInteger months = months(d);
    BigDecimal seconds = seconds(d);
    StringBuffer b = new StringBuffer();
    if (months.signum() < 0 || seconds.signum() < 0)
      b.append('-');
    b.append('P');
    Duration p = duration(months.abs(), seconds.abs());
    appendField(b, field(p, DatatypeConstants.YEARS), 'Y');
    appendField(b, field(p, DatatypeConstants.MONTHS), 'M');
    appendField(b, field(p, DatatypeConstants.DAYS), 'D');
    BigDecimal sec = ((BigDecimal)p.getField(DatatypeConstants.SECONDS)).stripTrailingZeros();
    if (seconds.signum() != 0 &&
        (p.getField(DatatypeConstants.HOURS).intValue() != 0 ||
         p.getField(DatatypeConstants.MINUTES).intValue() != 0 || sec.signum() != 0))
    {
      b.append('T');
      appendField(b, field(p, DatatypeConstants.HOURS), 'H');
      appendField(b, field(p, DatatypeConstants.MINUTES), 'M');
      if (sec.signum() != 0)
        b.append(sec.toPlainString()).append('S');
    }
    if (months.signum() == 0 && seconds.signum() == 0)
      return (prim == 20) ? "P0M" : "PT0S";
    return b.toString();
  }

  private static void appendField(StringBuffer b, BigInteger n, char unit)
  {
    if (n.signum() != 0)
      b.append(n).append(unit);
  }

  private static String calendarString(int prim, XMLGregorianCalendar c)
  {
    StringBuffer b = new StringBuffer();
    if (c.getEonAndYear() != null)
    {
      BigInteger y = c.getEonAndYear();
      if (y.signum() < 0)
        b.append('-');
      String digits = y.abs().toString();
      for (int i = digits.length(); i < 4; i++)
        b.append('0');
      b.append(digits);
    }
    else
      b.append('-');
    if (c.getMonth() != DatatypeConstants.FIELD_UNDEFINED)
      b.append('-').append(two(c.getMonth()));
    else if (c.getDay() != DatatypeConstants.FIELD_UNDEFINED)
      b.append('-');
    if (c.getDay() != DatatypeConstants.FIELD_UNDEFINED)
      b.append('-').append(two(c.getDay()));
    if (prim == 8)
      b.setLength(0);
    else if (prim == 7)
      b.append('T');
    if (prim == 7 || prim == 8)
    {
      b.append(two(c.getHour())).append(':').append(two(c.getMinute())).append(':')
        .append(two(c.getSecond()));
      BigDecimal f = c.getFractionalSecond();
      if (f != null && f.signum() != 0)
        b.append(f.stripTrailingZeros().toPlainString().substring(1));
    }
    int tz = c.getTimezone();
    if (tz == 0)
      b.append('Z');
    else if (tz != DatatypeConstants.FIELD_UNDEFINED)
      b.append(tz < 0 ? '-' : '+').append(two(Math.abs(tz) / 60)).append(':')
        .append(two(Math.abs(tz) % 60));
    return b.toString();
  }

  private static String two(int n)
  {
    return (n < 10) ? "0" + n : String.valueOf(n);
  }

  // Seconds since 1970 of a date or time value; a missing timezone is the implicit one, and the
  // missing fields those of the reference dateTime 1972-12-31T00:00:00.
  private BigDecimal instant(XMLGregorianCalendar c)
  {
    int u = DatatypeConstants.FIELD_UNDEFINED;
    int tz = c.getTimezone();
    if (tz == u)
    {
      OXMLFunctionContext ctx = getContext();
      TimeZone zone = (ctx != null && ctx.getImplicitTimezone() != null)
        ? ctx.getImplicitTimezone() : TimeZone.getDefault();
      tz = zone.getOffset(System.currentTimeMillis()) / 60000;
    }
    long y = (c.getEonAndYear() != null) ? c.getEonAndYear().longValue() : 1972;
    int m = (c.getMonth() != u) ? c.getMonth() : (c.getEonAndYear() != null) ? 1 : 12;
    int d = (c.getDay() != u) ? c.getDay()
      : (c.getMonth() != u || c.getEonAndYear() != null) ? 1 : 31;
    // days from 1970-01-01 of the proleptic Gregorian date
    y -= (m <= 2) ? 1 : 0;
    long era = ((y >= 0) ? y : y - 399) / 400;
    long yoe = y - era * 400;
    long doy = (153 * (m + ((m > 2) ? -3 : 9)) + 2) / 5 + d - 1;
    long days = era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
    long secs = days * 86400 + (c.getHour() != u ? c.getHour() * 3600L : 0) +
      (c.getMinute() != u ? c.getMinute() * 60L : 0) + (c.getSecond() != u ? c.getSecond() : 0) -
      tz * 60L;
    BigDecimal f = c.getFractionalSecond();
    return (f == null) ? BigDecimal.valueOf(secs) : BigDecimal.valueOf(secs).add(f);
  }

  // ------------------------------------------------------------------------------------------
  // Lexical forms of numbers and binaries

  private static String decimalString(BigDecimal d)
  {
    if (d.signum() == 0)
      return "0";
    return d.stripTrailingZeros().toPlainString();
  }

  // A float or double: plain decimal notation from 1e-6 up to 1e6, scientific outside.
  private static String floatingString(double d, String shortest)
  {
    if (Double.isNaN(d))
      return "NaN";
    if (Double.isInfinite(d))
      return (d > 0) ? "INF" : "-INF";
    if (d == 0)
      return (1 / d < 0) ? "-0" : "0";
    double abs = Math.abs(d);
    BigDecimal exact = new BigDecimal(shortest);
    if (abs >= 1e-6 && abs < 1e6)
      return decimalString(exact);
    BigDecimal s = exact.stripTrailingZeros();
    String digits = s.unscaledValue().abs().toString();
    int exponent = digits.length() - 1 - s.scale();
    return (s.signum() < 0 ? "-" : "") + digits.charAt(0) + "." +
      (digits.length() > 1 ? digits.substring(1) : "0") + "E" + exponent;
  }

  private static String hexString(byte[] b)
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < b.length; i++)
      s.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 15, 16)))
        .append(Character.toUpperCase(Character.forDigit(b[i] & 15, 16)));
    return s.toString();
  }
}
