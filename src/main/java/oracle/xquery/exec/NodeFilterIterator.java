package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * Just select the nodes in an axis that match the given node test.
 */
final class NodeFilterIterator extends AbstractCursor
{
  NodeFilterIterator(AxisStep2 step, ItemCursor inner, QueryState state)
  {
    super(step, inner, state);
  }

  public final OXMLItem nextItem()
  {
    // Under these position values the cursor returns nothing, not even a first item.
    if ((position > 1 && position != Integer.MAX_VALUE) || position == -1)
      return null;

    do
    {
      // A null current node means the next item is pulled from the inner cursor.
      if (current == null)
      {
        OXMLItem item = input.nextItem();

        if (item == null)
          return null;

        current = toNode(item);
      }

      // Each inner item gives at most one result, itself, and only if it passes the test.
      current = nextMatchingNode();
    } while (current == null);

    OXMLItem item = state.createItem();

    item.setNode(current);
    // The node is cleared so the next call moves on to the next inner item.
    current = null;
    return item;
  }

  private XMLNode nextMatchingNode()
  {
    // When anyNode is set, the kind and name test is skipped.
    boolean anyNode = step.anyNode;
    int kind = step.kind;
    String namespaceUri = step.namespaceUri;
    String local = step.localName;
    OXMLSequenceType sequenceType = step.sequenceType;

    XMLNode node = current;

    if (!anyNode && !AxisStep.matchesNode(node, kind, namespaceUri, local, sequenceType))
      return null;

    return node;
  }
}
