package oracle.xquery.parser;

/**
 * <code>ExprList</code> represents a list of expression nodes.
 */
public final class ExprList extends ParseNode {

    /** Creates a new instance of ExprList */
    public ExprList(int kind) {
	super(kind);
    }
    
    /**
     * Emits this node to SAX for its child nodes and itself
     * No attributes are emitted for this node.
     */
    @Override
    public final void dumpSAX(XQXGen generator) {
	// Requires children to be set. A single child is written bare, while two or more are wrapped
	// in sequenceExpr.
	if(XPath.xqueryx2005) {
    	    // if just one child, dont add sequenceExpr node
            if (children.length > 1) generator.startElement("sequenceExpr");
            dumpChildren(generator);
            if (children.length > 1) generator.endElement("sequenceExpr");
	}
	else {
            generator.startElement("exprlist");
            dumpChildren(generator);
            generator.endElement("exprlist");
	}
    }
}
