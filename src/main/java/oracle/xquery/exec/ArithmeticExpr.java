/*
 * Evaluates a binary arithmetic operator on two child expressions. Each operand is evaluated and,
 * if its child is flagged, atomized; an empty operand makes the result empty, and more than one
 * item in either raises XPTY0004. Untyped atomic operands are cast to double, and
 * XQueryUtils.arithmeticItems applies opCode, writing into a fresh item. Sequences produced by
 * atomizing are handed back to the QueryState.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

/**
 * Arithmetic expression
 */
public final class ArithmeticExpr extends Expr {
    
    int opCode; // values should be compatible with XQueryUtils.arithmeticItems
    

    public final void appendTo(final StringBuffer buf) {
        // Prints the children joined by the symbol for opCode.
        appendJoined(buf, XQueryUtils.operatorSymbol(opCode));
    }
    
    public ArithmeticExpr(int opCode, Expr[] children) {
        super(children);
        this.opCode = opCode;
    }

    public ArithmeticExpr() {}

    final public OXMLSequence evaluate(QueryState state) {

        OXMLSequence seq0 = children[0].evaluate(state);
        boolean shouldRelease0 = false;
        // The atomized sequence is created for this call, so the flag records that it must be
        // released or reused before returning.
        if (shouldRelease0 = children[0].hasAtomizeFlag())
            seq0 = seq0.atomize(); 
        // An empty first operand returns an empty result without evaluating the second child.
        if (!seq0.next()) {
            // The emptied atomized sequence is handed back as the result instead of creating a new
            // one.
            if (shouldRelease0) return state.reuseSequence(seq0);
            return state.createSequence();
        }
        OXMLSequence seq1 = children[1].evaluate(state);
        boolean shouldRelease1 = false;
        if (shouldRelease1 = children[1].hasAtomizeFlag())
            seq1 = seq1.atomize();

        if (!seq1.next()) {
            // seq0 is released first because seq1 is the one reused as the empty result.
            if (shouldRelease0)
                state.releaseSequence(seq0);
            if (shouldRelease1) return state.reuseSequence(seq1);
            return state.createSequence();
        }

        OXMLItem result = state.createItem();
        OXMLItem operand0 = seq0.getItem();
        OXMLItem operand1 = seq1.getItem();

        // The single-item check comes after both first items have been read: for example, (1, 2) +
        // 3 fails here with XPTY0004.
        if (seq0.next()) {
            throw new XQException(state.getMesg().getMessage0("XPTY0004"));
        } 
        if (seq1.next()) {
            throw new XQException(state.getMesg().getMessage0("XPTY0004"));
        }
        // convert untypedAtomic operands to double
        if (children[0].hasUntypedFlag() && 
            FNUtil.isUntypedAtomic(operand0))
            operand0 = XQueryUtils.copyAndConvert(operand0,
                                        OXMLSequenceType.TDOUBLE, state);
        // Example: an untyped "3" becomes the double 3 before arithmeticItems sees it.
        if (children[1].hasUntypedFlag() &&
            FNUtil.isUntypedAtomic(operand1))
            operand1 = XQueryUtils.copyAndConvert(operand1,
                                        OXMLSequenceType.TDOUBLE, state);

        XQueryUtils.arithmeticItems(operand0, operand1, opCode, result);

        // Release comes only after arithmeticItems has read operand0 and operand1, which were
        // taken from these sequences.
        if (shouldRelease0)
            state.releaseSequence(seq0);
        if (shouldRelease1)
            state.releaseSequence(seq1);

        return state.createSequenceWithItem(result);
    }

    public final void acceptVisitor(Visitor v) {
        v.visitArithmeticExpr(this);
    }
}
