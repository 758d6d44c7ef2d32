/*
 * Stand-in for the toolkit's function library of one namespace: getLibObjType() is 1 for a
 * library of functions and 2 for one of data sources; getFunction gives null when the library has
 * no function of that name and arity.
 */
package oracle.xml.xqxp.functions;

public abstract class OXMLFunctionLibrary
{
  public abstract int getLibObjType();

  public abstract OXMLFunction getFunction(String localName, int arity);
}
