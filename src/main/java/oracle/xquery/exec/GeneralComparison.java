/*
 * Evaluates a general comparison existentially: the result is true when some pair of items, one
 * from each operand, satisfies the operator in opCode. evaluate returns a constant when the value
 * is known statically. Otherwise it evaluates and, when flagged, atomizes both operands, gets the
 * boolean from existsCompare and releases the sequences it atomized. compareItems converts untyped
 * items before each pairwise comparison.
 */
package oracle.xquery.exec;

import java.util.ArrayList;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public final class GeneralComparison extends Expr
{
  @Override
  public final void appendTo(final StringBuffer str)
  {
    appendJoined(str, XQueryUtils.comparisonOperatorName(opCode, false));
  }

  /**
   * Operator code, used both for the printed operator name and for every pairwise comparison in
   * XQueryUtils.
   */
  int opCode;

  public GeneralComparison(final int opCode, final Expr lhs, final Expr rhs)
  {
    super(lhs, rhs);
    this.opCode = opCode;
  }

  public GeneralComparison()
  {
  }

  @Override
  public final OXMLSequence evaluate(final QueryState state)
  {
    // When the value is known statically, neither operand is evaluated.
    if (! isStaticValueUnknown())
    {
      OXMLItem item = state.createItem();
      item.setBoolean(OXMLSequenceType.TBOOLEAN, isStaticallyTrue());
      OXMLSequence ret = state.createSequenceWithItem(item);
      ret.setKnownType(OXMLSequenceType.TBOOLEAN);
      return ret;
    }

    OXMLSequence lhSeq = children[0].evaluate(state);
    boolean releaseLhSeqFlag = false;
    if (children[0].hasAtomizeFlag())
    {
      releaseLhSeqFlag = true;
      lhSeq = lhSeq.atomize();
    }


    OXMLSequence rhSeq = children[1].evaluate(state);
    boolean releaseRhSeqFlag = false;
    if (children[1].hasAtomizeFlag())
    {
      rhSeq = rhSeq.atomize();
      releaseRhSeqFlag = true;
    }

    OXMLItem item = existsCompare(state, lhSeq, rhSeq);
    // Only the sequences produced by atomize in this method are released.
    if (releaseLhSeqFlag) state.releaseSequence(lhSeq);
    if (releaseRhSeqFlag) state.releaseSequence(rhSeq);

    OXMLSequence ret = state.createSequenceWithItem(item);
    ret.setKnownType(OXMLSequenceType.TBOOLEAN);
    return ret;
  }

  private OXMLItem existsCompare(final QueryState state, final OXMLSequence lhSeq, final OXMLSequence rhSeq)
  {
    OXMLItem item = state.createItem();

    // An empty operand on either side gives false without any comparison; when the left side is
    // empty, the right side is not even advanced.
    if (! (lhSeq.next() && rhSeq.next()))
    {
      item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
      return item;
    }

    // the right-hand items are buffered while compared with the first
    // left-hand item, so they can be compared with the remaining ones

    ArrayList rhsBuffer = new ArrayList();
    OXMLItem lhs = lhSeq.getItem();

    do
    {
      OXMLItem rhs = rhSeq.getItem();
      compareItems(state, lhs, rhs, item);

      // The same output item is reused for every comparison, so its boolean holds the latest
      // result; the first true pair returns at once.
      if (item.getBoolean())  // set true if comparison true
        return item;

      rhsBuffer.add(rhs);

    }
    while (rhSeq.next());

    // Each later left item is tried against every buffered right item. For example, with = and
    // left (1, 2) against right (3, 2), the pairs compared are 1-3, 1-2, 2-3 and then 2-2, which
    // returns true.
    int len = rhsBuffer.size();
    int i = 0;

    while (lhSeq.next())
    {
      OXMLItem nextLhs = lhSeq.getItem();
      for (i = 0; i < len; i++)
      {
        compareItems(state, nextLhs, (OXMLItem)rhsBuffer.get(i), item);
        if (item.getBoolean())
          return item;
      }
    }

    // if we've gotten to here, no pair of items matched

    return item;
  }

  private void compareItems(final QueryState state, final OXMLItem lh, final OXMLItem rh, final OXMLItem output)
  {
    // An untyped item takes on the other side's type. Against a numeric item it becomes a double,
    // against another untyped item both become strings, and otherwise it takes the other item's
    // type. The conversions are done on new items made with createItem and copyItem.
    if (lh.matchesType(OXMLSequenceType.TUNTYPED))
    {
      if (rh.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
      {
        OXMLItem lhc = state.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, OXMLSequenceType.TDOUBLE);
        XQueryUtils.compareItems(lhc, rh, opCode, output);
      }
      else if (rh.matchesType(OXMLSequenceType.TUNTYPED))
      {
        OXMLItem lhc = state.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, OXMLSequenceType.TSTRING);
        OXMLItem rhc = state.createItem();
        rhc.copyItem(rh);
        XQueryUtils.convertItem(rhc, OXMLSequenceType.TSTRING);
        XQueryUtils.compareItems(lhc, rhc, opCode, output);
      }
      else
      {
        OXMLItem lhc = state.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, rh.getItemType());
        XQueryUtils.compareItems(lhc, rh, opCode, output);
      }
    }
    else if (rh.matchesType(OXMLSequenceType.TUNTYPED))
    {
      // This is the mirror case, where only the right item is untyped.
      if (lh.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
      {
        OXMLItem rhc = state.createItem();
        rhc.copyItem(rh);
        XQueryUtils.convertItem(rhc, OXMLSequenceType.TDOUBLE);
        XQueryUtils.compareItems(lh, rhc, opCode, output);
      }
      else
      {
        OXMLItem rhc = state.createItem();
        rhc.copyItem(rh);
        XQueryUtils.convertItem(rhc, lh.getItemType());
        XQueryUtils.compareItems(lh, rhc, opCode, output);
      }
    }
    else
      XQueryUtils.compareItems(lh, rh, opCode, output);
  }

  @Override
  public final void acceptVisitor(final Visitor visitor)
  {
    visitor.visitGeneralComparison(this);
  }
}
