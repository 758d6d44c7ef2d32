package oracle.xquery.exec;

import java.util.List;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * Streams a path that PathExpr.normalize marked simple: every step is a child, descendant,
 * descendant-or-self, attribute or self step with at most an exact position predicate. Each step
 * becomes an axis cursor reading the output of the one before it; the first reads the items of
 * the path's first expression or, without one, the context.
 */
final class PathIterator implements ItemCursor
{
  private final ItemCursor last;

  PathIterator(List steps, Expr first, QueryState state)
  {
    ItemCursor c;
    if (first != null)
      c = first.createCursor(state);
    else
    {
      // The context is copied now, as the other cursors evaluate their input when created.
      Focus source = new Focus();
      // The context sequence wins over the context item; with neither, the first step reads
      // nothing.
      if (state.getContextSequence() != null)
        source.addAll(state.getContextSequence());
      else if (state.getContextItem() != null)
        source.addItem(state.getContextItem());
      c = new FocusCursor(source, state);
    }

    // Cursors chain in step order, each reading the one built before it, so last pulls items
    // through every step.
    for (int i = 0, n = steps.size(); i < n; i++)
    {
      AxisStep2 step = (AxisStep2) steps.get(i);
      switch (step.getAxisKind())
      {
        case 2:
          c = new AttributeIterator(step, c, state);
          break;
        case 3:
          c = new ChildStepIterator(step, c, state);
          break;
        case 4:
          c = new DescendantStepIterator(step, c, state, false);
          break;
        case 5:
          c = new DescendantStepIterator(step, c, state, true);
          break;
        default:
          c = new NodeFilterIterator(step, c, state);
          break;
      }
    }
    // Only the last cursor is held; the earlier ones are reached through it.
    last = c;
  }

  public final void reset()
  {
    last.reset();
  }

  public final OXMLItem nextItem()
  {
    return last.nextItem();
  }

  public final void close()
  {
    last.close();
  }

  /** The items of a focus, as the input of the first step. */
  private static final class FocusCursor implements ItemCursor
  {
    private final Focus focus;
    private final QueryState state;
    private int index;

    FocusCursor(Focus focus, QueryState state)
    {
      this.focus = focus;
      this.state = state;
    }

    public final void reset()
    {
      // index also starts at 0 before any reset; the focus is not copied again.
      index = 0;
    }

    public final OXMLItem nextItem()
    {
      if (index >= focus.size())
        return null;
      // Node entries come back as new items on each read.
      return focus.getItem(state, index++);
    }

    public final void close()
    {
    }
  }
}
