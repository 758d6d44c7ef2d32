package oracle.xquery.exec;

/**
 * Cursor over the tuples of a plan operator. open starts (or restarts) the tuple stream, each
 * advance binds the variables of the next tuple and returns false when there is none left.
 */
public abstract class PlanCursor
{
  protected final PlanOperator owner;
  protected final QueryState state;

  public PlanCursor(PlanOperator owner, QueryState state)
  {
    this.owner = owner;
    this.state = state;
  }

  /**
   * Called before the first advance, and again to restart the tuples, as for each outer tuple.
   */
  public abstract void open();

  public abstract boolean advance();

  public abstract void close();
}
