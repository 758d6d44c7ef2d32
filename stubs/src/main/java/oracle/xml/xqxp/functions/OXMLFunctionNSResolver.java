/*
 * Stand-in for the toolkit's resolver that finds the function library of a namespace, or null.
 */
package oracle.xml.xqxp.functions;

public interface OXMLFunctionNSResolver
{
  Object getLibrary(OXMLFunctionContext ctx, String nsURI);
}
