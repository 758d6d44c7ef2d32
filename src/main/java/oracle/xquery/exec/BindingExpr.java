package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSType;

/**
 * A FLWOR binding clause: for every tuple of its input that passes the
 * predicate it binds the variable of its handler.
 */
public final class BindingExpr
  extends PlanOperator
{
  public BindingExpr(PlanOperator child, Expr definition, VariableRef handler)
  {
    super(child, handler);
    setExpr(definition);
  }

  private VariablePlan orderBy;

  /**
   * The FLWOR plan: the clauses, the order by clause (may be null; it becomes the
   * last child), the where expression (may be null) and the variable holding the
   * return expression.
   */
  public BindingExpr(PlanOperator[] clauses, VariablePlan orderBy, Expr where, VariableRef handler)
  {
    super(clauses, handler);
    setExpr(where);
    if (orderBy != null)
    {
      PlanOperator[] all = new PlanOperator[clauses.length + 1];
      System.arraycopy(clauses, 0, all, 0, clauses.length);
      all[clauses.length] = orderBy;
      setChildren(all);
      orderBy.flwr = this;
      this.orderBy = orderBy;
    }
  }

  /**
   * The tuples of the clauses, each clause opened again for every tuple of the
   * ones before it.
   */
  final PlanCursor createClauseCursor(QueryState state)
  {
    PlanOperator tuples = children[0];
    for (int i = 1; i < children.length && children[i] != orderBy; i++)
      tuples = new SequencePlan(tuples, children[i]);
    return tuples.createCursor(state);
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
        // The inner cursor is created when this cursor is built, before open() is called. The
        // order by clause gives the tuples that passed the predicate already, in their order.
        inner = orderBy != null ? orderBy.createCursor(state) : createClauseCursor(state);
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
        } while (orderBy == null && !owner.testPredicates(state));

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
