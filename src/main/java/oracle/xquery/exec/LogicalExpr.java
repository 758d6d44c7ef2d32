package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * Logical and/or/not expression node. Appending, evaluation and
 * visiting are no-ops in this class.
 */

public final class LogicalExpr
  extends Expr
{
  static
  {
    String[] logicalOrs = { "AND", "OR", "NOT" };
    String[] logicalAnds = { "and", "or", "not" };
  }

  @Override
  public final void appendTo( StringBuffer sb )
  {
  }

  public LogicalExpr(Expr[] children)
  {
    super(children);
  }
  public LogicalExpr(Expr child)
  {
    super(child);
  }
  public LogicalExpr()
  {
  }

  @Override
  public final OXMLSequence evaluate( QueryState state )
  {
    // Callers receive null rather than an empty sequence.
    return null;
  }

  /**
   * No visit method is called, so visitors never reach this node or its children.
   */
  @Override
  public final void acceptVisitor( Visitor v )
  {
  }
}
