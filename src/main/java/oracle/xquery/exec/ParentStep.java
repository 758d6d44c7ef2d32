package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;

/**
 * Evaluates the parent axis; the parent of an attribute is its element, a root has none.
 */
final class ParentStep extends AxisStep
{
  @Override
  final void evaluate(AxisStep2 step, QueryState state)
  {
    evaluateAxis(step, state, true);
  }

  @Override
  final void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
    XMLNode parent = parentOf(node);
    // At most one parent exists, so take's return value needs no check.
    if (parent != null)
      take(step, parent, out, limit);
  }
}
