package oracle.xquery.exec;

/**
 * Two FLWOR clauses one after the other: for each tuple of the left plan the right plan is
 * opened again and each of its tuples, with the left bindings, is a tuple of this plan.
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
  public final PlanCursor createCursor(final QueryState state)
  {
    return new PlanCursor(this, state)
    {
      PlanCursor left = children[0].createCursor(state);
      PlanCursor right = children[1].createCursor(state);
      boolean rightOpen;

      @Override
      public final void open()
      {
        left.open();
        rightOpen = false;
      }

      @Override
      public final boolean advance()
      {
        while (!rightOpen || !right.advance())
        {
          if (rightOpen)
            right.close();
          if (!left.advance())
            return rightOpen = false;
          right.open();
          rightOpen = true;
        }
        return true;
      }

      @Override
      public final void close()
      {
        if (rightOpen)
          right.close();
        left.close();
      }
    };
  }

  @Override
  final void acceptVisitor(final PlanVisitor visitor)
  {
    children[0].acceptVisitor(visitor);
    children[1].acceptVisitor(visitor);
  }
}
