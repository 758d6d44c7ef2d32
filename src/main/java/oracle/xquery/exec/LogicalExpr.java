package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * Logical and/or/not expression node; op is AND, OR or NOT. Appending
 * and evaluation are no-ops in this class.
 */

public final class LogicalExpr
  extends Expr
{
  static
  {
    String[] logicalOrs = { "AND", "OR", "NOT" };
    String[] logicalAnds = { "and", "or", "not" };
  }

  public static final int AND = 0;
  public static final int OR = 1;
  public static final int NOT = 2;

  int op;

  @Override
  public final void appendTo( StringBuffer sb )
  {
  }

  public LogicalExpr(Expr[] children)
  {
    super(children);
  }
  public LogicalExpr(int op, Expr[] children)
  {
    super(children);
    this.op = op;
  }
  public LogicalExpr(Expr child)
  {
    super(child);
    this.op = NOT;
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

  @Override
  public final void acceptVisitor( Visitor v )
  {
    v.visitLogicalExpr( this );
  }
}
