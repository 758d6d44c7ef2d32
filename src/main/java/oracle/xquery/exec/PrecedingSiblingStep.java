package oracle.xquery.exec;

import java.util.ArrayList;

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
  final void collect(XMLNode node, Focus out)
  {
    ArrayList siblings = new ArrayList();
    for (XMLNode n = (XMLNode) node.getPreviousSibling(); n != null;
         n = (XMLNode) n.getPreviousSibling())
      siblings.add(n);
    for (int i = siblings.size() - 1; i >= 0; i--)
      out.addNode((XMLNode) siblings.get(i));
  }
}
