package oracle.xquery.exec;

import java.math.BigDecimal;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

/**
 * The range "a to b": the integers from a to b, none when a > b or an operand is empty. Each
 * operand must be at most one integer; an untypedAtomic value is cast to xs:integer.
 */
public final class RangeExpr extends Expr
{
  public RangeExpr(Expr from, Expr to)
  {
    super(from, to);
  }

  // The value of operand i, or null when it is empty.
  private OXMLItem bound(int i, QueryState state)
  {
    OXMLSequence seq = children[i].evaluate(state);
    // Atomizing first lets a node operand give its typed value.
    if (children[i].hasAtomizeFlag())
      seq = seq.atomize();
    if (!seq.next())
      return null;
    OXMLItem item = seq.getItem();
    // A second item raises XPTY0004 even when both are integers.
    if (seq.next())
      throw new XQException(state.getMesg().getMessage0("XPTY0004"));
    if (children[i].hasUntypedFlag() && FNUtil.isUntypedAtomic(item))
      item = XQueryUtils.copyAndConvert(item, OXMLSequenceType.TINTEGER, state);
    // Checked after the cast, so an untypedAtomic value that casts passes, while any other type
    // raises XPTY0004.
    if (item.getPrimitiveType() != 22)
      throw new XQException(state.getMesg().getMessage0("XPTY0004"));
    return item;
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    return evaluateAndBind(state);
  }

  /** The integers are made one at a time, so a long range is never held in memory. */
  @Override
  public final ItemCursor createCursor(final QueryState state)
  {
    OXMLItem from = bound(0, state);
    // The upper bound is evaluated only when from is not empty, so an empty from skips its errors.
    OXMLItem to = (from == null) ? null : bound(1, state);
    // An empty bound gives first 1 and last 0: no items.
    final long first = (to == null) ? 1 : from.getDecimal().longValue();
    final long last = (to == null) ? 0 : to.getDecimal().longValue();

    return new ItemCursor()
    {
      long next;

      public final void reset()
      {
        // Until reset, next is 0, so callers reset before the first nextItem.
        next = first;
      }

      public final OXMLItem nextItem()
      {
        // For 3 to 2, first exceeds last and nothing is returned.
        if (next > last || next < first)    // next wraps past Long.MAX_VALUE
          return null;
        OXMLItem item = state.createItem();
        item.setDecimal(OXMLSequenceType.TINTEGER, BigDecimal.valueOf(next++));
        return item;
      }

      public final void close()
      {
      }
    };
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    appendJoined(s, "to");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitRangeExpr(this);
  }
}
