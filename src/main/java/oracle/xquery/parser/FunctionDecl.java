/*
 * Writes a function declaration as XQueryX, in the 2005 form or the older form chosen by
 * XPath.xqueryx2005. The children are read in order: an optional parameter list, an optional type
 * declaration, then an external marker or a body.
 */
package oracle.xquery.parser;

/**
 * Represents a function declaration.
 */

public final class FunctionDecl extends ParseNode {
  // The name of the function with its namespace prefix
  String functionName;

  public final void setFunctionName (String functionName) {
    this.functionName = functionName;
  }

  public FunctionDecl (int nodeType){
    super (nodeType);
  }

  /**
   * Writes this declaration as XQueryX to the given generator.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {
    if (XPath.xqueryx2005) {
      xqxg.startElement ("functionDecl");

      ElementWriter.writeNamed (xqxg, functionName, "functionName");

      // i is the next child to read; each optional part found advances it, so the later checks
      // look at the right slot. Without a parameter list an empty paramList is still written.
      int i = 0;
      // 3: parameter list
      if (children[i] instanceof TypedNode &&
          ((TypedNode)children[i]).getNodeType() == 3) {
        children[i++].dumpSAX (xqxg);
      } else {
        xqxg.startElement ("paramList");
        xqxg.endElement ("paramList");
      }

      // 40: type declaration
      if (children[i] instanceof TypedNode &&
          ((TypedNode)children[i]).getNodeType() == 40) {
        xqxg.startElement ("typeDeclaration");
        TypedNode typeDecl = (TypedNode)children[i++];
        for (int j = 0; j < typeDecl.children.length; j++) {
          typeDecl.children[j].dumpSAX (xqxg);
        }
        xqxg.endElement ("typeDeclaration");
      }

      // 49: external function
      if (children[i] instanceof TypedNode &&
          ((TypedNode)children[i]).getNodeType() == 49) {
        xqxg.startElement ("externalDefinition");
        xqxg.endElement ("externalDefinition");
      } else {
        xqxg.startElement ("functionBody");
        children[i++].dumpSAX (xqxg);
        xqxg.endElement ("functionBody");
      }

      xqxg.endElement ("functionDecl");
    } else {
      xqxg.startElement ("functionDefinition", XQXGen.newAttributes ("funcName", functionName));

      // The older form writes the children as they stand, adding an empty paramList first when the
      // first child is not a parameter list.
      if (!(children[0] instanceof TypedNode) ||
          ((TypedNode)children[0]).getNodeType() != 3) {
        xqxg.startElement ("paramList");
        xqxg.endElement ("paramList");
      }
      dumpChildren (xqxg);
      xqxg.endElement ("functionDefinition");
    }
  }
}
