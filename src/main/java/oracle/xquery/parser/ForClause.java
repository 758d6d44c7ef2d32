package oracle.xquery.parser;

/**
 * For clause node holding the list of <code>VarBinding</code> instances
 * bound by the clause.
 */
public final class ForClause extends ParseNode {

    /** Holds the list of <code>VarBinding</code> instances. */
    VarBinding[] forItems;
    
    /** Sets list of <code>VarBinding</code> instances that represent bindings defined in for clause. */
    public final void setForItems(VarBinding[] vbs) {
        // The array is kept as given, not copied, so later changes to it show in the output.
        this.forItems = vbs;
    }
    
    /** Creates a new instance of <code>ForClause</code> */
    public ForClause(int kind) {
	super(kind);
    }
    
    /**
     * Writes all the variables bound in this for clause as SAX
     * events that represent an XQX element.
     * 
     * Emits one "forClauseItem" for every VarBinding node.
     */
    @Override
    public final void dumpSAX(XQXGen generator) {
	// The new layout wraps each binding in forClauseItem, and a null list gives an empty
	// forClause. The old layout writes bindings back to back, or nothing.
	if(XPath.xqueryx2005) {
	    generator.startElement("forClause");
            
            if( forItems != null ) {
                for(int i = 0; i < forItems.length; i++) {
                    generator.startElement("forClauseItem");
                    forItems[i].dumpSAX(generator);
                    generator.endElement("forClauseItem");
                }
            }
	    generator.endElement("forClause");
	}
	else {
            if( forItems != null ) {
                for(int i = 0; i < forItems.length; i++) {
                    forItems[i].dumpSAX(generator);
                }
            }
	}
    }
}
