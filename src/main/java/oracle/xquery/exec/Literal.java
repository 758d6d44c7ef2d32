/*
 * Holds a constant value, built from Java text or an int, together with its static type and a
 * static truth value that are fixed at construction. Evaluation hands back a sequence holding that
 * single value.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * This class implements Literal Value Expressions
 */

public final class Literal extends Expr {
    /**
     * Created from the first state passed to evaluate and then returned by every later call, so
     * item is copied at most once per Literal.
     */
    private OXMLItem cachedItem;
    private OXMLItem item = new OXQueryItem();

    @Override
    public final void appendTo(StringBuffer b)
    {
        // Type code 1 is the string case set by the string constructors; its text is wrapped in
        // double quotes, and quotes inside it are not escaped.
        if(item.getPrimitiveType() == 1) {
            b.append("\"" + item.getLexicalValue() + "\"");    
        } else {
            b.append(item.getLexicalValue());
        }
    }
    
    public final int getPrimitiveType() {
        return item.getPrimitiveType();
    }

    public Literal() { }

    // string literal
    public Literal(String s) {
        // Delegating with type code 1 already sets this type and static value; the next two lines
        // set them again to the same values.
        this(s, 1);
        this.type = OXMLSequenceType.TSTRING;
        setStaticValue( s != null && s.length() != 0 );
    }

    // integer literal
    public Literal(int lit)
    {
        this();
        item.setInt(OXMLSequenceType.TINTEGER, lit);
        this.type = OXMLSequenceType.TINTEGER;
        setStaticValue(lit != 0);
    }
    
    // literal given as text with its primitive type
    public Literal(String lexical, int ptype)
    {
        this();
        item.setString(OXMLSequenceType.TSTRING,lexical);
        // The text is first stored as a string and then converted in place. A ptype other than 1,
        // 22, 5 or 4 leaves the item a string and sets neither type nor static value. For example,
        // ("0", 22) gives integer 0 with static value false.
        switch(ptype) {
            case 1: 
                this.type = OXMLSequenceType.TSTRING;
                setStaticValue( lexical != null && lexical.length() != 0 );
                break;
            case 22:
                XQueryUtils.convertItem(item, OXMLSequenceType.TINTEGER);
                this.type = OXMLSequenceType.TINTEGER;
                setStaticValue(item.getInt() != 0);
                break;
            case 5:
                XQueryUtils.convertItem(item, OXMLSequenceType.TDECIMAL);
                this.type = OXMLSequenceType.TDECIMAL;
                setStaticValue(!item.isZero());
                break;
            case 4:
                XQueryUtils.convertItem(item, OXMLSequenceType.TDOUBLE);
                this.type = OXMLSequenceType.TDOUBLE;
                // setStaticValue gets false for "NaN" or zero. Strings pass non-empty, integers and
                // decimals pass non-zero.
                setStaticValue(!(lexical.equals("NaN") || item.isZero()));
                break;
        }
    }

    public final String getString() {
        return item.getString();
    }

    @Override
    public final OXMLSequence evaluate(QueryState state) {
        if(cachedItem == null) {
            cachedItem = state.createItem();
            cachedItem.copyItem(item);
        }
        return state.createSequenceWithItem(cachedItem);
    }
    
    /**
     * Does nothing for literals.
     * 
     * @param v The Visitor object
     */
    @Override
    public final void acceptVisitor(Visitor v) {
    }
}
