package oracle.xquery.exec;

/**
 * Optimizing returns null and no cursor is created; callers must not rely on either.
 */
public final class VariablePlan extends PlanOperator
{
  @Override
  public final PlanOperator optimize(OptimizeContext info)
  {
    return null;
  }

  public VariablePlan()
  {
  }

  public VariablePlan(final VariableRef v)
  {
    super(v);
  }

  @Override
  public final PlanCursor createCursor(final QueryState plan)
  {
    return null;
  }

  @Override
  final void acceptVisitor(final PlanVisitor visitor)
  {
  }
}
