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

    ChildStepIterator(AxisStep2 element, ItemCursor sequenceIterator,
                                                    QueryState queryContext)
    {
        super(element, sequenceIterator, queryContext);
    }

    public final OXMLItem next()
    {
        // A stepPosition of -1 means the step can never match, so no context items are read.
        if(stepPosition == -1)  return null;

        for(;;)
        {
            if(current == null)
            {
                for(;;)
                {
                    final OXMLItem contextItem = source.next();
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
                final OXMLItem item = queryState.createItem();
                item.setNode(current);
                /* if position is defined, break iterator of next node */
                if(stepPosition > 0)
                    current = null;
                else
                    current = (XMLNode)current.getNextSibling();
                return item;
            }
        }
    }

    private XMLNode nextMatchingNode()
    {
        final boolean showAll = step.showAll;
        final int type1 = step.nodeType;
        final String uri1 = step.uri;
        final String name1 = step.name;
        final OXMLSequenceType sequenceType = step.sequenceType;

        // stepPosition <= 0 means any match is returned. Integer.MAX_VALUE stands for last(),
        // where the final match is remembered. For example, with stepPosition 2 the second
        // matching sibling is returned.
        int position = 0;
        XMLNode matchNode = null;
        for(XMLNode nextNode=current;
                        nextNode!=null;
                        nextNode=(XMLNode)nextNode.getNextSibling())
        {
            
            if (!showAll && !AxisStep.matchesNodeTest(nextNode, type1, name1, uri1, sequenceType)) {
                continue;
            }
            /* axis position undefined */
            if(stepPosition <= 0)
                return nextNode;
            
            /* count matching nodes up to the requested position */
            ++position;
            if(position == stepPosition)
                return nextNode;
            
            /* catch last child for last() function */
            if(stepPosition == Integer.MAX_VALUE)
                matchNode = nextNode;
        }
        return matchNode;
    }
}
