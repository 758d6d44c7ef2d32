package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;

/**
 * Evaluates the ancestor axis, or the ancestor-or-self axis when includeSelf is set. It is a
 * reverse axis: positions in the predicates count from the nearest ancestor.
 */
final class AncestorStep extends AxisStep
{
  private final boolean includeSelf;

  AncestorStep(boolean includeSelf)
  {
    this.includeSelf = includeSelf;
  }

  @Override
  final void evaluate(AxisStep2 step, QueryState state)
  {
    evaluateAxis(step, state, true);
  }

  @Override
  final void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
    // The walk goes up from the node, nearest first, so take's limit stops at the Nth ancestor.
    // parentOf lets an attribute climb to its element.
    for (XMLNode n = includeSelf ? node : parentOf(node); n != null; n = parentOf(n))
      if (take(step, n, out, limit))
        return;
  }

  /** A context node with another one inside it adds nothing to the other one's ancestors. */
  @Override
  final Focus covering(Focus context)
  {
    Focus sorted = inDocumentOrder(context), inner = new Focus();
    // In document order an ancestor comes before the nodes inside it. A node is dropped when the
    // next node lies inside it, because the inner node's ancestors include it and all of its own.
    // For an element a and its child b, only b is kept.
    for (int i = 0, n = sorted.size(); i < n; i++)
      if (i == n - 1 || !isInside(sorted.getNode(i + 1), sorted.getNode(i)))
        inner.addNode(sorted.getNode(i));
    return inner;
  }
}
