package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Node;

/**
 * Iterates the child axis of each context item in document order, applying the step's node test
 * and an optional position.
 */
final class ChildStepIterator extends AbstractCursor
{

    ChildStepIterator(AxisStep2 step, ItemCursor sequenceIterator,
                                                    QueryState queryContext)
    {
        super(step, sequenceIterator, queryContext);
    }

    public final OXMLItem nextItem()
    {
        // A position of -1 means the step can never match, so no context items are read.
        if(position == -1)  return null;

        for(;;)
        {
            if(current == null)
            {
                for(;;)
                {
                    final OXMLItem contextItem = input.nextItem();
                    if(contextItem == null) return null;
                    final XMLNode contextNode = toNode(contextItem);
                    final short nodeType = contextNode.getNodeType();
                    // Only document, element and document-fragment nodes have children on this
                    // axis; all other context items are skipped.
                    if(nodeType != Node.DOCUMENT_NODE &&
                       nodeType != Node.ELEMENT_NODE &&
                       nodeType != Node.DOCUMENT_FRAGMENT_NODE) continue;
                    current = (XMLNode)contextNode.getFirstChild();
                    if(current != null) break;
                }
            }

            current = nextMatchingNode();
            if(current != null)
            {
                final OXMLItem item = state.createItem();
                item.setNode(current);
                /* if position is defined, break iterator of next node */
                if(position > 0)
                    current = null;
                else
                    current = (XMLNode)current.getNextSibling();
                return item;
            }
        }
    }

    private XMLNode nextMatchingNode()
    {
        final boolean anyNode = step.anyNode;
        final int kind = step.kind;
        final String namespaceUri = step.namespaceUri;
        final String localName = step.localName;
        final OXMLSequenceType sequenceType = step.sequenceType;

        // position <= 0 means any match is returned. Integer.MAX_VALUE stands for last(),
        // where the final match is remembered. For example, with position 2 the second
        // matching sibling is returned.
        int count = 0;
        XMLNode matchNode = null;
        for(XMLNode nextNode=current;
                        nextNode!=null;
                        nextNode=(XMLNode)nextNode.getNextSibling())
        {
            
            if (!anyNode && !AxisStep.matchesNode(nextNode, kind, namespaceUri, localName, sequenceType)) {
                continue;
            }
            /* axis position undefined */
            if(position <= 0)
                return nextNode;
            
            /* count matching nodes up to the requested position */
            ++count;
            if(count == position)
                return nextNode;
            
            /* catch last child for last() function */
            if(position == Integer.MAX_VALUE)
                matchNode = nextNode;
        }
        return matchNode;
    }
}
