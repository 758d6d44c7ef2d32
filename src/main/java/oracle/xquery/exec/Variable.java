package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

/** 
 * A variable of a compiled expression.
 */
public class Variable extends Expr {
    /**
     * The name of this variable.
     */
    QName name;
    
    /**
     * -1 marks a variable whose index has been reset.
     */
    int index = -1;		// index for this variable, -1 when reset
    int referenceCount = 0;	// number of references to this variable
    OXMLSequenceType declaredType; //declared type, may be null

    public Variable(QName name)
    {
        this.name = name;
        this.type = OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }

    public Variable(QName name, OXMLSequenceType type) {
        this.name = name;
        this.declaredType = type;
        // A null type falls back to ITEM_ZERO_OR_MORE, but declaredType stays null, so
        // bindSequence skips the check.
        this.type = type == null ? OXMLSequenceType.ITEM_ZERO_OR_MORE : type;
    }

    public final QName getName() {
        return name;
    }

    public OXMLSequenceType getDefinedType() {
        return declaredType;
    }

    @Override
    protected final void setType(FSType type) {
        this.type = type;
    }
    
    @Override
    public final void appendTo(StringBuffer b) {
        b.append(XQueryUtils.toPrefixedString(name));
    }

    final void resetIndex() {
        index = -1;
    }

    public final void bindSequence(boolean checkType, OXMLSequence seq, QueryState state) {
        // When requested, the value is checked against the declared type
        OXMLSequence val = ((OXQuerySequence)seq).toMaterialized();
        // Checked only with checkType and a declared type; a mismatch raises XPTY0004.
        if (checkType && declaredType != null) {
            if (!val.isOfType(declaredType)) {
                throw new XQException(state.getMesg().getMessage0("XPTY0004"));
            }
            val.setKnownType(declaredType);
        }
        state.setVariableValue(this, val);
    }
    
    /**
     * Calls the state object to evaluate this variable.
     * 
     * @param state The query context.
     * @return The sequence that is the value of this variable.
     */
    @Override
    public OXMLSequence evaluate(QueryState state) {
        //Get the value of the variable from the state
        //return it
        OXMLSequence val = state.getVariableValue(this);
        ((OXQuerySequence)val).restart();
        //Clone when the variable is referenced more than once
        if(referenceCount>1) { 
            // With two or more counted references, each evaluation returns val.clone() instead of
            // the stored sequence.
            val = (OXMLSequence) val.clone();
        }
        //If the Variable has a declared type - then we can set the type
        if(declaredType != null) {
            val.setKnownType(declaredType);
        }
        return val;
    }
    
    /**
     * Counts one more reference to this variable.
     */
    public final void addReference() {
        referenceCount++;
    }
    /**
     * Does nothing for variables.
     * 
     * @param v The Visitor object
     */
    @Override
    public void acceptVisitor(Visitor v) {
    }   
}
