package oracle.xquery.parser;

/**
 * Names of the parse node kinds, indexed by the kind constants of XPath.
 */
final class NodeTypeNames {
  /**
   * The index is the kind: XPath.LITERAL is 17, and names[17] is "LiteralNode". A new kind is
   * appended to both.
   */
  static String[] names = {
    "ParseNode", "TypedNode", "QNameNode", "VarBinding", "AttrNode", "AttributeList",
    "ExprSingle", "ExprNode", "PathExpr", "QuantifiedExpr", "ExprList", "ForClause",
    "LetClause", "FunctionDecl", "ParamDecl", "NamespaceDecl", "ModuleDecl", "LiteralNode"
  };
}
