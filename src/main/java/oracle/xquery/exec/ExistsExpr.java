package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * True when its operand has at least one item; only the first item is read. The compiler uses it
 * for the quantified expressions.
 */
public final class ExistsExpr extends Expr
{
  public ExistsExpr(Expr e)
  {
    super(e);
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    OXMLItem item = state.createItem();
    // next() only reports whether a first item exists; the rest of the operand is never pulled.
    item.setBoolean(OXMLSequenceType.TBOOLEAN, children[0].evaluate(state).next());
    OXMLSequence seq = state.createSequenceWithItem(item);
    // The result is always exactly one xs:boolean item, true or false, never empty.
    seq.setKnownType(OXMLSequenceType.TBOOLEAN);
    return seq;
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append("exists(");
    children[0].appendTo(s);
    s.append(")");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitExistsExpr(this);
  }
}
