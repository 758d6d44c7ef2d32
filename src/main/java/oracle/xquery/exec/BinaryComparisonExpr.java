/*
 * Evaluates a value comparison between two operand expressions and returns either one boolean item
 * or the empty sequence. Each operand is evaluated, atomized when its atomize flag is set, and
 * reduced to at most one item. An empty first operand returns at once, before the second operand
 * is evaluated. Untyped values on a side with the untyped flag become strings before
 * XQueryUtils.compareItems writes the outcome into a new item, and atomized sequences go back to
 * the query state once they are no longer needed.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public final class BinaryComparisonExpr extends Expr
{
    /**
     * Comparison operator code; the same value selects the printed name and the comparison
     * performed.
     */
    int op;

    @Override
    public final void appendTo(StringBuffer stringBuffer)
    {
        // The operator's name is the separator handed to appendJoined.
        final String operator = XQueryUtils.comparisonOperatorName(op, true);
        appendJoined(stringBuffer, operator);
    }

    public BinaryComparisonExpr(final int op, final Expr a, final Expr b)
    {
        super(a, b);
        this.op = op;
    }

    /**
     * Leaves op at 0.
     */
    public BinaryComparisonExpr() {}

    @Override
    public final OXMLSequence evaluate(QueryState queryContext)
    {
        // Created before the operands so compareItems can write its outcome into it.
        OXMLItem result = queryContext.createItem();

        /* evaluate operands */
        OXMLSequence value1 = children[0].evaluate(queryContext);
        final boolean atomized1 = children[0].hasAtomizeFlag();
        if(atomized1)
            value1 = value1.atomize();
        // A null item means the operand is the empty sequence, and the comparison then yields the
        // empty sequence.
        OXMLItem item1 = XQueryUtils.zeroOrOneItemDefault(value1);
        if(item1 == null) // compare with ()
        {
            if(atomized1)
            {
                // An atomized operand that came out empty is returned as the result itself instead
                // of a new empty sequence.
                return queryContext.reuseSequence(value1);
            }
            else
            {
                return queryContext.createSequence();
            }
        }

        OXMLSequence value2 = children[1].evaluate(queryContext);
        final boolean atomized2 = children[1].hasAtomizeFlag();
        if(atomized2)
            value2 = value2.atomize();
        OXMLItem item2 = XQueryUtils.zeroOrOneItemDefault(value2);
        if(item2 == null) // compare with ()
        {
            // The first operand's sequence is handed back before the early return because its item
            // is no longer needed.
            if(atomized1)
                queryContext.releaseSequence(value1);
            if(atomized2)
            {
                return queryContext.reuseSequence(value2);
            }
            else
            {
                return queryContext.createSequence();
            }
        }

        /* untyped atomic behaves as string */
	    if (children[0].hasUntypedFlag() && item1.matchesType(OXMLSequenceType.TUNTYPED))
	     	item1 = XQueryUtils.copyAndConvert(item1, OXMLSequenceType.TSTRING, queryContext);
        
	    // Each side is converted on its own, so an untyped "abc" compared with the string "abc"
	    // becomes a string-to-string comparison.
	    if (children[1].hasUntypedFlag() && item2.matchesType(OXMLSequenceType.TUNTYPED))
        	item2 = XQueryUtils.copyAndConvert(item2, OXMLSequenceType.TSTRING, queryContext);

        // item1 and item2 come from value1 and value2, so those sequences are released only after
        // this call.
        XQueryUtils.compareItems(item1, item2, op, result);

        if(atomized1)
            queryContext.releaseSequence(value1);

        if(atomized2)
            queryContext.releaseSequence(value2);

        final OXMLSequence resultValue = queryContext.createSequenceWithItem(result);
        // Marking the type as boolean lets callers skip checking the single result item.
        resultValue.setKnownType(OXMLSequenceType.TBOOLEAN);
        return resultValue;
    }

    @Override
    public final void acceptVisitor(final Visitor v)
    {
        v.visitBinaryComparisonExpr(this);
    }
}
