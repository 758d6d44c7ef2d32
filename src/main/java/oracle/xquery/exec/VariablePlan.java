package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * The order by clause of a FLWOR, the last child of its BindingExpr. Its cursor reads every tuple
 * of the FLWOR's clauses that passes the where test, keeps the values of the tuple's variables
 * with its order keys, sorts the tuples stably by the keys and then binds them again one after
 * the other. An empty key sorts first or last as emptiesGreatest says, and NaN sorts between the
 * empty key and every other value.
 */
public final class VariablePlan extends PlanOperator
{
  private Expr[] keys;
  private BitSet descending;
  private BitSet emptiesGreatest;
  private String[] collations;  // only the codepoint collation is known, compileOrderBy checks
  BindingExpr flwr;             // set by the FLWOR that owns this clause

  @Override
  public final PlanOperator optimize(OptimizeContext context)
  {
    for (int i = 0; i < keys.length; i++)
      keys[i] = keys[i].optimize(context);
    return this;
  }

  @Override
  public final PlanOperator normalizeAll()
  {
    for (int i = 0; i < keys.length; i++)
      keys[i] = keys[i].normalize();
    return this;
  }

  public VariablePlan()
  {
  }

  public VariablePlan(final VariableRef v)
  {
    super(v);
  }

  public VariablePlan(Expr[] keys, BitSet descending, BitSet emptiesGreatest, String[] collations)
  {
    this.keys = keys;
    this.descending = descending;
    this.emptiesGreatest = emptiesGreatest;
    this.collations = collations;
  }

  @Override
  public final PlanCursor createCursor(final QueryState state)
  {
    return new PlanCursor(this, state)
    {
      PlanCursor input = flwr.createClauseCursor(state);
      ArrayList vars = new ArrayList();
      ArrayList tuples = new ArrayList();
      int next;

      {
        // The variables a tuple binds: each clause's variable, its positional variable and lets.
        for (int i = 0; i < flwr.children.length; i++)
        {
          PlanOperator c = flwr.children[i];
          if (c == VariablePlan.this)
            continue;
          addVars(c.getHandler());
          if (c instanceof ForPlan)
            addVars(((ForPlan) c).getPositionBindings());
          addVars(c.getPredicates());
        }
        addVars(flwr.getPredicates());
      }

      private void addVars(VariableRef ref)
      {
        if (ref != null)
          vars.add(ref.var);
      }

      private void addVars(VariableRef[] refs)
      {
        for (int i = 0; refs != null && i < refs.length; i++)
          addVars(refs[i]);
      }

      @Override
      public final void open()
      {
        input.open();
        tuples.clear();
        next = 0;
        while (input.advance())
        {
          if (!flwr.testPredicates(state))
            continue;
          // A tuple: the values of vars, then one key item (null when empty) per order spec.
          Object[] tuple = new Object[vars.size() + keys.length];
          for (int i = 0; i < vars.size(); i++)
            tuple[i] = state.getVariableValue((Variable) vars.get(i));
          for (int i = 0; i < keys.length; i++)
            tuple[vars.size() + i] = keyValue(keys[i], state);
          tuples.add(tuple);
        }
        Collections.sort(tuples, new Comparator()
        {
          public int compare(Object a, Object b)
          {
            return compareTuples((Object[]) a, (Object[]) b, vars.size(), state);
          }
        });
      }

      @Override
      public final boolean advance()
      {
        if (next >= tuples.size())
          return false;
        Object[] tuple = (Object[]) tuples.get(next++);
        for (int i = 0; i < vars.size(); i++)
          state.setVariableValue((Variable) vars.get(i), (OXMLSequence) tuple[i]);
        return true;
      }

      @Override
      public final void close()
      {
        input.close();
        tuples.clear();
      }
    };
  }

  /** The atomized key, an untyped value as a string; XPTY0004 for more than one item. */
  private static OXMLItem keyValue(Expr key, QueryState state)
  {
    OXMLItem item = XQueryUtils.zeroOrOneItemDefault(key.evaluate(state).atomize());
    if (item == null)
      return null;
    if (item.matchesType(OXMLSequenceType.TUNTYPED))
      return XQueryUtils.copyAndConvert(item, OXMLSequenceType.TSTRING, state);
    OXMLItem copy = state.createItem();
    copy.copyItem(item);
    return copy;
  }

  private int compareTuples(Object[] a, Object[] b, int base, QueryState state)
  {
    for (int i = 0; i < keys.length; i++)
    {
      int c = compareKeys((OXMLItem) a[base + i], (OXMLItem) b[base + i], i, state);
      if (c != 0)
        return descending.get(i) ? -c : c;
    }
    return 0;
  }

  private int compareKeys(OXMLItem a, OXMLItem b, int i, QueryState state)
  {
    int ra = rank(a, i), rb = rank(b, i);
    if (ra != 1 || rb != 1)
      return ra - rb;
    OXMLItem result = state.createItem();
    XQueryUtils.compareItems(a, b, 212, result);
    if (result.getBoolean())
      return -1;
    XQueryUtils.compareItems(a, b, 214, result);
    return result.getBoolean() ? 1 : 0;
  }

  // Where a key stands among the others: 1 for an ordinary value, else empty and NaN.
  private int rank(OXMLItem item, int i)
  {
    if (item == null)
      return emptiesGreatest.get(i) ? 3 : -1;
    if (item.isNaN())
      return emptiesGreatest.get(i) ? 2 : 0;
    return 1;
  }

  @Override
  final FSType getStaticType(StaticTypingVisitor visitor)
  {
    // Sorting keeps the number of tuples.
    for (int i = 0; i < keys.length; i++)
      if (keys[i].type == null)
        keys[i].acceptVisitor(visitor);
    return OXMLSequenceType.getConstantType(1, 1);
  }

  @Override
  final void acceptVisitor(final PlanVisitor visitor)
  {
    for (int i = 0; i < keys.length; i++)
      keys[i].acceptVisitor(visitor);
  }
}
