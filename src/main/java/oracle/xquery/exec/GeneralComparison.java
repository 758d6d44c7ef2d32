package oracle.xquery.exec;

import java.util.ArrayList;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * General comparison with existential semantics: true when any pair of left and right items
 * compares true.
 */
public final class GeneralComparison extends Expr
{
  @Override
  public final void appendTo(final StringBuffer str)
  {
    appendJoined(str, XQueryUtils.comparisonOperatorName(opCode, false));
  }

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
  public final OXMLSequence evaluate(final QueryState plan)
  {
    // A statically known result is returned without evaluating either operand.
    if (! isModeTwo())
    {
      OXMLItem item = plan.createItem();
      item.setBoolean(OXMLSequenceType.TBOOLEAN, isModeZero());
      OXMLSequence ret = plan.createSequenceWithItem(item);
      ret.setKnownType(OXMLSequenceType.TBOOLEAN);
      return ret;
    }

    OXMLSequence lhSeq = children[0].evaluate(plan);
    boolean releaseLhSeqFlag = false;
    if (children[0].hasBit2())
    {
      releaseLhSeqFlag = true;
      lhSeq = lhSeq.atomize();
    }


    OXMLSequence rhSeq = children[1].evaluate(plan);
    boolean releaseRhSeqFlag = false;
    if (children[1].hasBit2())
    {
      rhSeq = rhSeq.atomize();
      releaseRhSeqFlag = true;
    }

    // Both atomized sequences are released only after the comparison, because buffered right-hand
    // items must stay valid until then.
    OXMLItem item = existsCompare(plan, lhSeq, rhSeq);
    if (releaseLhSeqFlag) plan.releaseSequence(lhSeq);
    if (releaseRhSeqFlag) plan.releaseSequence(rhSeq);

    OXMLSequence ret = plan.createSequenceWithItem(item);
    ret.setKnownType(OXMLSequenceType.TBOOLEAN);
    return ret;
  }

  private OXMLItem existsCompare(final QueryState plan, final OXMLSequence lh_seq, final OXMLSequence rh_seq)
  {
    OXMLItem item = plan.createItem();

    // If either side is empty the result is false and no comparison happens.
    if (! (lh_seq.next() && rh_seq.next()))
    {
      item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
      return item;
    }

    // the right-hand items are buffered while compared with the first
    // left-hand item, so they can be compared with the remaining ones

    ArrayList rhsBuffer = new ArrayList();
    OXMLItem lhs = lh_seq.getItem();

    do
    {
      OXMLItem rhs = rh_seq.getItem();
      compareItems(plan, lhs, rhs, item);

      if (item.getBoolean())  // set true if comparison true
        return item;

      rhsBuffer.add(rhs);

    }
    while (rh_seq.next());

    // The right side is read once; every further left item is compared against the buffer, so the
    // right operand is never re-evaluated.
    int len = rhsBuffer.size();
    int i = 0;

    while (lh_seq.next())
    {
      OXMLItem rhs = lh_seq.getItem();
      for (i = 0; i < len; i++)
      {
        compareItems(plan, rhs, (OXMLItem)rhsBuffer.get(i), item);
        if (item.getBoolean())
          return item;
      }
    }

    // if we've gotten to here, no pair of items matched

    return item;
  }

  /**
   * Untyped values are cast before comparing: to double against numerics, to string when both are
   * untyped, otherwise to the other side's type. Copies are converted so the input items remain
   * unchanged.
   */
  private void compareItems(final QueryState plan, final OXMLItem lh, final OXMLItem rh, final OXMLItem output)
  {
    if (lh.matchesType(OXMLSequenceType.TUNTYPED))
    {
      if (rh.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
      {
        OXMLItem lhc = plan.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, OXMLSequenceType.TDOUBLE);
        XQueryUtils.compareItems(lhc, rh, opCode, output);
      }
      else if (rh.matchesType(OXMLSequenceType.TUNTYPED))
      {
        OXMLItem lhc = plan.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, OXMLSequenceType.TSTRING);
        OXMLItem rhc = plan.createItem();
        rhc.copyItem(rh);
        XQueryUtils.convertItem(rhc, OXMLSequenceType.TSTRING);
        XQueryUtils.compareItems(lhc, rhc, opCode, output);
      }
      else
      {
        OXMLItem lhc = plan.createItem();
        lhc.copyItem(lh);
        XQueryUtils.convertItem(lhc, rh.getItemType());
        XQueryUtils.compareItems(lhc, rh, opCode, output);
      }
    }
    else if (rh.matchesType(OXMLSequenceType.TUNTYPED))
    {
      if (lh.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
      {
        OXMLItem rhc = plan.createItem();
        rhc.copyItem(rh);
        XQueryUtils.convertItem(rhc, OXMLSequenceType.TDOUBLE);
        XQueryUtils.compareItems(lh, rhc, opCode, output);
      }
      else
      {
        OXMLItem rhc = plan.createItem();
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
