package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 * The step "..": the parents of the context nodes, without duplicates and in document order.
 */
public final class ParentExpr extends Expr
{
  // The distinct parents of the nodes of f, in document order; an atomic value raises XPTY0020.
  private static Focus parents(Focus f)
  {
    Focus result = new Focus();
    for (int i = 0, n = f.size(); i < n; i++)
    {
      // Checked before parentOf, so one atomic value fails the whole step, even after nodes.
      if (f.getNode(i) == null)
        throw new XQException(XQMesg.getInstance().getMessage0("XPTY0020"));
      XMLNode parent = AxisStep.parentOf(f.getNode(i));
      // A node without a parent adds nothing, so the result can be shorter than f.
      if (parent != null)
        result.addNode(parent);
    }
    // Siblings share a parent, so duplicates are dropped before the sort, which then orders fewer
    // nodes.
    result.removeDuplicates();
    result.sortInDocumentOrder(1);
    return result;
  }

  /** Replaces the context sequence with the parents of its nodes, as a path step. */
  static final void applyParent(QueryState state)
  {
    state.setContextSequence(parents(state.getContextSequence()));
  }

  /** The parent of the context item, or of the nodes of the context sequence. */
  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    Focus context = new Focus();
    OXMLItem item = state.getContextItem();
    // The context item wins over the context sequence; with neither, XQE-0505 is raised.
    if (item != null)
      context.addItem(item);
    else if (state.getContextSequence() != null)
      context.addAll(state.getContextSequence());
    else
      throw new XQException(state.getMesg().getMessage0("XQE-0505"));

    Focus result = parents(context);
    OXMLSequence seq = state.createSequence();
    for (int i = 0, n = result.size(); i < n; i++)
      seq.appendItem(result.getItem(state, i));
    return seq;
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append("..");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitParentExpr(this);
  }
}
