/*
 * Evaluates unary plus or minus on one child. The operand is atomized when the child is flagged;
 * an empty operand gives an empty result, and more than one item raises XPTY0004. An untyped
 * atomic operand is cast to double first. For minus, the operand is copied into a new item and
 * that copy is negated; for plus, the operand is returned as is.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

/**
 * Unary expression
 */
public final class UnaryExpr extends Expr {
    
    private boolean negate;
    
    public UnaryExpr(final boolean minus, final Expr expr) {
        super(expr);
        this.negate = minus;
    }

    final public OXMLSequence evaluate(QueryState state) {
        OXMLSequence seq = children[0].evaluate(state);
        boolean shouldRelease = false;
        if (shouldRelease = children[0].hasAtomizeFlag())
            seq = seq.atomize();

        // The emptied atomized sequence is handed back as the result instead of creating a new
        // one.
        if (!seq.next()) {
            if (shouldRelease) return state.reuseSequence(seq);
            return state.createSequence();
        }
        OXMLItem operand = seq.getItem();

        if (seq.next()) {
            throw new XQException(state.getMesg().getMessage0("XPTY0004"));
        }
        // convert untypedAtomic operands to double
        if (children[0].hasUntypedFlag() &&
            FNUtil.isUntypedAtomic(operand))
            operand = XQueryUtils.copyAndConvert(operand,
                            OXMLSequenceType.TDOUBLE, state);

        if (negate) {
            OXMLItem negated = state.createItem();
            // Negating a copy leaves the item inside seq unchanged.
            negated.copyItem(operand);
            try {
                negated.negate();
            } catch (oracle.xml.xqxp.XQException e) {
                // The datamodel exception's error code is used as the message key for this
                // package's XQException.
                throw new XQException(state.getMesg().getMessage0(e.getErrorCode()));
            }
            operand = negated;
        }

        if (shouldRelease) {
            state.releaseSequence(seq);
        }
        
        OXMLSequence result = state.createSequence();
        result.appendItem(operand);
        return result;
    }

    public final void acceptVisitor(final Visitor v)  {
        v.visitUnaryExpr(this);
    }
}
