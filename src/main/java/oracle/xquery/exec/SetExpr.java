package oracle.xquery.exec;

import java.util.IdentityHashMap;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;

/**
 * The node set operators on its two children: opCode 0 union, 1 intersect, 2 except. Both
 * operands must be nodes only (XPTY0004); the result has no duplicates and is in document order.
 */
public final class SetExpr extends Expr
{
  int opCode;

  private static final String[] names = {"union", "intersect", "except"};

  public SetExpr(int opCode, Expr left, Expr right)
  {
    super(left, right);
    this.opCode = opCode;
  }

  // The nodes of an operand's value.
  private static Focus nodes(OXMLSequence seq, QueryState state)
  {
    Focus f = new Focus();
    while (seq.next())
    {
      OXMLItem item = seq.getItem();
      // Every item is checked, so XPTY0004 comes at the first item whose type is not 90. The left
      // operand is checked before the right one is evaluated.
      if (item.getPrimitiveType() != 90)
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      f.addItem(item);
    }
    return f;
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    Focus left = nodes(children[0].evaluate(state), state);
    Focus right = nodes(children[1].evaluate(state), state);
    Focus result;

    if (opCode == 0)
    {
      // Union reuses the left Focus and appends the right nodes. Nodes found in both are removed
      // by removeDuplicates below.
      result = left;
      result.addAll(right);
    }
    else
    {
      // intersect keeps the left nodes that are on the right, except those that are not.
      IdentityHashMap onRight = new IdentityHashMap();
      for (int i = 0, n = right.size(); i < n; i++)
        onRight.put(right.getNode(i), right);
      result = new Focus();
      for (int i = 0, n = left.size(); i < n; i++)
        if (onRight.containsKey(left.getNode(i)) == (opCode == 1))
          result.addNode(left.getNode(i));
    }
    // Duplicates are dropped before sorting. Union, and a left operand with repeated nodes, both
    // give them.
    result.removeDuplicates();
    result.sortInDocumentOrder(1);

    OXMLSequence seq = state.createSequence();
    for (int i = 0, n = result.size(); i < n; i++)
      seq.appendItem(result.getItem(state, i));
    return seq;
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append("(");
    // names is indexed by opCode, so opCode must be 0, 1 or 2.
    appendJoined(s, names[opCode]);
    s.append(")");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitSetExpr(this);
  }
}
