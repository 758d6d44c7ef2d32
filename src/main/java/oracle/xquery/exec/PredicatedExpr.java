/*
 * Evaluates a filter expression by collecting the base's items into a Focus, letting the
 * PredicateSet filter that Focus in place, and copying what remains into a new sequence.
 * Normalizing and optimizing work on the predicates before the base expression.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * A filter expression E[p1][p2]...: the items of E, children[0], that pass the predicates, with
 * positions counted in the order of E.
 */
public final class PredicatedExpr extends Expr
{
  PredicateSet predicates;

  public PredicatedExpr(Expr base, PredicateSet predicates)
  {
    super(base);
    this.predicates = predicates;
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    Focus f = XQueryUtils.collectItems(children[0].evaluate(state));
    // An empty base skips the predicates entirely, so none of them is ever evaluated.
    if (f.size() > 0)
      predicates.applyPredicates(f, state);

    OXMLSequence seq = state.createSequence();
    for (int i = 0, n = f.size(); i < n; i++)
      seq.appendItem(f.getItem(state, i));
    return seq;
  }

  @Override
  public final Expr normalize()
  {
    predicates.normalize();
    return super.normalize();
  }

  @Override
  public final Expr optimize(OptimizeContext context)
  {
    predicates.optimize(context);
    return super.optimize(context);
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    children[0].appendTo(s);
    // Each predicate's text follows the base directly, with no separator added here.
    for (int i = 0, n = predicates.predicates.size(); i < n; i++)
      ((Expr) predicates.predicates.get(i)).appendTo(s);
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitPredicatedExpr(this);
  }
}
