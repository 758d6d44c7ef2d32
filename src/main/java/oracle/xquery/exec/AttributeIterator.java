package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * Iterates attributes of element items from the input, skipping non-elements and namespace
 * declarations.
 */
final class AttributeIterator extends AbstractCursor
{
  AttributeIterator(final AxisStep2 axis, final ItemCursor input, final QueryState plan)
  {
    super(axis, input, plan);
  }

  public final OXMLItem nextItem()
  {
    if (position == -1)
      return null;

    do
    {
      if (current == null)
      {
        OXMLItem ci = null;
        while (true)
        {
          if ((ci = input.nextItem()) == null)
            return null;
          XMLNode node = toNode(ci);
          short type = node.getNodeType();
          if (type != 1)
            continue;

          current = ((XMLElement)node).getFirstAttribute();
          if (current != null)
            break;
        }
      }

      current = findNextAttribute();
    }
    while (current == null);

    OXMLItem ret = state.createItem();
    ret.setNode(current);

    // with a positional filter only one attribute per element is returned
    current = (position > 0) ? null :
          ((XMLAttr)current).getNextAttribute();

    return ret;
  }

  private XMLNode findNextAttribute()
  {
    boolean ignoreSkip = step.anyNode;
    int type = step.kind;
    String uri = step.namespaceUri;
    String name = step.localName;
    OXMLSequenceType seqType = step.sequenceType;

    XMLAttr walk = (XMLAttr)current;
    XMLAttr curHit = null;
    int pos = 0;
    // filterPos 0 or less returns every match in order; Integer.MAX_VALUE keeps the last match,
    // e.g. three matches return the third.
    int filterPos = position;

    while (walk != null)
    {
      String nodeName = walk.getNodeName();
      if (nodeName.equals("xmlns") ||
          nodeName.startsWith("xmlns:"))
      {
        walk = walk.getNextAttribute();
        continue;
      }

      // matchAll bypasses the node test entirely.
      if (! (ignoreSkip ||
          AxisStep.matchesNode(walk, type, uri, name, seqType)))
      {
        walk = walk.getNextAttribute();
        continue;
      }

      if (filterPos <= 0)
      {
        return walk;
      }

      pos++;
      if (pos == filterPos)
      {
        return walk;
      }
      else if (filterPos == Integer.MAX_VALUE)
      {
        // remember the last matching attribute

        curHit = walk;
      }

      walk = walk.getNextAttribute();
    }

    return curHit;
  }
}
