/*
 * Walks the attribute axis: for each element among the input cursor's items, it returns that
 * element's attributes that pass the step's node test, and it skips namespace declarations.
 * nextItem keeps its place in current between calls, so each call resumes at the following
 * attribute. findNextAttribute applies the node test and the positional filter. When position is
 * above zero, at most one matching attribute is returned per element.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Node;

final class AttributeIterator extends AbstractCursor
{
  AttributeIterator(final AxisStep2 step, final ItemCursor input, final QueryState state)
  {
    super(step, input, state);
  }

  public final OXMLItem nextItem()
  {
    // A position of -1 ends the cursor before any input is read.
    if (position == -1)
      return null;

    do
    {
      if (current == null)
      {
        OXMLItem contextItem = null;
        // Context items that are not elements, and elements with no attributes, are skipped; the
        // cursor ends when the input runs out.
        while (true)
        {
          if ((contextItem = input.nextItem()) == null)
            return null;
          XMLNode node = toNode(contextItem);
          short type = node.getNodeType();
          if (type != Node.ELEMENT_NODE)
            continue;

          current = ((XMLElement)node).getFirstAttribute();
          if (current != null)
            break;
        }
      }

      // When nothing further on this element matches, current becomes null and the do loop moves
      // on to the next context element.
      current = findNextAttribute();
    }
    while (current == null);

    OXMLItem item = state.createItem();
    item.setNode(current);

    // with a positional filter only one attribute per element is returned
    current = (position > 0) ? null :
          ((XMLAttr)current).getNextAttribute();

    return item;
  }

  private XMLNode findNextAttribute()
  {
    boolean anyNode = step.anyNode;
    int type = step.kind;
    String uri = step.namespaceUri;
    String name = step.localName;
    OXMLSequenceType seqType = step.sequenceType;

    XMLAttr walk = (XMLAttr)current;
    XMLAttr lastMatch = null;
    int pos = 0;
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

      // anyNode bypasses the node test entirely.
      if (! (anyNode ||
          AxisStep.matchesNode(walk, type, uri, name, seqType)))
      {
        walk = walk.getNextAttribute();
        continue;
      }

      // With position 0 or below, the first match is returned. With filterPos 2, the second match
      // is returned. With Integer.MAX_VALUE, each match is remembered and the last one is returned
      // after the walk.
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

        lastMatch = walk;
      }

      walk = walk.getNextAttribute();
    }

    return lastMatch;
  }
}
