package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * The expected type of a sequence that is checked while it is read (OXQuerySequence.next). It
 * counts the items read, holds the rest of an atomized node until it is read, and answers the
 * coercion questions from the flags of the argument expression: 1 check the type, 2 atomize,
 * 4 convert untypedAtomic, 8 promote. These are the rules of XQueryUtils.applyTypeCoercion.
 */
final class SequenceCursor
{
  private final OXMLSequenceType expected;
  private final int flags;
  /**
   * Raised only by incrementPosition and never reset.
   */
  private int position = 0;

  // The atomized value of the last node, whose first item has been handed out.
  private OXMLSequence pending;

  SequenceCursor(OXMLSequenceType expected, int flags)
  {
    this.expected = expected;
    this.flags = flags;
  }

  /** True when an item of the pending atomized value is left; getItem then returns it. */
  final boolean advance()
  {
    // Without a pending value the next item must come from the checked sequence itself.
    if (pending == null)
      return false;
    if (pending.next())
      return true;
    // Cleared once spent, so later calls return false at once without asking that sequence again.
    pending = null;
    return false;
  }

  final OXMLItem getItem()
  {
    // Valid only after advance returned true; with nothing pending it throws NullPointerException.
    return pending.getItem();
  }

  final void setSequence(OXMLSequence atomized)
  {
    // Replaces any value still pending; its first item is handed out by the caller, so advance
    // goes on from the second.
    pending = atomized;
  }

  final void incrementPosition()
  {
    position++;
  }

  final int getPosition()
  {
    return position;
  }

  final OXMLSequenceType getSequenceType()
  {
    return expected;
  }

  final boolean checksItemType()
  {
    return XQueryUtils.hasSingleFlag(flags);
  }

  final boolean requiresAtomization()
  {
    return XQueryUtils.hasAtomizeFlag(flags);
  }

  final boolean convertsUntyped()
  {
    return XQueryUtils.hasUntypedFlag(flags);
  }

  final boolean allowsPromotion()
  {
    return XQueryUtils.hasPromoteFlag(flags);
  }

  /** The expected items are atomic values. */
  final boolean isAnyAtomicZeroOrMore()
  {
    // Unlike the identity tests below, isOfType accepts any type contained in xs:anyAtomicType*.
    return expected.isOfType(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE);
  }

  /** The expected type is xs:anyAtomicType itself, so the items need no conversion. */
  final boolean isAtomicSingleOrOptional()
  {
    // Identity against these three constants only: any other type object, a derived atomic type
    // included, answers false.
    return expected == OXMLSequenceType.ANYATOMIC_ONE ||
           expected == OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE ||
           expected == OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
  }

  final boolean isNumericZeroOrOne()
  {
    return expected == OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
  }

  final boolean isNumericZeroOrMore()
  {
    return expected.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE);
  }

  final boolean isDouble()
  {
    // Occurrence is ignored: xs:double, xs:double? and xs:double* all answer true.
    return expected.isOfTypeIgnoreOccurence(OXMLSequenceType.TDOUBLE);
  }

  final boolean isFloat()
  {
    return expected.isOfTypeIgnoreOccurence(OXMLSequenceType.TFLOAT);
  }

  final boolean isString()
  {
    return expected.isOfTypeIgnoreOccurence(OXMLSequenceType.TSTRING);
  }
}
