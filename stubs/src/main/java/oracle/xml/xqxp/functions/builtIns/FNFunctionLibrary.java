/*
 * Stand-in for the toolkit's library of the built-in functions of the namespace
 * http://www.w3.org/2005/xpath-functions: only those the engine names, with their W3C signatures,
 * evaluated per the XQuery 1.0 Functions and Operators. A singleton whose getFunction hands out
 * the same function object every time (fn:true and fn:false are recognized by identity).
 */
package oracle.xml.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;

/**
 * Keeps one Builtin per local name and arity in a map, under keys such as "round-half-to-even#2",
 * and each Builtin passes its integer id to call, which dispatches to the shared helpers that read
 * arguments, compute the result and build new items through the context. Unlike the toolkit's
 * library, this stub has no entries for most fn functions, such as fn:concat, fn:substring or
 * fn:string-length. getFunction gives null for them, and for any arity not added, so a query that
 * calls one is not resolved here.
 */
public class FNFunctionLibrary
  extends OXMLFunctionLibrary
{
  private static final int TRUE = 0, FALSE = 1, NOT = 2, BOOLEAN = 3, COUNT = 4, DATA = 5,
    ROOT = 6, ABS = 7, CEILING = 8, FLOOR = 9, ROUND = 10, ROUND_HALF_TO_EVEN = 11,
    DISTINCT_VALUES = 12, UNORDERED = 13, ERROR = 14, MIN = 15, MAX = 16, AVG = 17, SUM = 18,
    REMOVE = 19, REVERSE = 20, SUBSEQUENCE = 21, INSERT_BEFORE = 22, ZERO_OR_ONE = 23,
    ONE_OR_MORE = 24, EXACTLY_ONE = 25, ID = 26, IDREF = 27, CONTAINS = 28,
    SUBSTRING_BEFORE = 29, SUBSTRING_AFTER = 30, STARTS_WITH = 31, ENDS_WITH = 32,
    INDEX_OF = 33, MATCHES = 34, REPLACE = 35, POSITION = 36, LAST = 37,
    CURRENT_DATETIME = 38, CURRENT_DATE = 39, CURRENT_TIME = 40, IMPLICIT_TIMEZONE = 41,
    STATIC_BASE_URI = 42, DEFAULT_COLLATION = 43;

  // Operator codes of OXMLItem.compareValue and arithmetic
  private static final int OP_ADD = 200, OP_DIV = 203, OP_EQ = 210, OP_LT = 212, OP_GT = 214;

  private static final OXMLSequenceType
    ITEMS = OXMLSequenceType.ITEM_ZERO_OR_MORE,
    ATOMICS = OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE,
    ATOMIC01 = OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE,
    NUMERIC01 = OXMLSequenceType.NUMERIC_ZERO_OR_ONE,
    STRING = OXMLSequenceType.TSTRING,
    STRING01 = OXMLSequenceType.TSTRING_ZERO_OR_ONE,
    STRINGS = OXMLSequenceType.getConstantType(4, 1),
    BOOL = OXMLSequenceType.TBOOLEAN,
    INTEGER = OXMLSequenceType.TINTEGER,
    DOUBLE = OXMLSequenceType.TDOUBLE,
    YEARMONTH = FNUtil.atomicType("yearMonthDuration", 1),
    DAYTIME = FNUtil.atomicType("dayTimeDuration", 1);

  // Numeric kinds in the order of promotion
  private static final OXMLSequenceType[] NUMERIC = {
    OXMLSequenceType.TINTEGER, OXMLSequenceType.TDECIMAL, OXMLSequenceType.TFLOAT,
    OXMLSequenceType.TDOUBLE };

  private static final FNFunctionLibrary instance = new FNFunctionLibrary();

  private final HashMap functions = new HashMap();

  private FNFunctionLibrary()
  {
    OXMLSequenceType integers = OXMLSequenceType.getConstantType(4, 22),
      qname01 = FNUtil.atomicType("QName", 2), node = OXMLSequenceType.NODE_ONE;

    add(TRUE, "true", BOOL);
    add(FALSE, "false", BOOL);
    add(NOT, "not", BOOL, ITEMS);
    add(BOOLEAN, "boolean", BOOL, ITEMS);
    add(COUNT, "count", INTEGER, ITEMS);
    add(DATA, "data", ATOMICS, ITEMS);
    add(ROOT, "root", node);
    add(ROOT, "root", OXMLSequenceType.NODE_ZERO_OR_ONE, OXMLSequenceType.NODE_ZERO_OR_ONE);
    add(ABS, "abs", NUMERIC01, NUMERIC01);
    add(CEILING, "ceiling", NUMERIC01, NUMERIC01);
    add(FLOOR, "floor", NUMERIC01, NUMERIC01);
    add(ROUND, "round", NUMERIC01, NUMERIC01);
    add(ROUND_HALF_TO_EVEN, "round-half-to-even", NUMERIC01, NUMERIC01);
    add(ROUND_HALF_TO_EVEN, "round-half-to-even", NUMERIC01, NUMERIC01, INTEGER);
    add(DISTINCT_VALUES, "distinct-values", ATOMICS, ATOMICS);
    add(DISTINCT_VALUES, "distinct-values", ATOMICS, ATOMICS, STRING);
    add(UNORDERED, "unordered", ITEMS, ITEMS);
    // none is the type of fn:error; item()* stands for it
    add(ERROR, "error", ITEMS);
    add(ERROR, "error", ITEMS, OXMLSequenceType.TQNAME);
    add(ERROR, "error", ITEMS, qname01, STRING);
    add(ERROR, "error", ITEMS, qname01, STRING, ITEMS);
    add(MIN, "min", ATOMIC01, ATOMICS);
    add(MIN, "min", ATOMIC01, ATOMICS, STRING);
    add(MAX, "max", ATOMIC01, ATOMICS);
    add(MAX, "max", ATOMIC01, ATOMICS, STRING);
    add(AVG, "avg", ATOMIC01, ATOMICS);
    add(SUM, "sum", OXMLSequenceType.ANYATOMIC_ONE, ATOMICS);
    add(SUM, "sum", ATOMIC01, ATOMICS, ATOMIC01);
    add(REMOVE, "remove", ITEMS, ITEMS, INTEGER);
    add(REVERSE, "reverse", ITEMS, ITEMS);
    add(SUBSEQUENCE, "subsequence", ITEMS, ITEMS, DOUBLE);
    add(SUBSEQUENCE, "subsequence", ITEMS, ITEMS, DOUBLE, DOUBLE);
    add(INSERT_BEFORE, "insert-before", ITEMS, ITEMS, INTEGER, ITEMS);
    add(ZERO_OR_ONE, "zero-or-one", OXMLSequenceType.ITEM_ZERO_OR_ONE, ITEMS);
    add(ONE_OR_MORE, "one-or-more", OXMLSequenceType.ITEM_ONE_OR_MORE, ITEMS);
    add(EXACTLY_ONE, "exactly-one", OXMLSequenceType.ITEM_ONE, ITEMS);
    add(ID, "id", OXMLSequenceType.ELEMENT_ZERO_OR_MORE, STRINGS);
    add(ID, "id", OXMLSequenceType.ELEMENT_ZERO_OR_MORE, STRINGS, node);
    add(IDREF, "idref", OXMLSequenceType.NODE_ZERO_OR_MORE, STRINGS);
    add(IDREF, "idref", OXMLSequenceType.NODE_ZERO_OR_MORE, STRINGS, node);
    String[] names = { "contains", "substring-before", "substring-after", "starts-with",
                       "ends-with" };
    int[] ids = { CONTAINS, SUBSTRING_BEFORE, SUBSTRING_AFTER, STARTS_WITH, ENDS_WITH };
    for (int i = 0; i < ids.length; i++)
    {
      OXMLSequenceType result = (ids[i] == SUBSTRING_BEFORE || ids[i] == SUBSTRING_AFTER)
        ? STRING : BOOL;
      add(ids[i], names[i], result, STRING01, STRING01);
      add(ids[i], names[i], result, STRING01, STRING01, STRING);
    }
    add(INDEX_OF, "index-of", integers, ATOMICS, OXMLSequenceType.ANYATOMIC_ONE);
    add(INDEX_OF, "index-of", integers, ATOMICS, OXMLSequenceType.ANYATOMIC_ONE, STRING);
    add(MATCHES, "matches", BOOL, STRING01, STRING);
    add(MATCHES, "matches", BOOL, STRING01, STRING, STRING);
    add(REPLACE, "replace", STRING, STRING01, STRING, STRING);
    add(REPLACE, "replace", STRING, STRING01, STRING, STRING, STRING);
    add(POSITION, "position", INTEGER);
    add(LAST, "last", INTEGER);
    add(CURRENT_DATETIME, "current-dateTime", OXMLSequenceType.TDATETIME);
    add(CURRENT_DATE, "current-date", FNUtil.atomicType("date", 1));
    add(CURRENT_TIME, "current-time", FNUtil.atomicType("time", 1));
    add(IMPLICIT_TIMEZONE, "implicit-timezone", DAYTIME);
    add(STATIC_BASE_URI, "static-base-uri", OXMLSequenceType.getConstantType(2, 17));
    add(DEFAULT_COLLATION, "default-collation", STRING);
  }

  public static FNFunctionLibrary getInstance()
  {
    return instance;
  }

  public int getLibObjType()
  {
    return 1;
  }

  public OXMLFunction getFunction(String localName, int arity)
  {
    return (OXMLFunction) functions.get(localName + "#" + arity);
  }

  private void add(int id, String name, OXMLSequenceType result, OXMLSequenceType... args)
  {
    functions.put(name + "#" + args.length, new Builtin(id, args, result));
  }

  private static final class Builtin
    extends OXMLFunction
  {
    private final int id;

    Builtin(int id, OXMLSequenceType[] args, OXMLSequenceType result)
    {
      super(args, result);
      this.id = id;
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args)
    {
      return call(id, ctx, args == null ? new OXMLSequence[0] : args);
    }
  }

  private static OXMLSequence call(int id, OXMLFunctionContext ctx, OXMLSequence[] args)
  {
    ArrayList items;
    switch (id)
    {
    case TRUE:
    case FALSE:
      return bool(ctx, id == TRUE);
    case NOT:
    case BOOLEAN:
      return bool(ctx, args[0].getEffectiveBooleanValue() == (id == BOOLEAN));
    case COUNT:
      return sequence(ctx, integer(ctx, items(args[0]).size()));
    case DATA:
      return sequence(ctx, atomized(args[0]));
    case ROOT:
      return root(ctx, args.length == 0 ? contextItem(ctx) : optional(items(args[0])));
    case ABS:
    case CEILING:
    case FLOOR:
    case ROUND:
    case ROUND_HALF_TO_EVEN:
      return rounding(id, ctx, args);
    case DISTINCT_VALUES:
      collation(ctx, args, 1);
      ArrayList distinct = new ArrayList();
      items = atomized(args[0]);
      for (int i = 0; i < items.size(); i++)
      {
        OXMLItem it = (OXMLItem) items.get(i);
        boolean seen = false;
        for (int j = 0; j < distinct.size() && !seen; j++)
          seen = equal(ctx, it, (OXMLItem) distinct.get(j), true);
        if (!seen)
          distinct.add(it);
      }
      return sequence(ctx, distinct);
    case UNORDERED:
      return args[0];
    case ERROR:
      String code = "FOER0000", description = null;
      OXMLItem name = args.length > 0 ? optional(atomized(args[0])) : null;
      if (name != null)
      {
        if (!name.matchesType(OXMLSequenceType.TQNAME))
          throw typeError();
        code = name.getQName().getLocalPart();
      }
      if (args.length > 1)
        description = string(args[1]);
      throw new XQException(code, description);
    case MIN:
    case MAX:
      collation(ctx, args, 1);
      return minMax(ctx, atomized(args[0]), id == MIN ? OP_LT : OP_GT);
    case AVG:
    case SUM:
      items = summable(ctx, atomized(args[0]));
      if (items.isEmpty())
      {
        if (id == AVG)
          return sequence(ctx, items);
        return args.length > 1 ? sequence(ctx, optionalList(atomized(args[1])))
                               : sequence(ctx, integer(ctx, 0));
      }
      OXMLItem total = (OXMLItem) items.get(0);
      for (int i = 1; i < items.size(); i++)
        total = arithmetic(ctx, total, (OXMLItem) items.get(i), OP_ADD);
      if (id == AVG)
        total = arithmetic(ctx, total, integer(ctx, items.size()), OP_DIV);
      return sequence(ctx, total);
    case REMOVE:
      items = items(args[0]);
      int position = integerArg(ctx, args[1]);
      if (position >= 1 && position <= items.size())
        items.remove(position - 1);
      return sequence(ctx, items);
    case REVERSE:
      items = items(args[0]);
      java.util.Collections.reverse(items);
      return sequence(ctx, items);
    case SUBSEQUENCE:
      items = items(args[0]);
      double start = round(doubleArg(ctx, args[1]));
      double end = args.length > 2 ? start + round(doubleArg(ctx, args[2]))
                                   : Double.POSITIVE_INFINITY;
      ArrayList part = new ArrayList();
      for (int i = 1; i <= items.size(); i++)
        if (i >= start && i < end)
          part.add(items.get(i - 1));
      return sequence(ctx, part);
    case INSERT_BEFORE:
      items = items(args[0]);
      int before = Math.min(Math.max(integerArg(ctx, args[1]), 1), items.size() + 1);
      items.addAll(before - 1, items(args[2]));
      return sequence(ctx, items);
    case ZERO_OR_ONE:
    case ONE_OR_MORE:
    case EXACTLY_ONE:
      items = items(args[0]);
      if (id == ZERO_OR_ONE && items.size() > 1)
        throw new XQException("FORG0003", null);
      if (id == ONE_OR_MORE && items.isEmpty())
        throw new XQException("FORG0004", null);
      if (id == EXACTLY_ONE && items.size() != 1)
        throw new XQException("FORG0005", null);
      return sequence(ctx, items);
    case ID:
    case IDREF:
      return ids(id, ctx, args);
    case CONTAINS:
    case SUBSTRING_BEFORE:
    case SUBSTRING_AFTER:
    case STARTS_WITH:
    case ENDS_WITH:
      String s1 = string(args[0]), s2 = string(args[1]);
      collation(ctx, args, 2);
      int at = s1.indexOf(s2);
      switch (id)
      {
      case CONTAINS:
        return bool(ctx, at >= 0);
      case STARTS_WITH:
        return bool(ctx, s1.startsWith(s2));
      case ENDS_WITH:
        return bool(ctx, s1.endsWith(s2));
      case SUBSTRING_BEFORE:
        return string(ctx, at > 0 ? s1.substring(0, at) : "");
      default:
        return string(ctx, at >= 0 ? s1.substring(at + s2.length()) : "");
      }
    case INDEX_OF:
      collation(ctx, args, 2);
      items = atomized(args[0]);
      ArrayList search = atomized(args[1]);
      if (search.size() != 1)
        throw typeError();
      ArrayList found = new ArrayList();
      for (int i = 0; i < items.size(); i++)
        if (equal(ctx, (OXMLItem) items.get(i), (OXMLItem) search.get(0), false))
          found.add(integer(ctx, i + 1));
      return sequence(ctx, found);
    case MATCHES:
      Pattern pattern = FNRegex.compile(string(args[1]), args.length > 2 ? string(args[2]) : "");
      return bool(ctx, pattern.matcher(string(args[0])).find());
    case REPLACE:
      pattern = FNRegex.compile(string(args[1]), args.length > 3 ? string(args[3]) : "");
      return string(ctx, FNRegex.replace(string(args[0]), pattern, string(args[2])));
    case POSITION:
    case LAST:
      // -1 stands for no focus
      int n = id == POSITION ? ctx.getContextPosition() : ctx.getContextSize();
      if (n < 0)
        throw new XQException("XPDY0002", null);
      return sequence(ctx, integer(ctx, n));
    case CURRENT_DATETIME:
    case CURRENT_DATE:
    case CURRENT_TIME:
    case IMPLICIT_TIMEZONE:
      return now(id, ctx);
    case STATIC_BASE_URI:
      if (ctx.getBaseURI() == null)
        return ctx.createSequence();
      return sequence(ctx, cast(ctx, ctx.getBaseURI(), OXMLSequenceType.TANYURI));
    case DEFAULT_COLLATION:
      return string(ctx, ctx.getDefaultCollation() != null ? ctx.getDefaultCollation()
                                                          : FNUtil.CODEPOINT);
    default:
      throw new IllegalStateException();
    }
  }

  // ----------------------------------------------------------------------------------------
  // Arguments

  private static ArrayList items(OXMLSequence seq)
  {
    ArrayList list = new ArrayList();
    while (seq.next())
      list.add(seq.getItem());
    return list;
  }

  // The atomized items: a node gives its typed value
  static ArrayList atomized(OXMLSequence seq)
  {
    ArrayList list = new ArrayList();
    while (seq.next())
    {
      OXMLItem it = seq.getItem();
      if (FNUtil.isNode(it))
        list.addAll(items(it.atomize()));
      else
        list.add(it);
    }
    return list;
  }

  // The one item of a list, or null when it is empty; more raise XPTY0004
  private static OXMLItem optional(ArrayList list)
  {
    if (list.size() > 1)
      throw typeError();
    return list.isEmpty() ? null : (OXMLItem) list.get(0);
  }

  private static ArrayList optionalList(ArrayList list)
  {
    optional(list);
    return list;
  }

  // The one atomic item of a required argument: empty or more raise XPTY0004
  private static OXMLItem one(OXMLSequence seq)
  {
    OXMLItem it = optional(atomized(seq));
    if (it == null)
      throw typeError();
    return it;
  }

  // An xs:string? argument: the empty sequence is ""; untypedAtomic and anyURI pass as strings
  private static String string(OXMLSequence seq)
  {
    OXMLItem it = optional(atomized(seq));
    if (it == null)
      return "";
    if (!it.matchesType(STRING) && !it.matchesType(OXMLSequenceType.TUNTYPED)
        && !it.matchesType(OXMLSequenceType.TANYURI))
      throw typeError();
    return it.getString();
  }

  // An xs:integer argument, clamped to the int range
  private static int integerArg(OXMLFunctionContext ctx, OXMLSequence seq)
  {
    OXMLItem it = one(seq);
    if (it.matchesType(OXMLSequenceType.TUNTYPED))
      it = converted(ctx, it, INTEGER);
    if (!it.matchesType(INTEGER))
      throw typeError();
    if (it.withinRange())
      return it.getInt();
    return it.getDecimal().signum() < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
  }

  // An xs:double argument; other numerics and untypedAtomic are converted
  private static double doubleArg(OXMLFunctionContext ctx, OXMLSequence seq)
  {
    OXMLItem it = one(seq);
    if (!it.matchesType(OXMLSequenceType.TUNTYPED) && numericKind(it) < 0)
      throw typeError();
    return converted(ctx, it, DOUBLE).getDouble();
  }

  // Checks an optional collation argument at index i, resolved against the base URI
  private static void collation(OXMLFunctionContext ctx, OXMLSequence[] args, int i)
  {
    if (args.length <= i)
      return;
    String uri = string(args[i]);
    if (!FNUtil.CODEPOINT.equals(uri) && ctx.getBaseURI() != null)
    {
      try
      {
        uri = new URI(ctx.getBaseURI()).resolve(uri).toString();
      }
      catch (Exception e) {}
    }
    FNUtil.checkCollation(uri);
  }

  private static OXMLItem contextItem(OXMLFunctionContext ctx)
  {
    OXMLItem it = ctx.getContextItem();
    if (it == null)
      throw new XQException("XPDY0002", null);
    return it;
  }

  private static XQException typeError()
  {
    return new XQException("XPTY0004", null);
  }

  // ----------------------------------------------------------------------------------------
  // Results

  private static OXMLSequence sequence(OXMLFunctionContext ctx, OXMLItem it)
  {
    OXMLSequence seq = ctx.createSequence();
    seq.appendItem(it);
    return seq;
  }

  private static OXMLSequence sequence(OXMLFunctionContext ctx, ArrayList list)
  {
    OXMLSequence seq = ctx.createSequence();
    for (int i = 0; i < list.size(); i++)
      seq.appendItem((OXMLItem) list.get(i));
    return seq;
  }

  private static OXMLSequence bool(OXMLFunctionContext ctx, boolean b)
  {
    OXMLItem it = ctx.createItem();
    it.setBoolean(BOOL, b);
    return sequence(ctx, it);
  }

  private static OXMLSequence string(OXMLFunctionContext ctx, String s)
  {
    OXMLItem it = ctx.createItem();
    it.setString(STRING, s);
    return sequence(ctx, it);
  }

  private static OXMLItem integer(OXMLFunctionContext ctx, int n)
  {
    OXMLItem it = ctx.createItem();
    it.setInt(INTEGER, n);
    return it;
  }

  // A copy of the item cast to type; the argument's own item is left as it is
  private static OXMLItem converted(OXMLFunctionContext ctx, OXMLItem it, OXMLSequenceType type)
  {
    OXMLItem copy = ctx.createItem();
    copy.copyItem(it);
    copy.convert(type);
    return copy;
  }

  private static OXMLItem cast(OXMLFunctionContext ctx, String lexical, OXMLSequenceType type)
  {
    OXMLItem it = ctx.createItem();
    it.setString(STRING, lexical);
    it.convert(type);
    return it;
  }

  private static OXMLItem arithmetic(OXMLFunctionContext ctx, OXMLItem a, OXMLItem b, int op)
  {
    OXMLItem result = ctx.createItem();
    a.arithmetic(b, op, result);
    return result;
  }

  // ----------------------------------------------------------------------------------------
  // Numbers and aggregates

  // 0 integer, 1 decimal, 2 float, 3 double, -1 not numeric
  private static int numericKind(OXMLItem it)
  {
    for (int k = 0; k < NUMERIC.length; k++)
      if (it.matchesType(NUMERIC[k]))
        return k;
    return -1;
  }

  private static boolean isNaN(OXMLItem it)
  {
    return numericKind(it) >= 2 && it.isNaN();
  }

  private static OXMLSequence rounding(int id, OXMLFunctionContext ctx, OXMLSequence[] args)
  {
    OXMLItem it = optional(atomized(args[0]));
    int precision = args.length > 1 ? integerArg(ctx, args[1]) : 0;
    if (it == null)
      return ctx.createSequence();
    if (it.matchesType(OXMLSequenceType.TUNTYPED))
      it = converted(ctx, it, DOUBLE);
    int kind = numericKind(it);
    OXMLItem result = ctx.createItem();
    if (kind == 0 || kind == 1)
    {
      BigDecimal v = it.getDecimal(), r;
      switch (id)
      {
      case ABS:
        r = v.abs();
        break;
      case CEILING:
        r = v.setScale(0, RoundingMode.CEILING);
        break;
      case FLOOR:
        r = v.setScale(0, RoundingMode.FLOOR);
        break;
      case ROUND:
        r = v.add(new BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR);
        break;
      default:
        r = (kind == 0 && precision >= 0) ? v : v.setScale(precision, RoundingMode.HALF_EVEN);
      }
      if (r.scale() < 0)
        r = r.setScale(0);
      result.setDecimal(NUMERIC[kind], r);
    }
    else if (kind >= 2)
    {
      double d = it.getDouble(), r;
      switch (id)
      {
      case ABS:
        r = Math.abs(d);
        break;
      case CEILING:
        r = Math.ceil(d);
        break;
      case FLOOR:
        r = Math.floor(d);
        break;
      case ROUND:
        r = round(d);
        break;
      default:
        if (Double.isNaN(d) || Double.isInfinite(d) || d == 0)
          r = d;
        else
        {
          String lexical = kind == 2 ? Float.toString((float) d) : Double.toString(d);
          r = new BigDecimal(lexical).setScale(precision, RoundingMode.HALF_EVEN).doubleValue();
          if (r == 0 && d < 0)
            r = -0.0d;
        }
      }
      if (kind == 2)
        result.setDouble(OXMLSequenceType.TFLOAT, (float) r);
      else
        result.setDouble(DOUBLE, r);
    }
    else
      throw typeError();
    return sequence(ctx, result);
  }

  // fn:round on a double: halves go towards positive infinity; -0.5 up to -0 give -0
  private static double round(double d)
  {
    if (Double.isNaN(d) || Double.isInfinite(d) || d == 0 || Math.abs(d) >= 4.503599627370496E15)
      return d;
    // d + 0.5 could round up, e.g. for 0.49999999999999994; d - floor(d) is exact
    double r = Math.floor(d);
    r += (d - r >= 0.5) ? 1 : 0;
    return (r == 0 && d < 0) ? -0.0d : r;
  }

  // The values of sum and avg: untypedAtomic becomes xs:double; all must be numeric, or all
  // xs:yearMonthDuration, or all xs:dayTimeDuration (FORG0006)
  private static ArrayList summable(OXMLFunctionContext ctx, ArrayList list)
  {
    int kind = -1;
    for (int i = 0; i < list.size(); i++)
    {
      OXMLItem it = (OXMLItem) list.get(i);
      if (it.matchesType(OXMLSequenceType.TUNTYPED))
        list.set(i, it = converted(ctx, it, DOUBLE));
      int k = numericKind(it) >= 0 ? 0 : it.matchesType(YEARMONTH) ? 1
            : it.matchesType(DAYTIME) ? 2 : -1;
      if (k < 0 || (kind >= 0 && k != kind))
        throw new XQException("FORG0006", null);
      kind = k;
    }
    return list;
  }

  // fn:min (op lt) and fn:max (op gt)
  private static OXMLSequence minMax(OXMLFunctionContext ctx, ArrayList list, int op)
  {
    if (list.isEmpty())
      return ctx.createSequence();
    OXMLItem best = null, nan = null;
    int promoted = -1;
    for (int i = 0; i < list.size(); i++)
    {
      OXMLItem it = (OXMLItem) list.get(i);
      if (it.matchesType(OXMLSequenceType.TUNTYPED))
        it = converted(ctx, it, DOUBLE);
      else if (it.matchesType(OXMLSequenceType.TANYURI))
        it = converted(ctx, it, STRING);
      promoted = Math.max(promoted, numericKind(it));
      if (nan == null && isNaN(it))
        nan = it;
      OXMLItem result = ctx.createItem();
      try
      {
        it.compareValue(best == null ? it : best, op, result);
      }
      catch (XQException e)
      {
        throw new XQException("FORG0006", null);
      }
      if (best == null || result.getBoolean())
        best = it;
    }
    if (nan != null)
      best = nan;
    if (numericKind(best) >= 0 && numericKind(best) < promoted)
      best = converted(ctx, best, NUMERIC[promoted]);
    return sequence(ctx, best);
  }

  // Value equality as distinct-values and index-of see it: values that cannot be compared are
  // not equal; NaN equals NaN only for distinct-values
  private static boolean equal(OXMLFunctionContext ctx, OXMLItem a, OXMLItem b, boolean nanEqual)
  {
    if (isNaN(a) || isNaN(b))
      return nanEqual && isNaN(a) && isNaN(b);
    OXMLItem result = ctx.createItem();
    try
    {
      a.compareValue(b, OP_EQ, result);
    }
    catch (XQException e)
    {
      return false;
    }
    return result.getBoolean();
  }

  // ----------------------------------------------------------------------------------------
  // Nodes

  private static OXMLSequence root(OXMLFunctionContext ctx, OXMLItem it)
  {
    if (it == null)
      return ctx.createSequence();
    if (!FNUtil.isNode(it))
      throw typeError();
    OXMLItem result = ctx.createItem();
    result.setNode((XMLNode) rootNode(it.getNode()));
    return sequence(ctx, result);
  }

  private static Node rootNode(Node n)
  {
    for (Node p = FNUtil.parent(n); p != null; p = FNUtil.parent(n))
      n = p;
    return n;
  }

  // fn:id: the elements with an ID attribute whose value is one of the IDREFs of args[0];
  // fn:idref: the IDREF(S) attributes naming one of the IDs of args[0]. Both in document order
  // within the document of args[1], or of the context item.
  private static OXMLSequence ids(int id, OXMLFunctionContext ctx, OXMLSequence[] args)
  {
    HashSet names = new HashSet();
    ArrayList values = atomized(args[0]);
    for (int i = 0; i < values.size(); i++)
    {
      String[] tokens = (id == ID) ? ((OXMLItem) values.get(i)).getString().trim().split("\\s+")
                                   : new String[] { ((OXMLItem) values.get(i)).getString().trim() };
      for (int j = 0; j < tokens.length; j++)
        if (FNUtil.validateNCName(tokens[j]))
          names.add(tokens[j]);
    }
    OXMLItem it = args.length > 1 ? optional(items(args[1])) : contextItem(ctx);
    if (it == null || !FNUtil.isNode(it))
      throw typeError();
    Node root = rootNode(it.getNode());
    if (root.getNodeType() != Node.DOCUMENT_NODE)
      throw new XQException("FODC0001", null);
    ArrayList found = new ArrayList();
    collectIds(id == ID, root, names, found);
    OXMLSequence seq = ctx.createSequence();
    for (int i = 0; i < found.size(); i++)
    {
      OXMLItem node = ctx.createItem();
      node.setNode((XMLNode) found.get(i));
      seq.appendItem(node);
    }
    return seq;
  }

  private static void collectIds(boolean id, Node node, HashSet names, ArrayList found)
  {
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
    {
      Attr attr = (Attr) attrs.item(i);
      TypeInfo info = attr.getSchemaTypeInfo();
      String type = info == null ? null : info.getTypeName();
      if (id && (attr.isId() || "ID".equals(type)
                 || ("id".equals(attr.getLocalName())
                     && "http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI()))))
      {
        // the first element with an ID is the one it names
        if (names.remove(attr.getValue().trim()))
        {
          found.add(node);
          break;
        }
      }
      else if (!id && ("IDREF".equals(type) || "IDREFS".equals(type)))
      {
        String[] refs = attr.getValue().trim().split("\\s+");
        for (int j = 0; j < refs.length; j++)
          if (names.contains(refs[j]))
          {
            found.add(attr);
            break;
          }
      }
    }
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.ELEMENT_NODE)
        collectIds(id, c, names, found);
  }

  // ----------------------------------------------------------------------------------------
  // Dates and times of the dynamic context

  private static OXMLSequence now(int id, OXMLFunctionContext ctx)
  {
    TimeZone zone = ctx.getImplicitTimezone();
    long when = ctx.getDateTime().getTimeInMillis();
    int offset = zone.getOffset(when) / 60000;
    if (id == IMPLICIT_TIMEZONE)
    {
      int minutes = Math.abs(offset);
      String lexical = (offset < 0 ? "-PT" : "PT") + (minutes / 60) + "H" + (minutes % 60) + "M";
      return sequence(ctx, cast(ctx, lexical, DAYTIME));
    }
    GregorianCalendar local = new GregorianCalendar(zone);
    local.setTimeInMillis(when);
    XMLGregorianCalendar c;
    try
    {
      c = DatatypeFactory.newInstance().newXMLGregorianCalendar(local);
    }
    catch (DatatypeConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
    c.setTimezone(offset);
    if (id == CURRENT_DATE)
      c.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
                DatatypeConstants.FIELD_UNDEFINED, null);
    else if (id == CURRENT_TIME)
    {
      c.setYear(DatatypeConstants.FIELD_UNDEFINED);
      c.setMonth(DatatypeConstants.FIELD_UNDEFINED);
      c.setDay(DatatypeConstants.FIELD_UNDEFINED);
    }
    String type = id == CURRENT_DATE ? "date" : id == CURRENT_TIME ? "time" : "dateTime";
    return sequence(ctx, cast(ctx, c.toXMLFormat(), FNUtil.atomicType(type, 1)));
  }
}
