package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * if (children[0]) then children[1] else children[2]. Only the branch chosen by the effective
 * boolean value of the condition is evaluated; a missing else is the empty sequence.
 */
public final class Case extends Expr
{
  public Case(Expr condition, Expr then, Expr otherwise)
  {
    // A missing else becomes AlternativeExpr(null), so children[2] is never null and evaluate and
    // appendTo need no null check.
    super(new Expr[] {condition, then, otherwise == null ? new AlternativeExpr(null) : otherwise});
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    // Only the chosen branch is evaluated, so an error in the other branch is never raised.
    if (XQueryUtils.getEffectiveBoolean(children[0].evaluate(state)))
      return children[1].evaluate(state);
    return children[2].evaluate(state);
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append("if (");
    children[0].appendTo(s);
    s.append(") then ");
    children[1].appendTo(s);
    s.append(" else ");
    children[2].appendTo(s);
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitCase(this);
  }
}
