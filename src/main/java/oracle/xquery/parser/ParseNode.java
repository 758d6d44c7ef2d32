package oracle.xquery.parser;

/**
 * Class representing a node in the parse tree.
 */
public class ParseNode {
    /**
     * Children of this node
     */
    protected ParseNode[] children;

    /**
     * Type of this node
     */
    protected int kind;

    /**
     * Creates a new instance
     */
    public ParseNode(int k) {
	kind = k;
    }

    /**
     * Returns the child at the given index
     */
    public final ParseNode getChild(int childNum) {
	// Throws when no child has ever been set, because children stays null.
	return children[childNum];
    }

    /**
     * Returns number of children for this node
     */
    public final int getChildCount() {
        return (children == null) ? 0 : children.length;
    }

    /**
     * Sets childNum to node
     */
    public final void setChild(ParseNode node, int childNum) {
        if (children == null) {
            // The array grows to exactly childNum + 1 and keeps existing children, while skipped
            // slots stay null. Example: setChild(n, 2) on an empty node gives length 3 with slots
            // 0 and 1 null, which dumpChildren would then dereference.
            children = new ParseNode[childNum + 1];
        } else if (childNum >= children.length) {
	    ParseNode[] newChildren = new ParseNode[childNum + 1];
	    System.arraycopy(children, 0, newChildren, 0, children.length);
            children = newChildren;
        }
        children[childNum] = node;
    }

    /**
     * Returns name of this node
     */
    @Override
    public String toString() {
	return NodeTypeNames.names[kind];
    }

    /**
     * Returns description for this node
     */
    public String describe(String indent) {
	return indent + toString();
    }

    /**
     * Emits its children to SAX
     */
    public void dumpSAX(XQXGen generator) {
        dumpChildren(generator);
    }

    /**
     * Emits children of this node to SAX
     */
    public final void dumpChildren(XQXGen generator) {
	if (children != null) {
	    for( int i = 0; i < children.length; i++ ) {
		children[i].dumpSAX(generator);
	    }
	}
    }
}
