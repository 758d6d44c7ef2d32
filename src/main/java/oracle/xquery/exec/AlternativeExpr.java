/*
 * Streams the items of each child expression in turn, as one sequence made by joining the
 * children's sequences in order. The cursor keeps at most one child cursor open, and creates the
 * next child's cursor only after the current one is used up and closed. reset must be called
 * before nextItem. appendTo prints the children as a list in parentheses, and the visitor gets the
 * whole expression.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

public final class AlternativeExpr extends Expr {

    public AlternativeExpr(Expr[] args) {
        super(args);
    }

    @Override
    public final ItemCursor createCursor(QueryState queryState) {
        return new ItemCursor() {
            // current is the open cursor of children[index]. Until reset runs it is null, so
            // nextItem returns null.
            ItemCursor current = null;
            int index = 0;
            QueryState state;
            AlternativeExpr owner = AlternativeExpr.this;

            {
                current = (null);
                state = queryState;
            }

            // Restarts from the first child, closing the child cursor still open. With no
            // children, index becomes -1 so that nextItem returns null at once.
            public final void reset() {
                if (current != null)
                    current.close();
                current = null;
                if (owner.children != null) {
                    index = 0;
                    current = owner.children[index].createCursor(state);
                }
                if (current == null) {
                    index = -1;
                    return;
                } else {
                    current.reset();
                    return;
                }
            }

            public final OXMLItem nextItem() {
                // Each pass either returns the next item of the current child or moves on to the
                // next child, so children with empty sequences are skipped. Example: children
                // (1,2), () and (3) yield 1, 2, 3. After 2 the first cursor gives null and is
                // closed. Child 1 gives null at once. Child 2 gives 3. Then index reaches 3, which
                // is the length, and null is returned.
                for (; !isExhausted(); ) {
                    if (current == null)
                        return null;
                    OXMLItem item;
                    if ((item = current.nextItem()) != null) {
                        return item;
                    }
                    // A used-up child cursor is closed before moving on. The new child's cursor is
                    // reset before use, as reset does for the first child.
                    current.close();
                    current = null;
                    index++;
                    if (index >= owner.children.length)
                        return null;
                    current = owner.children[index].createCursor(state);
                    current.reset();
                }

                return null;
            }

            public final void close() {
                Trace.log(1, this, "Entering Close");
                // Once the last child is used up, current is already null and index is past the
                // end, so there is nothing left to close.
                if (index >= 0 && index < owner.children.length && current != null)
                    current.close();
                current = null;
            }

            private boolean isExhausted() {
                return index < 0 || index >= owner.children.length;
            }

        };
    }

    @Override
    public final OXMLSequence evaluate(QueryState queryState) {
        return evaluateAndBind(queryState);
    }

    @Override
    public final void appendTo(StringBuffer buffer) {
        // Renders the sequence: two children a and b print as "(a , b)", none as "()".
        buffer.append("(");
        if (children != null)
            appendJoined(buffer, ",");
        buffer.append(")");
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
        visitor.visitAlternativeExpr(this);
    }
}
