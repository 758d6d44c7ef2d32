/*
 * Declares one callback per expression kind, so a walker can act on the concrete expression class.
 * Each expression's acceptVisitor picks the matching method, as ElementConstructor does with
 * visitElementConstructor, while Literal and Variable call none.
 */
package oracle.xquery.exec;

/**
 * The interface that all Visitor objects should follow
 * 
 */
public interface Visitor {
    public void visitVariableRef(VariableRef v);
    public void visitVariableRef2(VariableRef2 v);
    public void visitContextItemExpr(ContextItemExpr ci);
    public void visitFunctionCall(FunctionCall f);
    public void visitDocFunctionExpr(DocFunctionExpr df);
    public void visitPathExpr(PathExpr p);
    public void visitAxisStep2(AxisStep2 as);
    public void visitPredicatedExpr(PredicatedExpr p);
    public void visitPredicateSet(PredicateSet p);
    public void visitPredicate(Predicate p);
    public void visitAlternativeExpr(AlternativeExpr a);
    public void visitRangeExpr(RangeExpr r);
    public void visitSetExpr(SetExpr s);
    public void visitArithmeticExpr(ArithmeticExpr ae);
    public void visitUnaryExpr(UnaryExpr ue);
    public void visitBinaryComparisonExpr(BinaryComparisonExpr bc);
    public void visitGeneralComparison(GeneralComparison gc);
    public void visitNodeComparison(NodeComparison nc);
    /**
     * ElementConstructor.acceptVisitor passes only itself and descends no further, so any walk
     * into its name expression or children has to happen inside this method.
     */
    public void visitElementConstructor(ElementConstructor ec);
    public void visitNodeConstructor(NodeConstructor nc);
    public void visitFlworExpr(FlworExpr fl);
    public void visitTypeOperation(TypeOperation to);
    public void visitLogicalExpr(LogicalExpr le);
    public void visitCase(Case c);
    public void visitExistsExpr(ExistsExpr ee);
    public void visitValidateExpr(ValidateExpr ve);
    public void visitExternalDataSrc(ExternalDataSrc ed);
    public void visitEmptyExpr(EmptyExpr ee);
    public void visitParentExpr(ParentExpr pe);
    public void visitNameStep(NameStep ns);
}
