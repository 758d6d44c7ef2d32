package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * A for clause: one tuple per item of its operand. Each tuple binds the for variable (the
 * handler) to the item and the positional variable, if any, to its position from 1, and then
 * binds the let variables attached to this clause; a tuple whose test fails is skipped.
 */
public final class ForPlan extends PlanOperator
{
  Expr operand;
  private VariableRef positionVar;

  public ForPlan(Expr operand, VariableRef var)
  {
    // The for variable is this operator's handler.
    super(var);
    this.operand = operand;
  }

  public ForPlan(Expr operand, VariableRef var, VariableRef positionVar)
  {
    this(operand, var);
    this.positionVar = positionVar;
  }

  /** The for variable. */
  public final VariableRef getVariableBinding()
  {
    return getHandler();
  }

  /** The positional variable, or null without one. */
  public final VariableRef[] getPositionBindings()
  {
    // Null, not an empty array, without a positional variable; callers must check.
    if (positionVar == null)
      return null;
    VariableRef[] refs = new VariableRef[1];
    refs[0] = positionVar;
    return refs;
  }

  @Override
  public final PlanCursor createCursor(QueryState state)
  {
    return new PlanCursor(this, state)
    {
      OXMLSequence items;
      int position;

      // The operand is evaluated on each open, so an inner clause sees the outer bindings.
      @Override
      public final void open()
      {
        items = operand.evaluate(state);
        position = 0;
      }

      @Override
      public final boolean advance()
      {
        // Repeats until a tuple passes the clause's test. Skipped items still count, so the
        // positional variable is the position in the operand, not among kept tuples.
        do
        {
          if (!items.next())
            return false;
          OXMLItem item = items.getItem();
          position++;
          // Each tuple binds a new one-item sequence.
          handler.bindVariable(operand.hasSingleFlag(), state.createSequenceWithItem(item), state);
          if (positionVar != null)
          {
            OXMLItem pos = state.createItem();
            // Positions start at 1 because position is raised before it is bound.
            pos.setInt(OXMLSequenceType.TINTEGER, position);
            positionVar.bindVariable(false, state.createSequenceWithItem(pos), state);
          }
        } while (!owner.testPredicates(state));
        return true;
      }

      @Override
      public final void close()
      {
        Trace.log(1, this, "Entering Close");
        // advance needs a prior open, since items is only set there.
        items = null;
      }
    };
  }

  @Override
  public final PlanOperator optimize(OptimizeContext context)
  {
    operand = operand.optimize(context);
    return super.optimize(context);
  }

  @Override
  public final PlanOperator normalizeAll()
  {
    operand = operand.normalize();
    return super.normalizeAll();
  }

  @Override
  final FSType getStaticType(StaticTypingVisitor visitor)
  {
    return visitor.typeIteration(this);
  }

  @Override
  final void acceptVisitor(PlanVisitor v)
  {
    v.visitForPlan(this);
  }
}
