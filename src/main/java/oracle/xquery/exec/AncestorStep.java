package oracle.xquery.exec;

import java.util.ArrayList;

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
  final void collect(XMLNode node, Focus out)
  {
    // The chain is gathered nearest first and handed out from the root down.
    ArrayList chain = new ArrayList();
    for (XMLNode n = includeSelf ? node : parentOf(node); n != null; n = parentOf(n))
      chain.add(n);
    for (int i = chain.size() - 1; i >= 0; i--)
      out.addNode((XMLNode) chain.get(i));
  }
}
