package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Node;

/**
 * Evaluates the preceding axis: the nodes before the context node in document order, leaving
 * out its ancestors and all attributes. It is a reverse axis.
 */
final class PrecedingStep extends AxisStep
{
  @Override
  final void evaluate(AxisStep2 step, QueryState state)
  {
    evaluateAxis(step, state, true);
  }

  @Override
  final void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
    // An attribute precedes what its element precedes; the element itself is an ancestor.
    // The walk goes backwards in document order, climbing over the ancestors.
    Node n = node.getNodeType() == Node.ATTRIBUTE_NODE ? parentOf(node) : node;
    for (Node ancestor = n; n != null; )
    {
      Node before = n.getPreviousSibling();
      if (before != null)
        for (n = before; n.getLastChild() != null; n = n.getLastChild());
      else if ((n = n.getParentNode()) == ancestor.getParentNode())
      {
        ancestor = n;
        continue;
      }
      if (take(step, (XMLNode) n, out, limit))
        return;
    }
  }

  /** What precedes a context node precedes every later one too: the last one is kept. */
  @Override
  final Focus covering(Focus context)
  {
    Focus last = new Focus();
    XMLNode max = null;
    // Only the node latest in document order is kept; an empty context gives an empty result.
    for (int i = 0, n = context.size(); i < n; i++)
      if (max == null || XQueryUtils.compareNodeOrder(context.getNode(i), max) > 0)
        max = context.getNode(i);
    if (max != null)
      last.addNode(max);
    return last;
  }
}
