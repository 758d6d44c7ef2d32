/*
 * Abstract base for FLWOR plan operators, holding child operators, a test expression, variables to
 * bind before the test, and a handler variable. Every constructor goes through initChildren, which
 * sets the handler and the children array. testPredicates first binds the predicate variables and
 * then takes the effective boolean value of the expression. optimize and normalizeAll walk the
 * children, predicates, expression and handler in that order. Each part is replaced in place by
 * whatever its own call returns. Subclasses supply createCursor and acceptVisitor.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSType;

/**
 * A FLWOR plan operator with optional child operators, a predicate
 * expression, variables bound before the predicate is tested, and a
 * handler variable.
 */

public abstract  class PlanOperator
{
  /**
   * A null array means no children; optimizeChildren and normalizeChildren then do nothing.
   */
  PlanOperator[] children;
  // children[0] = first child and, if used, children[1] = second child;
  Expr expr;
  VariableRef[] predicates;
  VariableRef handler;

  private void initChildren( PlanOperator[] children, VariableRef handler )
  {
    this.handler = handler;

    setChildren( children );
  }
  /**
   * The array is stored as given, not copied; BindingExpr calls this to append its order by clause
   * as a last child.
   */
  protected final void setChildren( PlanOperator[] children )
  {
    this.children = children;
  }
  PlanOperator()
  {
    this.initChildren( null, null );
  }
  PlanOperator( VariableRef handler )
  {
    this.initChildren( null, handler );
  }
  PlanOperator( PlanOperator[] children, VariableRef handler )
  {
    this.initChildren( children, handler );
  }
  /**
   * A single child is wrapped in a one-element array, so children.length is 1.
   */
  PlanOperator( PlanOperator first, VariableRef handler )
  {
    PlanOperator children[] = new PlanOperator[1];
    children[0] = first;
    this.initChildren( children, handler );
  }
  PlanOperator( PlanOperator first, PlanOperator second, VariableRef handler )
  {
    PlanOperator children[] = new PlanOperator[2];
    children[0] = first;
    children[1] = second;
    this.initChildren( children, handler );
  }

  /***
   * The expression evaluated by testPredicates.
   */

  public final void setExpr( Expr expr )
  {
    this.expr = expr;
  }
  public final Expr  getExpr()
  {
    return this.expr;
  }

  /***
   * Variables bound before the predicate is tested.
   */

  public final void setPredicates( VariableRef[] predicates )
  {
    this.predicates = predicates;
  }
  public final VariableRef[]  getPredicates()
  {
    return this.predicates;
  }

  /***
   * The variable reference handled by this operator.
   */

  public final VariableRef getHandler( )
  {
    return this.handler;
  }

  /***
   * Test to see if the predicate matches the current state.
   *
   */

  public final boolean testPredicates( QueryState state )
  {
    // Binding comes before the null check, so the predicate variables are bound, and materialized,
    // on every call, even when there is no expression to test.
    bindVariables( state );

    if( this.expr == null )
    {
      // With no expression every tuple passes, for example a FLWOR without a where clause.
      return true;
    }

    return XQueryUtils.getEffectiveBoolean( this.expr.evaluate( state ) );
  }

  /***
   * Bind the sequences from the predicates.
   */

  public final void bindVariables( QueryState state )
  {
    if(this.predicates==null) return;

    for (int i = 0; i < this.predicates.length; i++)
    {
      ((VariableRef2) this.predicates[i].var).bindSequence(state, true);
    }
  }

  // Optimizes children, predicates, expression and handler in place.

  public PlanOperator optimize( OptimizeContext context )
  {
    // Children are optimized before this operator's own predicates, expression and handler.
    this.optimizeChildren( context );
    this.optimizePredicates( context );
    this.optimizeExpr( context );
    this.optimizeHandler( context );

    return this;
  }

  public final void optimizeChildren( OptimizeContext context )
  {
    if( this.children == null ) return;

    for (int i = 0; i < this.children.length; i++)
    {
      // The returned operator is stored back, so an optimization may replace a child with a
      // different operator.
      this.children[i] = this.children[i].optimize( context );
    }
  }

  public final void optimizeExpr( OptimizeContext context )
  {
    if( this.expr != null )
    {
      this.expr = this.expr.optimize( context );
    }
  }

  public final void optimizeHandler( OptimizeContext context )
  {
    // The result is cast back, so optimizing a VariableRef must yield a VariableRef or a
    // ClassCastException follows.
    if(this.handler != null )
      this.handler  = (VariableRef) this.handler.optimize( context );
  }

  public final void optimizePredicates( OptimizeContext context )
  {
    if( this.predicates == null )
    {
      return;
    }

    for (int i = 0; i < this.predicates.length; i++)
    {
      this.predicates[i] = (VariableRef)this.predicates[i].optimize( context );
    }
  }

  public PlanOperator normalizeAll()
  {
    this.normalizeChildren();
    this.normalizePredicates();
    this.normalizeExpr();
    this.normalizeHandler();

    return this;
  }

  public final void normalizeChildren()
  {
    if( this.children == null ) return;

    for (int i = 0; i < this.children.length; i++)
    {
      // As in optimizeChildren, each child is replaced by what its normalizeAll returns.
      this.children[i] = this.children[i].normalizeAll();
    }
  }

  public final void normalizeExpr()
  {
    if( this.expr != null )
    {
      this.expr = this.expr.normalize();
    }
  }

  public final void normalizeHandler()
  {
    if (this.handler != null)
      this.handler = (VariableRef) this.handler.normalize();
  }

  public final void normalizePredicates()
  {
    if( this.predicates == null )
    {
      return;
    }

    for (int i = 0; i < this.predicates.length; i++)
    {
      this.predicates[i] = (VariableRef) this.predicates[i].normalize();
    }
  }

  public abstract PlanCursor createCursor( QueryState state );

  /**
   * By default no static type is given; BindingExpr overrides this to type the FLWOR.
   */
  FSType getStaticType(StaticTypingVisitor visitor)
  {
    return null;
  }

  abstract void acceptVisitor( PlanVisitor v );

}
