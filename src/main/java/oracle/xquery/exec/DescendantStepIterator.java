/*
 * Walks the descendant axis, or descendant-or-self when includeSelf is set, for each context item
 * from the input cursor, and returns matching nodes in document order. followingNode gives a
 * preorder walk that never leaves the context node's subtree, and nextMatchingNode applies the
 * step's node test and position along that walk. The field current keeps the resume point between
 * calls, and null there means the next context item must be fetched. A positive position returns
 * at most one node per context item, and -1 returns nothing at all.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Node;

final class DescendantStepIterator extends AbstractCursor
{
    /**
     * Root of the subtree being walked; followingNode stops climbing when it reaches this node.
     */
    private XMLNode contextNode;
    private boolean includeSelf;

    DescendantStepIterator(AxisStep2 axisStep, ItemCursor sequenceIterator,
                                            QueryState queryContext, boolean includeSelf)
    {
        super(axisStep, sequenceIterator, queryContext);
        this.includeSelf = includeSelf;
        current = null;
        contextNode = null;
    }

    public final OXMLItem nextItem()
    {
        // A position of -1 means the step can never match, so the input is not read.
        if(position == -1)  return null;

        for(;;)
        {
            if(current == null)
            {
                for(;;)
                {
                    final OXMLItem contextItem = input.nextItem();
                    if(contextItem == null) return null;
                    contextNode = toNode(contextItem);
                    // With includeSelf the context node is the first candidate, otherwise its
                    // first descendant; a context node with no descendants yields null and the
                    // next context item is fetched.
                    current = includeSelf ? contextNode : (XMLNode)followingNode(contextNode);
                    if(current != null)
                        break;
                }
            }

            // A null result ends this context node's subtree and the loop moves to the next
            // context item.
            current = nextMatchingNode();
            if(current != null)
            {
                final OXMLItem item = state.createItem();
                item.setNode(current);
                /* if position is defined, break iterator of next node */
                if (position > 0)
                    current = null;
                else
                    current = (XMLNode) followingNode(current);
                // Without a position the walk resumes after this node on the next call, continuing
                // through the same subtree.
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

        int count = 0;
        XMLNode matchNode = null;

        for(XMLNode nextNode=current; nextNode!=null;
               nextNode=(XMLNode)followingNode(nextNode))
        {
            if (!anyNode && !AxisStep.matchesNode(nextNode, kind, namespaceUri, localName, sequenceType)) {
                continue;
            }

            /* axis position undefined */
            if(position <= 0)
                return nextNode;

            /* count matching nodes up to the requested position */
            ++count;
            // For example, with position 3 and matches B, C and D in document order, D is
            // returned.
            if(count == position)
                return nextNode;

            /* catch last child for last() function */
            if(position == Integer.MAX_VALUE)
                matchNode = nextNode;
        }
        // Null unless position is Integer.MAX_VALUE and something matched, in which case it is the
        // last match in the subtree.
        return matchNode;
    }

    /* next node in document order that stays below the context node */
    private Node followingNode(Node self)
    {
        // Order tried: first child, then next sibling, then the next sibling of the nearest
        // ancestor below contextNode. With context A, children B and D, and C under B: from C
        // there is no child or sibling, so the climb reaches B and returns D; from D the climb
        // reaches A and the result is null.
        Node currentNode = self;
        Node nextNode = null;

	// An attribute has no descendants, though the DOM gives it a text child.
	if(currentNode.getNodeType() != Node.ATTRIBUTE_NODE)
	    nextNode = currentNode.getFirstChild();
	// The context node's own siblings are never taken, which keeps the walk inside its subtree.
	if(nextNode == null)
            if(currentNode != contextNode)
                nextNode = currentNode.getNextSibling();

        // The climb starts at the parent because currentNode itself has no next sibling at this
        // point.
        if (nextNode == null)
        if(currentNode != contextNode)
        {
            currentNode = currentNode.getParentNode();
            // Stops at contextNode without checking its siblings, so the result stays null when
            // the subtree is finished.
            while (currentNode != contextNode)
            {
                nextNode = currentNode.getNextSibling();
                if (nextNode != null)
                    break;

                currentNode = currentNode.getParentNode();
            }
        }
        return nextNode;
    }
}
