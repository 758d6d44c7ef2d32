/*
 * Holds the predicates of a step or filter in order and applies them to a Focus, each predicate
 * narrowing the list in place before the next one runs. During evaluation a fresh context is
 * pushed, and the context item, a single-item sequence, the position and the size are set for each
 * item. The caller's values are restored afterwards. It also answers static queries (readsPosition
 * and the first predicate's position tests) and passes normalize and optimize through to each
 * predicate.
 */
package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.builtIns.FNFunctionLibrary;

public class PredicateSet
  extends Expr
{
  List predicates = new ArrayList();
  
  public final void addPredicate(Predicate p)
  {
    this.predicates.add(p);
  }
  
  final boolean isEmpty()
  {
    return (this.predicates == null) || (this.predicates.size() == 0);
  }
  
  public final void applyPredicates(Focus f, QueryState state)
  {
    applyPredicates(f, state, false);
  }
  
  public final void applyPredicates(Focus f, QueryState state, boolean descend)
  {
    Focus filteredItems = new Focus();
    Focus currentItemList = new Focus();
    
    // These values are written back in finally, after the pushed context is released.
    int savedSize = state.getContextSize();
    int savedPosition = state.getContextPosition();
    OXMLItem savedItem = state.getContextItem();
    
    state.pushContext(state.acquireContext());
    // The pushed context is released and the caller's focus restored on an error too, which
    // castable catches.
    try
    {
    state.setContextSize(f.size());
    for (int n = 0; n < this.predicates.size(); n++)
    {
      Predicate p = (Predicate)this.predicates.get(n);
      int positionTest = p.getPositionTest();
      // A position test of -1 empties the focus and skips any remaining predicates.
      if (positionTest == -1)
      {
        f.clear();
        break;
      }
      // an exact position test selects a single item without evaluating the predicate
      boolean eval = true;
      int exactPosition;
      // Any positive exact position other than Integer.MAX_VALUE switches to direct selection;
      // with MAX_VALUE or a non-positive value, every item is evaluated.
      if ((exactPosition = p.getPositionTestExact()) > 0) {
        if (exactPosition != Integer.MAX_VALUE) {
          eval = false;
        }
      }
      filteredItems.clear();
      currentItemList.clear();
      int itemsCount = f.size();
      // With descend, positions count down, so three items get positions 3, 2 and 1 in scan order;
      // otherwise they get 1, 2 and 3.
      int currentPosition = descend ? itemsCount : 1;
      for (int i = 0; i < itemsCount; i++)
      {
        OXMLItem item = f.getItem(state, i);
        if (!eval)
        {
          // If no position equals the exact one, nothing is kept; an exact position of 5 on three
          // items yields an empty focus.
          if (currentPosition == exactPosition)
          {
            filteredItems.addItem(item);
            break;
          }
        }
        else
        {
          // The context sequence holds only the current item and is cleared after each item.
          currentItemList.addItem(item);
          
          state.setContextItem(item);
          state.setContextSequence(currentItemList);
          state.setContextPosition(currentPosition);
          
          OXMLSequence value = p.evaluate(state);
          // A single numeric result is treated as a position: a value of 2 keeps only the item at
          // position 2. Any other result is judged by its effective boolean value.
          if (value.isOfType(OXMLSequenceType.NUMERIC_ONE))
          {
            value.next();
            int pos = XQueryUtils.numericIntValue(value.getItem());
            if (pos == currentPosition) {
              filteredItems.addItem(item);
            }
          }
          else if (value.getEffectiveBooleanValue())
          {
            filteredItems.addItem(item);
          }
        }
        if (descend) {
          currentPosition--;
        } else {
          currentPosition++;
        }
        currentItemList.clear();
      }
      // The size is narrowed to what survived, so the next predicate's context size counts only
      // the filtered items.
      state.setContextSize(filteredItems.size());
      f.clear();
      f.addAll(filteredItems);
    }
    }
    finally
    {
    state.releaseContext(state.popContext());
    state.setContextSize(savedSize);
    state.setContextPosition(savedPosition);
    state.setContextItem(savedItem);
    }
  }
  
  /**
   * False when no predicate can read the context position or size, so that the nodes of several
   * context nodes may be filtered at once: each predicate is a comparison, a logical expression,
   * a path ending in a step or a call of a boolean function (a number would be a position), and
   * none calls fn:position or fn:last, but in the predicates of its own steps.
   */
  final boolean readsPosition()
  {
    for (int n = 0; n < this.predicates.size(); n++)
    {
      // Only the predicate's first child is examined.
      Expr e = ((Predicate)this.predicates.get(n)).children[0];
      List steps = e instanceof PathExpr ? ((PathExpr)e).steps : null;
      // Only calls with an implementation from getFunction count here, compared by their return
      // type's primitive id.
      OXMLFunction f = e instanceof FunctionCall ? ((FunctionCall)e).definition.getFunction() : null;
      if (!(e instanceof GeneralComparison || e instanceof BinaryComparisonExpr ||
            e instanceof NodeComparison || e instanceof LogicalExpr || e instanceof AxisStep2 ||
            steps != null && steps.size() > 0 && steps.get(steps.size() - 1) instanceof AxisStep2 ||
            f != null && f.getReturnType().getPrimitiveId() == 2) || callsFocus(e))
        return true;
    }
    return false;
  }

  // A FLWOR clause keeps its operands out of the children, so it may call them too.
  private static boolean callsFocus(Expr e)
  {
    if (e instanceof FlworExpr)
      return true;
    if (e instanceof FunctionCall && ((FunctionCall)e).definition.getFunction() != null)
    {
      OXMLFunction f = ((FunctionCall)e).definition.getFunction();
      FNFunctionLibrary fn = FNFunctionLibrary.getInstance();
      // The comparison is by identity against the library's zero-argument position and last, so
      // other arities do not count.
      if (f == fn.getFunction("position", 0) || f == fn.getFunction("last", 0))
        return true;
    }
    // Otherwise the search goes down through every non-null child.
    for (int i = 0; e.children != null && i < e.children.length; i++)
      if (e.children[i] != null && callsFocus(e.children[i]))
        return true;
    return false;
  }

  public final int getFirstPositionTest()
  {
    // Both first-test getters return 0 when there are no predicates.
    if (this.predicates.size() > 0)
    {
      Predicate p = (Predicate)this.predicates.get(0);
      return p.getPositionTest();
    }
    return 0;
  }
  
  final int getFirstPositionTestExact()
  {
    if (this.predicates.size() > 0)
    {
      Predicate p = (Predicate)this.predicates.get(0);
      return p.getPositionTestExact();
    }
    return 0;
  }
  
  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    // The state's context sequence is filtered in place, so the caller's Focus changes too, and is
    // then copied into a new sequence.
    Focus f = state.getContextSequence();
    applyPredicates(f, state);
    
    OXMLSequence seq = state.createSequence();
    int count = f.size();
    for (int i = 0; i < count; i++) {
      seq.appendItem(f.getItem(state, i));
    }
    return seq;
  }
  
  @Override
  public Expr normalize()
  {
    if (this.predicates != null)
    {
      int size = this.predicates.size();
      // Each predicate is normalized in place; the return values are not used, so a predicate
      // cannot be replaced here.
      for (int i = 0; i < size; i++) {
        ((Expr)this.predicates.get(i)).normalize();
      }
    }
    return this;
  }
  
  @Override
  public final Expr optimize(OptimizeContext context)
  {
    if (this.predicates != null)
    {
      int size = this.predicates.size();
      // Likewise for optimize: the results are discarded and this set is returned.
      for (int i = 0; i < size; i++) {
        ((Expr)this.predicates.get(i)).optimize(context);
      }
    }
    return this;
  }
  
  @Override
  public void acceptVisitor(Visitor visitor)
  {
    visitor.visitPredicateSet(this);
  }
}
