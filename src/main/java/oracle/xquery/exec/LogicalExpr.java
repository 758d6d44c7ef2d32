package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * Logical and/or/not expression node; op is AND, OR or NOT. and/or read
 * the effective boolean values of their operands left to right and stop at
 * the first one that decides the result.
 */

public final class LogicalExpr
  extends Expr
{
  public static final int AND = 0;
  public static final int OR = 1;
  public static final int NOT = 2;

  int op;

  @Override
  public final void appendTo( StringBuffer sb )
  {
    if (op == NOT) {
      sb.append("not(");
      children[0].appendTo(sb);
      sb.append(")");
    } else
      appendJoined(sb, op == AND ? "and" : "or");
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
    boolean b;
    if (op == NOT)
      b = !XQueryUtils.getEffectiveBoolean(children[0].evaluate(state));
    else {
      b = (op == AND);
      for (int i = 0; i < children.length && b == (op == AND); i++)
        b = XQueryUtils.getEffectiveBoolean(children[i].evaluate(state));
    }
    OXMLItem item = state.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, b);
    OXMLSequence seq = state.createSequenceWithItem(item);
    seq.setKnownType(OXMLSequenceType.TBOOLEAN);
    return seq;
  }

  @Override
  public final void acceptVisitor( Visitor v )
  {
    v.visitLogicalExpr( this );
  }
}
