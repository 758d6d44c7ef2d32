package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 The Xquery path expression class.

This class is but one of many classes that implement XQuery expressions.
*/
public final class PathExpr
  extends Expr
{
  List steps;			// The steps of the path.

  private boolean simplePath;	// Can the path be run by a PathIterator?

  private String abbreviation;        // Saved abbreviated path expression.

  /**
   * Writes each step's query text back to back, with no separator between steps.
   */
  private void appendSteps( StringBuffer sb )
  {
    int count = steps.size();
    for (int i=0; i<count; i++)
    {
      Expr next = (Expr)steps.get(i);
      next.appendTo(sb);
    }
  }

  /** Appends the xquery representation of this expression to sb. */
  @Override
  public final void appendTo( StringBuffer sb )
  {
    // The first child, if any, is written first; a path without one starts from the context.
    if (children != null)
      children[0].appendTo(sb);

    // An abbreviation is stored without its leading slash unless it starts with "//". For example,
    // "a/b" is written as "/a/b", while "//a" is written as it stands.
    if (abbreviation != null)
    {
      // If we have an abbreviated path expression, just output it.

      if (abbreviation.startsWith("//") == false)
      {
        sb.append("/");
      }

      sb.append(abbreviation);
      return;
    }

    appendSteps(sb);
  }

  public PathExpr()
  {
    super();
    steps = new ArrayList();
    simplePath = false;
  }

  public PathExpr(Expr e)
  {
    super(e);
    steps = new ArrayList();
    simplePath = false;
  }

  /**
  A path whose only child is a delegable function call or an empty
  expression, and whose steps carry no predicates, is folded into that
  child unless bit 8 of the optimization mode is set. Otherwise each
  step is optimized in turn.
  */
  @Override
  public final Expr optimize( OptimizeContext context )
  {
    // This local shadows the field. It first holds the optimization mode, then the step count.
    int steps;

    // If the context is null, the folding test is skipped and the steps are optimized.
    if(
     context != null
     &&
     ((steps = context.getMode()) & 8) != 8
     &&
     isFunctionPath()
     )
    {
      // The steps are not optimized on this branch. Their text is taken as it stands.
      return optimizeAsFunction( context );
    }
    else
    {
      steps = this.steps.size();

      for (int i=0; i<steps; i++)
      {
	Expr step = (Expr)this.steps.get(i);
	step.optimize(context);
      }
      return super.optimize( context );
    }
  }

  @Override
  public final Expr normalize()
  {
    if (steps != null)
    {
      // The path starts out simple, and any step that breaks the rules below clears the flag.
      simplePath = true;

      int size = steps.size();
      Expr finalStepAxis  = null;
      int nonSimpleStep = -1;

      // The path stays simple only if every step is an axis step with at most
      // one exact position predicate, and at most one step has axis kind 4 or 5.

      for (int i=0; i<size; i++)
      {
        Expr step = (Expr) steps.get(i);

        if (step instanceof AxisStep2)
        {
          // Remembers the latest axis step. After the loop this is the final step whenever the
          // path is still simple.
          finalStepAxis = step;

          if (simplePath)
          {
            if (hasSimplePredicate((AxisStep2) step))
            {
              int axis = ((AxisStep2) step).getAxisKind();
                 
              // A second step of kind 4 or 5 makes the path non-simple. The first one's index is
              // kept for the check after the loop.
              if (axis == 4 || axis == 5)
              {
                if (nonSimpleStep >= 0)
                  simplePath = false;
                else
                  nonSimpleStep = i;
              }
            }
            else
              simplePath = false;
          }
        }
        else
          simplePath = false;

        // Every step is normalized, even after the path has been found non-simple.
        step.normalize();
      }

      // A step of axis kind 4 or 5 must be the last step, or the one
      // before a final step of axis kind 2.

      if (simplePath && (nonSimpleStep >= 0))
      {
        // For example, with 3 steps, index 2 always passes. Index 1 passes only if step 2 has kind
        // 2, and index 0 fails.
        if (nonSimpleStep != size-1)
        {
          if (nonSimpleStep != size-2 ||
            ((AxisStep2) finalStepAxis).getAxisKind() != 2)
          {
            simplePath = false;
          }
        }
      }

      // As in addStep, only the context, a document call or an empty expression give the first
      // step its input in document order and without nested nodes, as the PathIterator needs.
      if (children != null && !(children[0] instanceof DocFunctionExpr ||
                                children[0] instanceof ContextItemExpr ||
                                children[0] instanceof EmptyExpr))
        simplePath = false;
    }
    return super.normalize();
  }

  private static boolean hasSimplePredicate(AxisStep2 step)
  {
    int axisKind = step.getAxisKind();

    // The axis kind must be 2 or a streamable axis, whatever predicates the step has.
    if (axisKind != 2 && !XQueryUtils.isStreamableAxis(axisKind))
      return false;

    // A step with no predicate list counts as simple.
    if (step.predicates != null && step.predicates.predicates != null)
    {
      // There must be only one predicate.

      if (step.predicates.predicates.size() != 1)
        return false;

      // The predicate must be an exact position test.

      Predicate pred = (Predicate) step.predicates.predicates.get(0);

      // A position test value of 0 means the test is not exact.
      if (pred.getPositionTestExact() == 0)
        return false;
    }
    return true;
  }

  private boolean isFunctionPath()
  {
    // Only a single first child qualifies. With zero steps, a delegable child alone is enough.
    if( children != null && children.length == 1 &&
      ( children[0] instanceof FunctionCall
      || children[0] instanceof EmptyExpr ))
    {
      int length = steps.size();
      FunctionCall f = null;
      // Let's make sure we can delegate the function call.

      if( children[0] instanceof FunctionCall )
      {
        f = (FunctionCall)children[0];

        if( !f.isSqlDelegable() )
        {
          return false;
        }
      }

      // let's make sure we can delegate the empty expression.

      if( children[0] instanceof EmptyExpr )
      {
        if( !EmptyExpr.isEmpty() )
        {
          return false;
        }
      }

      // Now check to make sure there are no predicates in the way:

      for( int i=0; i<length; i++ )
      {
        Expr e = (Expr)steps.get(i);

        if(
          e instanceof AxisStep2
          ||
          e instanceof ContextItemExpr
          )
        {
          // A context item step needs no check.
          if( e instanceof ContextItemExpr )
          {
            continue;
          }

          // The step must be neither normalized nor carry predicates.

          if( ((AxisStep2)e).isNormalized() )
          {
            return false;
          }
          else if( ((AxisStep2)e).predicates != null )
          {
            return false;
          }
          // can't handle final axis if it's text().

          if( i == length - 1 &&
            ((AxisStep2)e).isText()
            )
          {
            // Any step that is not an axis step or a context item makes the path non-delegable.
            return false;
          }
        }
        else
        {
          return false;
        }
      }

      return true;
    }
    return false;
  }

  private Expr optimizeAsFunction( OptimizeContext context )
  {
    StringBuffer sb = new StringBuffer();

    // The rendered step text is handed to the function call, which builds the replacement
    // expression from it.
    appendSteps( sb );

    if( children[0] instanceof FunctionCall )
    {
      FunctionCall f = (FunctionCall)children[0];
      f.optimizeArgs( context );

      return f.buildSqlExpr( sb );
    }
    else if( children[0] instanceof EmptyExpr )
    {
      EmptyExpr e = (EmptyExpr)children[0];

      // The path is replaced only if the child still optimizes to
      // an empty expression.
      Expr result = e.optimize( context);
      // If the child no longer optimizes to an empty expression, the path is returned unchanged.
      if( !(result instanceof EmptyExpr) )
      {
        return this;
      }

      return EmptyExpr.emptyExpr();
    }
    else
    {
      return this;
    }
  }

  @Override
  public final OXMLSequence evaluate( QueryState state )
  {
    return evaluateAndBind( state );
  }

  /**
   * Simple paths are run by a PathIterator; all others by a generic
   * cursor that evaluates the steps one after another.
   * @param state the dynamic context
   */
  @Override
  public final ItemCursor createCursor( final QueryState state )
  {

    // The simple flag is set only by normalize(). Before that, the generic cursor is used.
    if (simplePath)
    {
      PathIterator c;

      if (children != null)
        c = new PathIterator(steps, children[0], state);
      else
        c = new PathIterator(steps, null, state);

      return c;
    }

    /** Unoptimised cursor for general path expressions. <br>*/
    return new ItemCursor()
    {
      // The result of the last step.

      Focus focus;

      // position - current index position into the list.
      // Count - total number of items once we start fetching next().

      int position;
      // Count stays 0 until populate() runs, so nextItem() returns null before the first reset.
      int count;

      // The original set of path items
      private List list = steps;

      QueryState queryState = state;

      boolean started = false;

      Expr source = (children!=null) ? children[0] : null;

      // The first reset evaluates the steps; every reset rewinds the cursor.

      public final void reset()
      {
	// The steps are evaluated only once. Later resets replay the same focus.
	if (!started)
	{
	  populate();
	  started = true;
	}
	position = 0;
      }

      public final OXMLItem nextItem()
      {
	if (atEnd())
	  return null;

	OXMLItem item;
	// Primitive type 90 denotes a node.
	int type = focus.getItem(queryState, position).getPrimitiveType(); 
	// A node is wrapped in a freshly created item on each call. A non-node item is returned as
	// stored in the focus.
	if (type == 90)
	{
          item = queryState.createItem();
          item.setNode(focus.getNode(position));
        }
        else
	  item = focus.getItem(queryState, position);

	position++;
	return item;
      }

      private boolean atEnd()
      {
        // Close sets position to -1, so the cursor reads as ended until the next reset.
        return (position < 0 || position >= count);
      }

      public final void close()
      {
	Trace.log(1, this, "Entering Close");
	position = -1;
      }

      /**
       * Appends the items of s to focus; the items must be either all
       * nodes or all non-nodes, including those already in focus (XPTY0018).
       *
       * @param focus receives the items
       * @param s the result of the last step
       */
      private void appendMixed(Focus focus, OXMLSequence s)
      {
	int type;
	// The kind is fixed by the first item already in focus, or else by the first item of s. If
	// both are empty, focus is left unchanged.
	if (focus.size() > 0)
	  type = focus.getItem(queryState, 0).getPrimitiveType();
	else if (s.next())
	{
	  OXMLItem item = s.getItem();
	  focus.addItem(item);
	  type = item.getPrimitiveType();
	}
	else
	  return;

        boolean expectNodes = (type == 90);
        while(s.next())
        {
          OXMLItem item = s.getItem();

          if (item.getPrimitiveType() == 90)
          {
            if (!expectNodes)
              throw new XQException(XQMesg.getInstance().getMessage0("XPTY0018"));
          }
          else if (expectNodes)
            throw new XQException(XQMesg.getInstance().getMessage0("XPTY0018"));

          // When a kind mismatch throws, the items read before it are already in focus.
          focus.addItem(item);
        }
        return;
      }

      // Appends the items of a non-final step to focus;
      // every item must be a node (XPTY0019).

      private void appendItems(Focus focus, OXMLSequence s)
      {
        while(s.next())
        {
          OXMLItem item = s.getItem();
          if (item.getPrimitiveType() != 90)
            throw new XQException(XQMesg.getInstance().getMessage0("XPTY0019"));
          focus.addItem(item);
        }
      }

      // XPTY0019 if any item of the focus is not a node.

      private void checkAllNodes(Focus focus)
      {
	for (int i=0; i<focus.size(); i++)
	{
          int type = focus.getItem(queryState, i).getPrimitiveType();
	  if (type != 90)
	    throw new XQException(XQMesg.getInstance().getMessage0("XPTY0019"));
	}
      }

      // Evaluate the step list and collect the result in focus.
      // The source of each step is the result of the preceding step.

      private void populate()
      {
        int stepCount = list.size();

	Focus source;
        Focus result;


	if (this.source != null)
	{
	  OXQuerySequence s = (OXQuerySequence) this.source.evaluate(queryState);

          source = s.toItemList();
	}
	else
	{
          // Without a first child, the source is the context sequence, then the context item as a
          // one-item focus, then an empty focus.
          source = queryState.getContextSequence();
          if (source == null)
          {
            OXMLItem item = queryState.getContextItem();
            if (item != null)
            {
              source = new Focus();
	      source.addItem(item);
            }
          }
	}

	if (source == null)
	  source = new Focus();
	// Each item is the context node of the first step, so all must be nodes.
	checkAllNodes(source);

	// Iterate over the sequence of steps;
	// the current result becomes the source of the next step.

	for(int stepIndex = 0; stepIndex < stepCount; ++stepIndex )
	{
	  Expr step = (Expr)list.get(stepIndex);

	  // Push a new dynamic context whose source is the current focus.

	  IteratorContext context;

          context = queryState.acquireContext();
	  context.setSource(source);
	  // Every pushed context is popped and released at the end of the same iteration, also when
	  // the step fails.
	  queryState.pushContext(context);
	  try {

	  if( step instanceof AxisStep2 )
	  {
	    AxisStep2 p = (AxisStep2)step;
	    p.execute(queryState);
	  }
	  else if( step instanceof ParentExpr )
	  {
	    ParentExpr.applyParent(queryState);
	  }
	  else if( step instanceof ContextItemExpr )
	  {
            // The context item is the same as the source, whose nodes are taken once each and
            // in document order.

            if (stepIndex == 0)
              checkAllNodes(source);
            queryState.setContextSequence(AxisStep.inDocumentOrder(source));
	  }
	  else
	  {
	    // An expression step is evaluated once per source item,
	    // each time with that item as context.

            result = new Focus();
            Focus itemFocus = new Focus();
            // This is the source set on the context just pushed, which is the focus of the
            // previous step.
            Focus nodeFocus = context.getSource();

	    for (int i=0; i<nodeFocus.size(); i++)
	    {
	      OXMLSequence s;

              // Positions are 1-based. The size is that of the whole source, not of the
              // single-item focus.
              context.setItem(nodeFocus.getItem(queryState, i));
              context.setSize(nodeFocus.size());
              context.setPosition(i+1);

              // One single-node focus is reused for every item and is cleared before each
              // evaluation.
              itemFocus.clear();
              itemFocus.addNode(nodeFocus.getNode(i));
              context.setSource(itemFocus);
              s = step.evaluate(queryState);

              // Steps before the last must yield only nodes. The last step may yield either all
              // nodes or all non-nodes.
              if (stepIndex < (stepCount - 1))
                appendItems(result, s);
              else
	        appendMixed(result, s);
	    }

	    // Node results are deduplicated and sorted in document order.

	    if (result.size() > 0)
	    {
	      // All items share one kind, so checking the first item is enough.
	      if( (result.getItem(queryState, 0)).getPrimitiveType()
		  == 90 )
	      {
		result.removeDuplicates();
		result.sortInDocumentOrder(1);
	      }
	    }

	    // Publish the result as the context sequence.

            queryState.setContextSequence( result );
	  }

	  // Axis and parent steps leave their output only in the context sequence, so it is read back
	  // here for every step kind.
	  result = queryState.getContextSequence();
	  } finally {

	  // Cleanup.

	  IteratorContext popped = queryState.popContext();
          queryState.releaseContext(popped);
	  }

	  // Set the source for the next step

	  source = result;
	}


	// The focus is the result of the last step.

	focus = source;
        // A null focus gives an empty cursor.
        count = (focus == null) ? 0 : focus.size();
      }
    };
  }

  public final void addStep(Expr step)
  {
    // Steps that are already ordered, and steps that are not axis steps, are added as given.
    if (step instanceof AxisStep2 && ((AxisStep2) step).ordered == false)
    {
      boolean doOrder;

      // For a path without a first child, or one starting with a document
      // call, the context item or an empty expression, a new unordered axis
      // step is marked ordered only if an earlier step is ordered or is no
      // axis step. Otherwise it is always marked ordered.

      doOrder = (children == null) ||
                (children[0] instanceof DocFunctionExpr) ||
                (children[0] instanceof ContextItemExpr) ||
                (children[0] instanceof EmptyExpr);

      // For example, with steps [unordered axis, unordered axis] the new step stays unordered.
      // With an empty step list it also stays unordered, but any ordered or non-axis step before
      // it makes it ordered.
      if (doOrder)
      {
	int n = steps.size();
	int i = 0;
	while (true)
	{
	  if (i == n)
	  {
	    // All earlier steps are unordered axis steps.
	    break;
	  }

	  Expr old = (Expr) steps.get(i);

	  if ((old instanceof AxisStep2) && ((AxisStep2) old).ordered)
	  {
	    ((AxisStep2) step).setOrdered(true);
	    break;
	  }
	  else if ((old instanceof AxisStep2) == false)
	  {
	    ((AxisStep2) step).setOrdered(true);
	    break;
	  }
	  i++;
	}
      }
      else
        ((AxisStep2) step).setOrdered(true);
    }

    // Steps must be added through this method so the ordering rule above is applied.
    steps.add(step);
  }

  @Override
  public final void acceptVisitor( Visitor v )
  {
    v.visitPathExpr( this );
  }
}
