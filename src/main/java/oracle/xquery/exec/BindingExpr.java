package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSType;

/**
 * A FLWOR binding clause: for every tuple of its input that passes the
 * predicate it binds the variable of its handler.
 */
public final class BindingExpr
  extends PlanOperator
{
  public BindingExpr(PlanOperator child, Expr definition, VariableRef h)
  {
    super(child, h);
    setExpr(definition);
  }

  /**
   * The FLWOR plan: the clauses, the lets bound before the where test, the where
   * expression (may be null) and the variable holding the return expression.
   */
  public BindingExpr(PlanOperator[] clauses, VariableRef[] lets, Expr where, VariableRef h)
  {
    super(clauses, h);
    setPredicates(lets);
    setExpr(where);
  }

  public BindingExpr()
  {}

  final Expr getWhereExpr()
  {
    return getExpr();
  }

  final Expr getReturnExpr()
  {
    return ((VariableRef2) getHandler().var).getExpr();
  }

  /***
   * Returns a cursor over the input tuples that pass the predicate,
   * binding the handler's variable for each of them.
   */
  @Override
  public final PlanCursor createCursor(QueryState state)
  {
    return new PlanCursor(this, state)
    {
      PlanCursor inner;

      {
        // The inner cursor is created when this cursor is built, before open() is called.
        inner = BindingExpr.this.children[0].createCursor(state);
      }

      @Override
      public final void open()
      {
        inner.open();
      }

      @Override
      public final boolean advance()
      {
        // Input tuples that fail the predicate are skipped, and false is returned only when the
        // input runs out.
        do
        {
          // Binding happens after the predicate passes, without forced caching.
          if (!inner.advance())
            return false;
        } while (!owner.testPredicates(state));

        ((VariableRef2) owner.getHandler().var).bindSequence(state, false);
        return true;
      }

      @Override
      public final void close()
      {
        Trace.log(1, this, "Entering Close");
        inner.close();
      }
    };
  }

  final void resetExpr()
  {
    // With no expression set, testPredicates accepts every tuple after binding its variables.
    this.setExpr((Expr) null);
  }

  @Override
  final FSType getStaticType(StaticTypingVisitor visitor)
  {
    return visitor.typeFlwor(this);
  }

  @Override
  final void acceptVisitor(PlanVisitor v)
  {
    v.visitFlworClause(this);
  }
}
