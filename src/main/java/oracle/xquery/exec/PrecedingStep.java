package oracle.xquery.exec;

import java.util.ArrayList;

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
  final void collect(XMLNode node, Focus out)
  {
    // An attribute precedes what its element precedes; the element itself is an ancestor.
    XMLNode self = node.getNodeType() == Node.ATTRIBUTE_NODE ? parentOf(node) : node;
    if (self == null)
      return;
    ArrayList ancestors = new ArrayList();
    XMLNode root = self;
    for (XMLNode n = parentOf(self); n != null; n = parentOf(n))
    {
      ancestors.add(n);
      root = n;
    }
    for (XMLNode n = root; n != null && n != self; n = nextInDocument(n, true))
      if (!ancestors.contains(n))
        out.addNode(n);
  }
}
