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
  final void collect(XMLNode node, Focus out)
  {
    XMLNode n;
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      n = parentOf(node) == null ? null : nextInDocument(parentOf(node), true);
    else
      n = nextInDocument(node, false);
    for (; n != null; n = nextInDocument(n, true))
      out.addNode(n);
  }
}
