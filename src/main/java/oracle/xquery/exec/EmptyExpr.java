package oracle.xquery.exec;

import java.sql.Connection;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * Every member returns null or false, or does nothing. Constructor arguments are ignored except
 * the child array.
 */
public final class EmptyExpr extends Expr {

    public EmptyExpr(String first, String second) {
    }

    public EmptyExpr(Connection connection, String text) {
    }

    public EmptyExpr() {
    }

    public EmptyExpr(Expr[] exprs) {
        super(exprs);
    }

    public static Connection getConnection() {
        return null;
    }

    /**
     * Returns null rather than this, so a caller that replaces an expression with its optimized
     * form ends up with null.
     */
    @Override
    public final Expr optimize(OptimizeContext context) {
        return null;
    }

    /**
     * Always returns false.
     */
    public static boolean isEmpty() {
        return false;
    }

    public static Expr emptyExpr() {
        return null;
    }

    @Override
    public final ItemCursor createCursor(QueryState state) {
        return null;
    }

    @Override
    public final OXMLSequence evaluate(QueryState state) {
        return null;
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
        visitor.visitEmptyExpr(this);
    }
}
