/*
 * Evaluates '.': the context item as a one-item sequence when there is one; otherwise, when a
 * focus sequence is set, a new sequence holding every item of the focus; with neither set,
 * XQE-0505 is raised.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;

/**
 * Expression that makes up the context item expression ('.').
 */
public final class ContextItemExpr extends Expr {

    public ContextItemExpr() {}

    public final void appendTo(final StringBuffer buf) {
        buf.append(".");
    }

    /**
     * The evaluate method of the expression class interface.
     */
    final public OXMLSequence evaluate(QueryState state) {

        OXMLItem item = state.getContextItem();
        Focus focus = state.getContextSequence();

        // A context item takes precedence over the focus even when both are set.
        if (item != null)
            return state.createSequenceWithItem(item);

        if (focus != null) {
            OXMLSequence seq = state.createSequence();
            int size = focus.size();
            for (int i = 0; i < size; i++)
                seq.appendItem(focus.getItem(state, i));
            return seq;
        }

        throw new XQException(state.getMesg().getMessage0("XQE-0505"));
    }

    public final void acceptVisitor(Visitor v) {
        v.visitContextItemExpr(this);
    }
}
