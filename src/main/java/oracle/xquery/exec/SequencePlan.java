package oracle.xquery.exec;

/**
 * No cursor is produced and visitors see nothing; callers must handle the null cursor.
 */
public final class SequencePlan extends PlanOperator
{
  public SequencePlan(final PlanOperator left, final PlanOperator right)
  {
    super(left, right, null);
  }

  public SequencePlan()
  {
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
