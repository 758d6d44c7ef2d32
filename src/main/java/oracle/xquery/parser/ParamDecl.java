package oracle.xquery.parser;

/**
 * Represents the named parameter in an XQuery function definition.
 */

public final class ParamDecl extends ParseNode {
  // The name of the parameter without the $
  String paramName;

  public final void setParamName (String paramName) {
    this.paramName = paramName;
  }

  public ParamDecl (int nodeType){
    super (nodeType);
  }

  /**
   * Writes this parameter as XQueryX to the given generator.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {
    // In the 2005 form the name is a child element; in the older form it is the paramName
    // attribute.
    if (XPath.xqueryx2005) {
      xqxg.startElement ("param");
      ElementWriter.writeNamed (xqxg, paramName, "varName");
      dumpChildren (xqxg);
      xqxg.endElement ("param");
    } else {
      xqxg.startElement ("param", XQXGen.newAttribute ("paramName", paramName));
      dumpChildren (xqxg);
      xqxg.endElement ("param");
    }
  }
}
