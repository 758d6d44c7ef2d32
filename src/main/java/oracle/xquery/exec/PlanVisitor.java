/*
 * Walks a query plan depth-first without acting on any node. Most expressions visit their children
 * in order, and variable references pass on to the variable they name. Steps and filters go
 * through their predicate sets, FLWOR expressions enter their clause operators, and calls to
 * user-defined functions also enter the function body. The non-final visitVariableRef2 and
 * visitFunctionCall are the points a subclass can override.
 */
package oracle.xquery.exec;

import java.util.HashSet;

public class PlanVisitor
  implements Visitor
{
  private HashSet visited = new HashSet();  // Functions whose body has been visited.

  /**
   * A null children array is allowed and means there is nothing below.
   */
  protected final void visitChildren(Expr e)
  {
    if (e.children != null) {
      for (int i = 0; i < e.children.length; i++) {
        e.children[i].acceptVisitor(this);
      }
    }
  }
  
  public final void visitVariableRef(VariableRef ref)
  {
    // The variable's definition is walked again at each reference, so an expression bound once and
    // referenced twice is visited twice.
    ref.var.acceptVisitor(this);
  }
  
  public void visitVariableRef2(VariableRef2 variable)
  {
    variable.children[0].acceptVisitor(this);
  }
  
  /**
   * The context item has nothing below it to walk.
   */
  public final void visitContextItemExpr(ContextItemExpr c) {}
  
  public void visitFunctionCall(FunctionCall f)
  {
    // Arguments are walked before the body. The visited set lives as long as this visitor, so a
    // second walk with the same instance skips bodies it has already entered.
    visitChildren(f);
    // user-defined functions without an implementation: visit their body, once, so that
    // recursive functions end
    if (f.definition.getFunction() == null && visited.add(f.definition)) {
      f.definition.getBody().acceptVisitor(this);
    }
  }
  
  public final void visitDocFunctionExpr(DocFunctionExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitPathExpr(PathExpr e)
  {
    visitChildren(e);
    int count = e.steps.size();
    for (int i = 0; i < count; i++) {
      ((Expr)e.steps.get(i)).acceptVisitor(this);
    }
  }
  
  public final void visitAxisStep2(AxisStep2 s)
  {
    // An axis step contributes only its predicates; its children are not walked.
    if (s.predicates != null) {
      visitPredicateSet(s.predicates);
    }
  }
  
  public final void visitPredicatedExpr(PredicatedExpr e)
  {
    // Only the base expression, the first child, is walked, and it comes before the predicates.
    e.children[0].acceptVisitor(this);
    visitPredicateSet(e.predicates);
  }
  
  public final void visitPredicateSet(PredicateSet e)
  {
    if (e.predicates != null)
    {
      int count = e.predicates.size();
      for (int i = 0; i < count; i++) {
        visitPredicate((Predicate)e.predicates.get(i));
      }
    }
  }
  
  public final void visitPredicate(Predicate p)
  {
    p.children[0].acceptVisitor(this);
  }
  
  public final void visitAlternativeExpr(AlternativeExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitRangeExpr(RangeExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitSetExpr(SetExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitArithmeticExpr(ArithmeticExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitUnaryExpr(UnaryExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitBinaryComparisonExpr(BinaryComparisonExpr e)
  {
    visitChildren(e);
  }
  
  public final void visitGeneralComparison(GeneralComparison e)
  {
    visitChildren(e);
  }
  
  public final void visitNodeComparison(NodeComparison e)
  {
    visitChildren(e);
  }
  
  public final void visitElementConstructor(ElementConstructor e)
  {
    // The computed name is walked before the content.
    if (e.nameExpr != null) {
      e.nameExpr.acceptVisitor(this);
    }
    visitChildren(e);
  }
  
  public final void visitNodeConstructor(NodeConstructor e)
  {
    // The value expression is walked before the children.
    if (e.valueExpr != null) {
      e.valueExpr.acceptVisitor(this);
    }
    visitChildren(e);
  }
  
  public final void visitFlworExpr(FlworExpr e)
  {
    // FLWOR clauses are plan operators and are entered through their own acceptVisitor.
    e.clauses.acceptVisitor(this);
  }
  
  public final void visitTypeOperation(TypeOperation e)
  {
    visitChildren(e);
  }

  public final void visitLogicalExpr(LogicalExpr e)
  {
    visitChildren(e);
  }

  public final void visitCase(Case e)
  {
    visitChildren(e);
  }

  public final void visitExistsExpr(ExistsExpr e)
  {
    visitChildren(e);
  }

  public final void visitValidateExpr(ValidateExpr e)
  {
    visitChildren(e);
  }

  public final void visitExternalDataSrc(ExternalDataSrc e)
  {
    visitChildren(e);
  }

  public final void visitEmptyExpr(EmptyExpr e)
  {
    visitChildren(e);
  }

  public final void visitParentExpr(ParentExpr e)
  {
    visitChildren(e);
  }

  public final void visitNameStep(NameStep e)
  {
    visitChildren(e);
  }
  
  private void visitClauses(PlanOperator c)
  {
    // Walks a plan operator's child operators; a null array means there are none.
    if (c.children != null) {
      for (int i = 0; i < c.children.length; i++) {
        c.children[i].acceptVisitor(this);
      }
    }
  }
  
  public final void visitForPlan(ForPlan c)
  {
    // The iterated expression, then the bound variables, then the lets attached to the clause.
    c.operand.acceptVisitor(this);
    VariableRef binding = c.getVariableBinding();
    if (binding != null) {
      visitVariableRef(binding);
    }
    visitVariableRefs(c.getPositionBindings());
    visitVariableRefs(c.getPredicates());
  }

  private void visitVariableRefs(VariableRef[] refs)
  {
    // A null array is skipped.
    if (refs != null) {
      for (int i = 0; i < refs.length; i++) {
        visitVariableRef(refs[i]);
      }
    }
  }
  
  public final void visitFlworClause(BindingExpr e)
  {
    // Child clauses come first, then the clause's own expression when present, then its handler
    // variable reference.
    visitClauses(e);
    Expr expr = e.getExpr();
    if (expr != null) {
      expr.acceptVisitor(this);
    }
    visitVariableRef(e.getHandler());
  }
}
