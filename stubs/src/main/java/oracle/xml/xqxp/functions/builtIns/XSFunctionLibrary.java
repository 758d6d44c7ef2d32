/*
 * Stand-in for the toolkit's library of the constructor functions of the namespace
 * http://www.w3.org/2001/XMLSchema: xs:T($arg as xs:anyAtomicType?) as xs:T? casts its atomized
 * argument to the built-in type T, for the types comp.SAXComp lists.
 */
package oracle.xml.xqxp.functions.builtIns;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;

public class XSFunctionLibrary
  extends OXMLFunctionLibrary
{
  private static final String[] TYPES = {
    "string", "boolean", "decimal", "float", "double", "duration", "dateTime", "time", "date",
    "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary", "anyURI",
    "QName", "normalizedString", "token", "language", "NMTOKEN", "Name", "NCName", "ID", "IDREF",
    "ENTITY", "integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
    "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
    "positiveInteger", "yearMonthDuration", "dayTimeDuration", "untypedAtomic" };

  private static final XSFunctionLibrary instance = new XSFunctionLibrary();

  private final HashMap functions = new HashMap();

  private XSFunctionLibrary()
  {
    for (int i = 0; i < TYPES.length; i++)
      functions.put(TYPES[i], new Constructor(TYPES[i]));
  }

  public static XSFunctionLibrary getInstance()
  {
    return instance;
  }

  public int getLibObjType()
  {
    return 1;
  }

  public OXMLFunction getFunction(String localName, int arity)
  {
    return arity == 1 ? (OXMLFunction) functions.get(localName) : null;
  }

  private static final class Constructor
    extends OXMLFunction
  {
    private final OXMLSequenceType type;

    Constructor(String name)
    {
      super(new OXMLSequenceType[] { OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE },
            FNUtil.atomicType(name, 2));
      type = FNUtil.atomicType(name, 1);
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args)
    {
      OXMLSequence result = ctx.createSequence();
      ArrayList value = FNFunctionLibrary.atomized(args[0]);
      if (value.size() > 1)
        throw new XQException("XPTY0004", null);
      if (value.isEmpty())
        return result;
      OXMLItem it = (OXMLItem) value.get(0);
      OXMLItem copy = ctx.createItem();
      copy.copyItem(it);
      copy.convert(type);
      result.appendItem(copy);
      return result;
    }
  }
}
