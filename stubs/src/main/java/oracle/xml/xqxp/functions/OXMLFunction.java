/*
 * Stand-in for the toolkit's library function: its signature (argument and return sequence
 * types) and invoke, which evaluates it on the argument sequences. The built-ins of
 * functions.builtIns extend it.
 */
package oracle.xml.xqxp.functions;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public abstract class OXMLFunction
{
  private final OXMLSequenceType[] argTypes;
  private final OXMLSequenceType returnType;

  protected OXMLFunction(OXMLSequenceType[] argTypes, OXMLSequenceType returnType)
  {
    this.argTypes = argTypes;
    this.returnType = returnType;
  }

  public OXMLSequenceType getArgType(int i)
  {
    return argTypes[i];
  }

  public OXMLSequenceType getReturnType()
  {
    return returnType;
  }

  public int getNumberArgs()
  {
    return argTypes.length;
  }

  /**
   * Evaluates the function; args is null when it takes no arguments. Errors are raised as
   * oracle.xml.xqxp.XQException.
   */
  public abstract OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args);
}
