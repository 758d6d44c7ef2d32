/*
 * Evaluates a FLWOR expression as a stream. The clause plan produces one tuple at a time, and for
 * each tuple the return expression is evaluated and its items are passed on one by one. The return
 * expression is the VariableRef the plan gives back through getHandler. optimize and normalize
 * replace the plan with their result and keep this expression.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

public final class FlworExpr extends Expr {

    PlanOperator clauses;
    private VariableRef returnClause;

    public FlworExpr(PlanOperator clauses) {
        this.clauses = clauses;
        returnClause = this.clauses.getHandler();
    }

    public FlworExpr() {
    }

    @Override
    public final ItemCursor createCursor(QueryState queryState) {
        return new ItemCursor() {

            PlanCursor tupleStream;
            OXMLSequence current;
            QueryState state;
            FlworExpr owner;

            {
                owner = FlworExpr.this;
                state = queryState;
                // The tuple cursor is created once per item cursor. reset opens it, so reset must
                // come before nextItem.
                tupleStream = owner.clauses.createCursor(state);
                current = null;
            }

            public final void reset() {
                tupleStream.open();
                current = null;
            }

            public final OXMLItem nextItem() {
                Trace.log(1, this, "FLWRIterator Fetch\n");
                // A tuple whose return sequence is empty falls through to the next tuple. Example:
                // tuples returning (a,b), () and (c) yield a, b, c, and null after advance reports
                // no more tuples.
                for (; ;) {
                    if (current == null) {
                        if (!tupleStream.advance())
                            return null;
                        else
                            current = owner.returnClause.evaluate(state);
                    }

                    if (current.next()) {
                        return current.getItem();
                    }

                    current = null;
                }
            }

            public final void close() {
                Trace.log(1, this, "Entering Close");
                tupleStream.close();
            }
        };
    }

    @Override
    public final OXMLSequence evaluate(QueryState queryState) {
        return evaluateAndBind(queryState);
    }

    @Override
    public final Expr optimize(OptimizeContext context) {
        clauses = clauses.optimize(context);
        return this;
    }

    @Override
    public final Expr normalize() {
        clauses = clauses.normalizeAll();
        return this;
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
        visitor.visitFlworExpr(this);
    }
}
