package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Node;

/**
 * Evaluates the following axis: the nodes after the context node in document order, leaving out
 * its descendants and all attributes. The nodes that follow an attribute start with the children
 * of its element.
 */
final class FollowingStep extends AxisStep
{
  @Override
  final void evaluate(AxisStep2 step, QueryState state)
  {
    evaluateAxis(step, state, false);
  }

  @Override
  final void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
    XMLNode n;
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      n = parentOf(node) == null ? null : nextInDocument(parentOf(node), true);
    else
      n = nextInDocument(node, false);
    for (; n != null; n = nextInDocument(n, true))
      if (take(step, n, out, limit))
        return;
  }

  /**
   * The nodes that follow a context node hold those that follow any later context node outside
   * it, so only the first context node and the ones nested in it in turn are kept; the innermost
   * of these is followed by all the rest.
   */
  @Override
  final Focus covering(Focus context)
  {
    Focus sorted = inDocumentOrder(context), first = new Focus();
    if (sorted.size() == 0)
      return first;
    XMLNode inner = sorted.getNode(0);
    // In document order a node inside inner comes right after it, so the first node outside ends
    // the chain.
    for (int i = 1, n = sorted.size(); i < n && isInside(sorted.getNode(i), inner); i++)
      inner = sorted.getNode(i);
    first.addNode(inner);
    return first;
  }
}
