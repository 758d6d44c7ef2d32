package oracle.xquery.exec;

import java.util.IdentityHashMap;

import oracle.xml.parser.v2.XMLNode;

/**
 * Evaluates the preceding-sibling axis, a reverse axis: positions count from the nearest sibling.
 * Attributes have no siblings.
 */
final class PrecedingSiblingStep extends AxisStep
{
  @Override
  final void evaluate(AxisStep2 step, QueryState state)
  {
    evaluateAxis(step, state, true);
  }

  @Override
  final void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
    // Walks from the nearest sibling outwards, which gives reverse-axis positions; stops once take
    // returns true.
    for (XMLNode n = (XMLNode) node.getPreviousSibling(); n != null;
         n = (XMLNode) n.getPreviousSibling())
      if (take(step, n, out, limit))
        return;
  }

  /** Of the context nodes of one parent, the last one's siblings hold the others'. */
  @Override
  final Focus covering(Focus context)
  {
    Focus sorted = inDocumentOrder(context), last = new Focus();
    IdentityHashMap parents = new IdentityHashMap();
    // Walking backwards, the first node met for a parent is its last in document order; nodes
    // without a parent are always kept.
    for (int i = sorted.size() - 1; i >= 0; i--)
    {
      XMLNode node = sorted.getNode(i);
      Object parent = node.getParentNode();
      if (parent == null || parents.put(parent, parent) == null)
        last.addNode(node);
    }
    return last;
  }
}
