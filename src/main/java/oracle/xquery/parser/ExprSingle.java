/*
 * Converts one parse-tree expression node into SAX events for XQueryX through XQXGen. The element
 * layout is chosen by exprType and, for comparison, arithmetic and set operators, by exprSubtype.
 * dumpSAX writes the newer layout when XPath.xqueryx2005 is set and otherwise hands the whole node
 * to dumpDraftSAX. Both recurse through each child's own dumpSAX, so output order follows the
 * children array, and most types read children from fixed slots the parser must fill. emitBinary,
 * emitFunction, emitPath and emitRoot are shared helpers; emitRoot checks XPath.xqueryx2005 again
 * itself.
 */
package oracle.xquery.parser;

import oracle.xquery.XQException;
import oracle.xquery.exec.XQueryUtils;

import org.xml.sax.helpers.AttributesImpl;

/**
 * One node class covers many expression kinds, chosen by exprType and refined by exprSubtype.
 * Output depends on XPath.xqueryx2005.
 */
public class ExprSingle extends ParseNode
{
    /**
     * Selects the case in both dumpSAX and dumpDraftSAX. The default 0 matches no case in either
     * and throws XQException; dumpDraftSAX also has no case for 36 to 39, so those values throw
     * there too.
     */
    protected byte exprType;
    /**
     * Consulted only when exprType is 3, 5 or 7. A subtype those inner switches do not match
     * writes nothing at all for the node, children included.
     */
    protected byte exprSubtype;

    public final void setExprType(byte t) { exprType = t; }
    public final byte getExprType() { return exprType; }
    public final void setExprSubtype(byte t) { exprSubtype = t; }
    public final byte getExprSubtype() { return exprSubtype; }
    
    public ExprSingle(int k) {
	super(k);
    }

    @Override
    public void dumpSAX(XQXGen generator) {
	// The old layout comes from dumpDraftSAX, and nothing below runs in that mode.
	if(!XPath.xqueryx2005) {
	    dumpDraftSAX(generator);
	    return;
	}
	// Each case writes the node's own wrapper elements and recurses into children, so one call
	// serialises the whole subtree under this node.
	switch(exprType) {
	    case 1: // OR_EXPR
		emitBinary(generator, "orOp");
		break;

	    case 2: // AND_EXPR
		emitBinary(generator, "andOp");
		break;

	    case 3: // COMPARISON_EXPR
		// For example, subtype 7 with children x and y writes eqOp containing firstOperand holding
		// x and secondOperand holding y; subtypes 1 to 15 all take this shape through emitBinary.
		switch (exprSubtype) {
		    case 1: // general comparison
			emitBinary(generator, "equalOp");
			break;

		    case 2: // general comparison
			emitBinary(generator, "notEqualOp");
			break;

		    case 3: // general comparison
			emitBinary(generator, "lessThanOp");
			break;

		    case 4: // general comparison
			emitBinary(generator, "lessThanOrEqualOp");
			break;

		    case 5: // general comparison
			emitBinary(generator, "greaterThanOp");
			break;

		    case 6: // general comparison
			emitBinary(generator, "greaterThanOrEqualOp");
			break;
                                            
		    case 7: // value comparison
			emitBinary(generator, "eqOp");
			break;

		    case 8: // value comparison
			emitBinary(generator, "neOp");
			break;

		    case 9: // value comparison
			emitBinary(generator, "ltOp");
			break;

		    case 10: // value comparison
			emitBinary(generator, "leOp");
			break;

		    case 11: // value comparison
			emitBinary(generator, "gtOp");
			break;

		    case 12: // value comparison
			emitBinary(generator, "geOp");
			break;

		    case 13: // node comparison
			emitBinary(generator, "nodeBeforeOp");
			break;

		    case 14: // node comparison
			emitBinary(generator, "nodeAfterOp");
			break;

		    case 15: // node comparison
			emitBinary(generator, "isOp");
			break;

		    case 16: // node comparison
			// Subtype 16 is the one comparison that writes the draft-style function element, with
			// a name attribute and every child dumped inside it, even in this layout.
			emitFunction(generator, "NODE-COMPARISON-ISNOT");
			break;

		    default:
			break;
		}
		break;
		
	    case 4: // RANGE_EXPR
		// children[0] goes into startExpr and children[1] into endExpr; any further children are
		// not written.
		generator.startElement("rangeSequenceExpr");
		generator.startElement("startExpr");
		children[0].dumpSAX(generator);
		generator.endElement("startExpr");
		generator.startElement("endExpr");
	        children[1].dumpSAX(generator);
		generator.endElement("endExpr");
		generator.endElement("rangeSequenceExpr");
		break;
		
	    case 5: // ARITHMETIC_EXPR
		switch (exprSubtype) {
		    case 1: // add
			emitBinary(generator, "addOp");
			break;

		    case 2: // subtract
			emitBinary(generator, "subtractOp");
			break;

		    case 3: // multiply
			emitBinary(generator, "multiplyOp");
			break;

		    case 4: // divide
			emitBinary(generator, "divOp");
			break;

		    case 5: // integer divide
			emitBinary(generator, "idivOp");
			break;

		    case 6: // modulus
			emitBinary(generator, "modOp");
			break;

		    default:
			break;
		}
		break;

	    case 6: // UNARY_EXPR
		// children[0] carries the sign: node type 8 selects unaryPlusOp and any other type selects
		// unaryMinusOp. Only children[1] is written as the operand, and the sign node itself never
		// appears in the output.
		if (((TypedNode)children[0]).getNodeType() == 8) {
		    generator.startElement("unaryPlusOp");
		    generator.startElement("operand");
		    children[1].dumpSAX(generator);
		    generator.endElement("operand");
		    generator.endElement("unaryPlusOp");
		} else {
		    generator.startElement("unaryMinusOp");
		    generator.startElement("operand");
		    children[1].dumpSAX(generator);
		    generator.endElement("operand");
		    generator.endElement("unaryMinusOp");
		}
		break;

	    case 7: // SET_EXPR
		switch (exprSubtype) {
		    case 1: // union
		    // Subtypes 1 and 2 produce the same unionOp element. With no default branch, any other
		    // subtype writes nothing.
		    case 2: // union
			emitBinary(generator, "unionOp");
			break;

		    case 3: // intersect
			emitBinary(generator, "intersectOp");
			break;

		    case 4: // except
			emitBinary(generator, "exceptOp");
			break;
		}
		break;

	    case 8: // SEQUENCE_EXPR
		// Unlike ExprList, the sequenceExpr wrapper is written whatever the child count, so one
		// child or none still gets it.
		generator.startElement("sequenceExpr");
                dumpChildren(generator);
		generator.endElement("sequenceExpr");
		break;

	    case 9: // PATH_EXPR
		// emitPath writes the path's contents, and this case adds the pathExpr wrapper around
		// them.
		generator.startElement("pathExpr");
		emitPath(generator);
		generator.endElement("pathExpr");
		break;

	    case 10: // PRIMARY_EXPR
		// children[0] is the base expression and each later child becomes its own predicate
		// element; a node with three children yields the base followed by two predicates.
		generator.startElement("predicatedExpr");
		children[0].dumpSAX(generator);
                for (int iCnt=1; iCnt < getChildCount(); iCnt ++) {
		    generator.startElement("predicate");
                    children[iCnt].dumpSAX(generator);
		    generator.endElement("predicate");
                }
		generator.endElement("predicatedExpr");
		break;

	    case 11: // any kind test
		generator.startElement("anyKindTest");
		generator.endElement("anyKindTest");
		break;

	    case 12: // text test
		generator.startElement("textTest");
		generator.endElement("textTest");
		break;

	    case 13: // comment test
		generator.startElement("commentTest");
		generator.endElement("commentTest");
		break;

	    case 14: // name test
                // No wrapper is written here, so the name test's children appear directly in the
                // enclosing step.
                dumpChildren(generator);
		break;

	    case 15: // element test
		generator.startElement("elementTest");
                // The first child is wrapped in elementName and later children are written bare. A
                // node with no children still writes an empty elementTest.
                if (children != null && children.length > 0) {
		    generator.startElement("elementName");
		    children[0].dumpSAX(generator);
		    generator.endElement("elementName");

                    for (int iCnt=1; iCnt < children.length; iCnt ++) {
                        children[iCnt].dumpSAX(generator);
                    }
                }
		generator.endElement("elementTest");
		break;

	    case 16: // pi test
		generator.startElement("piTest");
                dumpChildren(generator);
                generator.endElement("piTest");
		break;

	    case 17: // document test
		generator.startElement("documentTest");
		dumpChildren(generator);
		generator.endElement("documentTest");
		break;

	    case 18: // any item type
		generator.startElement("anyItemType");
		generator.endElement("anyItemType");
		break;
                                            
	    case 19: // attribute test
		generator.startElement("attributeTest");
                // Same shape as the element test: the first child is wrapped in attributeName, the
                // rest are bare, and with no children an empty attributeTest is written.
                if (children != null && children.length > 0) {
		    generator.startElement("attributeName");
		    children[0].dumpSAX(generator);
		    generator.endElement("attributeName");

                    for (int iCnt=1; iCnt < children.length; iCnt ++) {
                        children[iCnt].dumpSAX(generator);
                    }
                }
		generator.endElement("attributeTest");
		break;

	    case 20: // instance of expr
		// The operand, children[0], goes in argExpr and the type, children[1], is written bare
		// after it. Cases 21 to 23 use the same two-slot shape.
		generator.startElement("instanceOfExpr");
		generator.startElement("argExpr");
		children[0].dumpSAX(generator);
		generator.endElement("argExpr");
                children[1].dumpSAX(generator);
		generator.endElement("instanceOfExpr");
		break;

	    case 21: // treat expr
		generator.startElement("treatExpr");
		generator.startElement("argExpr");
		children[0].dumpSAX(generator);
		generator.endElement("argExpr");
                children[1].dumpSAX(generator);
		generator.endElement("treatExpr");
		break;

	    case 22: // castable expr
		generator.startElement("castableExpr");
                generator.startElement("argExpr");
                children[0].dumpSAX(generator);
		generator.endElement("argExpr");
                children[1].dumpSAX(generator);
		generator.endElement("castableExpr");
		break;

	    case 23: // cast expr
		generator.startElement("castExpr");
		generator.startElement("argExpr");
		children[0].dumpSAX(generator);
		generator.endElement("argExpr");
                children[1].dumpSAX(generator);
		generator.endElement("castExpr");
		break;

	    case 24: // typeswitch
		generator.startElement("typeswitchExpr");
		generator.startElement("argExpr");
		children[0].dumpSAX(generator);
		generator.endElement("argExpr");
                
                // After the operand, each remaining child is written bare in order.
                for(int i = 1; i < children.length; i++) {
                    children[i].dumpSAX(generator);
                }
                
		generator.endElement("typeswitchExpr");
		break;

	    case 25: // validate expr
		generator.startElement("validateExpr");
                // With two or more children, children[0] is written first and children[1] becomes
                // the argument, so a third child would not be written. With exactly one child,
                // that child is the argument.
                if ( children.length > 1 ) {
                    children[0].dumpSAX(generator);
                    generator.startElement("argExpr");
                    children[1].dumpSAX(generator);
                    generator.endElement("argExpr");
                }
                else {
                    generator.startElement("argExpr");
                    children[0].dumpSAX(generator);
                    generator.endElement("argExpr");
                }
		generator.endElement("validateExpr");
		break;
                                            
	    case 26: // comment constructor
		// The literal is written as a computed comment whose argument is a computed text
		// constructor holding a string constant. children[0] must be a LiteralNode. Null children
		// writes an empty value but keeps the full nesting.
		generator.startElement("computedCommentConstructor");
		generator.startElement("argExpr");
		
		generator.startElement("computedTextConstructor");
		generator.startElement("argExpr");
		generator.startElement("stringConstantExpr");
		generator.startElement("value");
                if (children == null) {
		    generator.characters("");
                }
                else {
		    generator.characters(((LiteralNode)children[0]).getValue());
                }
		generator.endElement("value");
		generator.endElement("stringConstantExpr");
		generator.endElement("argExpr");
		generator.endElement("computedTextConstructor");

		generator.endElement("argExpr");
		generator.endElement("computedCommentConstructor");
		break;

	    case 27: // CDATA section

		// emitted as a text constructor using the content as literal string
                if (children != null) {
 		    generator.startElement("computedTextConstructor");
		    generator.startElement("argExpr");
		    generator.startElement("stringConstantExpr");
		    generator.startElement("value");
		    generator.characters(((LiteralNode)children[0]).getValue());
		    generator.endElement("value");
		    generator.endElement("stringConstantExpr");
		    generator.endElement("argExpr");
		    generator.endElement("computedTextConstructor");
                }
		break;

	    case 28: // computed comment constructor
		generator.startElement("computedCommentConstructor");
                generator.startElement("argExpr");
                dumpChildren(generator);
                generator.endElement("argExpr");
		generator.endElement("computedCommentConstructor");
		break;

	    case 29: // computed text constructor
		generator.startElement("computedTextConstructor");
                generator.startElement("argExpr");
                dumpChildren(generator);
                generator.endElement("argExpr");
		generator.endElement("computedTextConstructor");
		break;

	    case 30: // computed document constructor
		generator.startElement("computedDocumentConstructor");
                generator.startElement("argExpr");
                dumpChildren(generator);
                generator.endElement("argExpr");
		generator.endElement("computedDocumentConstructor");
		break;

	    case 31: // ordered expression
		generator.startElement("orderedExpr");
                generator.startElement("argExpr");
                dumpChildren(generator);
                generator.endElement("argExpr");
		generator.endElement("orderedExpr");
		break;

	    case 32: // unordered expression
		generator.startElement("unorderedExpr");
                generator.startElement("argExpr");
                dumpChildren(generator);
                generator.endElement("argExpr");
		generator.endElement("unorderedExpr");
		break;

	    case 33: // schema element test
                // Takes the QName from the first child of children[0] and passes it with the
                // element name to ElementWriter.writeNamed. children[0] must be a TypedNode whose
                // first child is a QNameNode, or the casts throw.
                TypedNode elementName = (TypedNode)children[0];
                QNameNode qname = (QNameNode)elementName.children[0];
                ElementWriter.writeNamed(generator, qname.getQname(), "schemaElementTest");
		break;

	    case 34: // schema attribute test
                // Same lookup as the schema element test, with the attribute element name.
                TypedNode attributeName = (TypedNode)children[0];
                QNameNode attributeQName = (QNameNode)attributeName.children[0];
                ElementWriter.writeNamed(generator, attributeQName.getQname(), "schemaAttributeTest");
		break;

	    case 35: // extension expression 
		generator.startElement("extensionExpr");
		// Each child is wrapped in argExpr unless it is a TypedNode of node type 71, which is
		// written bare; the instanceof check guards the cast.
		for(int i = 0; i < children.length; i++) {
                    // a child node of type 71 is not wrapped in argExpr
                    if(children[i] instanceof TypedNode) {
                        if(((TypedNode)children[i]).getNodeType() == 71) {
                            children[i].dumpSAX(generator);
                            continue;
                        }
                    }
		    generator.startElement("argExpr");
                    children[i].dumpSAX(generator);
		    generator.endElement("argExpr");
		}
		generator.endElement("extensionExpr");
		break;

	    case 36: // query body
                generator.startElement("queryBody");
                dumpChildren(generator);
                generator.endElement("queryBody");
                break;

	    case 37: // filter expr
		// Only children[0] goes inside filterExpr. With exactly two children, the second is
		// written after filterExpr has closed, as its sibling; any other count writes only the
		// first child.
		generator.startElement("filterExpr");
		children[0].dumpSAX(generator);
                if ( getChildCount() == 2 ) {
		    generator.endElement("filterExpr");
		    children[1].dumpSAX(generator);
                }
                else {
		    generator.endElement("filterExpr");
                }
		break;

	    case 38: // step expr
		generator.startElement("stepExpr");
		// An explicit child axis is added unless the first child is a name test (type 14), an
		// ExprNode that reports a parent axis, or a filter expression (type 37). For example, a
		// step whose first child is an any-kind test (type 11) writes xpathAxis "child" before
		// anyKindTest.
		if((!(children[0] instanceof ExprSingle) 
		    || ((ExprSingle)children[0]).exprType != 14) 
		   && (!(children[0] instanceof ExprNode) 
		       || !((ExprNode)children[0]).isParentAxis()) 
		   && (!(children[0] instanceof ExprSingle) 
		       || ((ExprSingle)children[0]).exprType != 37)) 
		{
		    generator.startElement("xpathAxis");
		    generator.characters("child");
		    generator.endElement("xpathAxis");
		}
                dumpChildren(generator);
		generator.endElement("stepExpr");
		break;

	    case 39:
		// All children are written in order inside a single predicates element.
		generator.startElement("predicates");
                dumpChildren(generator);
		generator.endElement("predicates");
		break;

	    case 40: // if expression: condition, then and else branches
		// Exactly three slots are read: the condition, then the then and else branches; a fourth
		// child would not be written.
		generator.startElement("ifThenElseExpr");
		generator.startElement("ifClause");
		children[0].dumpSAX(generator);
		generator.endElement("ifClause");
		generator.startElement("thenClause");
		children[1].dumpSAX(generator);
		generator.endElement("thenClause");
		generator.startElement("elseClause");
		children[2].dumpSAX(generator);
		generator.endElement("elseClause");
		generator.endElement("ifThenElseExpr");
		break;

	    case 41: // FLWOR expression: its clauses, the return clause last
		generator.startElement("flworExpr");
		dumpChildren(generator);
		generator.endElement("flworExpr");
		break;

	    default:
		// Any type outside 1 to 41 reaches here, including 0 on a node whose type was never set.
		throw new XQException(generator.mesg.getMessage2("XQE-0001", "ExprSingle:dumpSAX; unknown type:", Integer.toString(exprType)));
	}
    }

    /**
     * Older XQueryX layout. Operators become named function elements, and most other types wrap
     * all their children under one element named for the type. Types 36 to 39 reach the default
     * and throw.
     */
    private void dumpDraftSAX(XQXGen generator) {
	switch(exprType) {
	    case 1:
		// emitFunction passes every child as an argument of the named function, so operand count
		// is not checked here.
		emitFunction(generator, "OR");
		break;

	    case 2:
		emitFunction(generator, "AND");
		break;

	    case 3:
		switch (exprSubtype) {
		    case 1:
			emitFunction(generator, "EQUALS");
			break;

		    case 2:
			emitFunction(generator, "NOT-EQUALS");
			break;

		    case 3:
			emitFunction(generator, "LESSER-THAN");
			break;

		    case 4:
			emitFunction(generator, "LESSER-THAN-EQUALS");
			break;

		    case 5:
			emitFunction(generator, "GREATER-THAN");
			break;

		    case 6:
			emitFunction(generator, "GREATER-THAN-EQUALS");
			break;

		    case 7:
			emitFunction(generator, "VALUE-COMPARISON-EQ");
			break;

		    case 8:
			emitFunction(generator, "VALUE-COMPARISON-NE");
			break;

		    case 9:
			emitFunction(generator, "VALUE-COMPARISON-LT");
			break;

		    case 10:
			emitFunction(generator, "VALUE-COMPARISON-LE");
			break;

		    case 11:
			emitFunction(generator, "VALUE-COMPARISON-GT");
			break;

		    case 12:
			emitFunction(generator, "VALUE-COMPARISON-GE");
			break;

		    case 13:
			emitFunction(generator, "ORDER-COMPARISON-LTLT");
			break;

		    case 14:
			emitFunction(generator, "ORDER-COMPARISON-GTGT");
			break;

		    case 15:
			emitFunction(generator, "NODE-COMPARISON-IS");
			break;

		    case 16:
			emitFunction(generator, "NODE-COMPARISON-ISNOT");
			break;

		    default:
			break;
		}
		break;

	    case 4:
		// The range is written as function TO, with start and end children as arguments.
		emitFunction(generator, "TO");
		break;

	    case 5:
		switch (exprSubtype) {
		    case 1:
			emitFunction(generator, "PLUS");
			break;

		    case 2:
			emitFunction(generator, "MINUS");
			break;

		    case 3:
			emitFunction(generator, "MULTIPLY");
			break;

		    case 4:
			emitFunction(generator, "DIVIDE");
			break;

		    case 5:
			emitFunction(generator, "IDIVIDE");
			break;

		    case 6:
			emitFunction(generator, "MOD");
			break;

		    default:
			break;
		}
		break;

	    case 6:
		// Here the sign node is written along with the operand, unlike the newer layout, which
		// turns the sign into the element name.
		generator.startElement("unaryExpr");
		dumpChildren(generator);
		generator.endElement("unaryExpr");
		break;

	    case 7:
		switch (exprSubtype) {
		    case 1:
		    case 2:
			emitFunction(generator, "UNION");
			break;

		    case 3:
			emitFunction(generator, "INTERSECT");
			break;

		    case 4:
			emitFunction(generator, "EXCEPT");
			break;

		    default:
			break;
		}
		break;

	    case 8:
		// An empty sequence writes an empty exprlist. Otherwise children are written with no
		// wrapper; the return has the same effect as break, since nothing follows the switch.
		if (getChildCount() == 0) {
		    generator.startElement("exprlist");
		    generator.endElement("exprlist");
		    return;
		}
		dumpChildren(generator);
		break;

	    case 9:
		emitPath(generator);
		break;

	    case 10:
		generator.startElement("predicatedExpr");
		// A step in parentheses is filtered in document order, as ./step is; a step's own
		// predicates count along its axis.
		ParseNode base = children[0];
		// Matches a base that is a sequence (type 8) with exactly one child, that child being a
		// name test (type 14). Such a base is written inside xpathStep step=SLASH after an empty
		// dot, before any predicates.
		boolean step = base instanceof ExprSingle && ((ExprSingle)base).exprType == 8
		    && base.getChildCount() == 1 && base.getChild(0) instanceof ExprSingle
		    && ((ExprSingle)base.getChild(0)).exprType == 14;
		if (step) {
		    generator.startElement("xpathStep", XQXGen.newAttributes("step", "SLASH"));
		    generator.startElement("dot");
		    generator.endElement("dot");
		}
		base.dumpSAX(generator);
		if (step)
		    generator.endElement("xpathStep");
                // Predicates come after the optional xpathStep has closed, so they apply to the
                // whole base.
                for (int iCnt=1; iCnt < getChildCount(); iCnt ++) {
		    generator.startElement("predicate");
                    children[iCnt].dumpSAX(generator);
		    generator.endElement("predicate");
                }
		generator.endElement("predicatedExpr");
		break;

	    case 11:
		generator.startElement("anyKindTest");
		generator.endElement("anyKindTest");
		break;

	    case 12:
		generator.startElement("textTest");
		generator.endElement("textTest");
		break;

	    case 13:
		generator.startElement("commentTest");
		generator.endElement("commentTest");
		break;

	    case 14:
		generator.startElement("nameWithAxis");
		dumpChildren(generator);
		generator.endElement("nameWithAxis");
		break;

	    case 15:
		generator.startElement("elementTest");
		dumpChildren(generator);
		generator.endElement("elementTest");
		break;

	    case 16:
		generator.startElement("piTest");
		dumpChildren(generator);
		generator.endElement("piTest");
		break;

	    case 17:
		generator.startElement("documentTest");
		dumpChildren(generator);
		generator.endElement("documentTest");
		break;

	    case 18:
		generator.startElement("anyItemType");
		generator.endElement("anyItemType");
		break;

	    case 19:
		generator.startElement("attributeTest");
		dumpChildren(generator);
		generator.endElement("attributeTest");
		break;

	    case 20:
		generator.startElement("instanceOfExpr");
		dumpChildren(generator);
		generator.endElement("instanceOfExpr");
		break;

	    case 21:
		generator.startElement("treatExpr");
		dumpChildren(generator);
		generator.endElement("treatExpr");
		break;

	    case 22:
		generator.startElement("castableExpr");
		dumpChildren(generator);
		generator.endElement("castableExpr");
		break;

	    case 23:
		generator.startElement("castExpr");
		dumpChildren(generator);
		generator.endElement("castExpr");
		break;

	    case 24:
		generator.startElement("typeswitchExpr");
		dumpChildren(generator);
		generator.endElement("typeswitchExpr");
		break;

	    case 25:
		generator.startElement("validateExpr");
		dumpChildren(generator);
		generator.endElement("validateExpr");
		break;

	    case 26:
		// The literal text of children[0] becomes the xmlComment content, or an empty string when
		// there are no children.
		generator.startElement("xmlComment");
		if (children == null) {
		    generator.characters("");
		} else {
		    generator.characters(((LiteralNode)children[0]).getValue());
		}
		generator.endElement("xmlComment");
		break;

	    case 27:
		// Unlike the newer layout, null children still write an xmlCDataSection, here with empty
		// content.
		generator.startElement("xmlCDataSection");
		if (children != null) {
		    generator.characters(((LiteralNode)children[0]).getValue());
		} else {
		    generator.characters("");
		}
		generator.endElement("xmlCDataSection");
		break;

	    case 28:
		generator.startElement("computedXmlComment");
		dumpChildren(generator);
		generator.endElement("computedXmlComment");
		break;

	    case 29:
		generator.startElement("computedText");
		dumpChildren(generator);
		generator.endElement("computedText");
		break;

	    case 30:
		generator.startElement("computedDocument");
		dumpChildren(generator);
		generator.endElement("computedDocument");
		break;

	    case 31:
		generator.startElement("orderedExpr");
		dumpChildren(generator);
		generator.endElement("orderedExpr");
		break;

	    case 32:
		generator.startElement("unorderedExpr");
		dumpChildren(generator);
		generator.endElement("unorderedExpr");
		break;

	    case 33:
		generator.startElement("schemaElementTest");
		dumpChildren(generator);
		generator.endElement("schemaElementTest");
		break;

	    case 34:
		generator.startElement("schemaAttributeTest");
		dumpChildren(generator);
		generator.endElement("schemaAttributeTest");
		break;

	    case 35:
		generator.startElement("extensionExpr");
		dumpChildren(generator);
		generator.endElement("extensionExpr");
		break;

	    case 40:
		generator.startElement("ifThenElseExpr");
		dumpChildren(generator);
		generator.endElement("ifThenElseExpr");
		break;

	    case 41:
		// The draft layout names the FLWOR element flwr and writes the clauses inside it
		// unchanged.
		generator.startElement("flwr");
		dumpChildren(generator);
		generator.endElement("flwr");
		break;

	    default:
		throw new XQException(generator.mesg.getMessage2("XQE-0001", "ExprSingle:dumpSAX; unknown type:", Integer.toString(exprType)));
	}
    }

    /**
     * Writes a function element whose name attribute is the given operator name, with every child
     * dumped inside it in order.
     */
    private void emitFunction(XQXGen generator, String name) {
	generator.startElement("function", 
                              XQXGen.newAttributes("name", name));
	dumpChildren(generator);
	generator.endElement("function");
    }

    /**
     * Reads only children[0] and children[1], so the node needs at least two children, and any
     * further children are not written.
     */
    private void emitBinary(XQXGen generator, String name) {

	generator.startElement(name);
	generator.startElement("firstOperand");
	children[0].dumpSAX(generator);
	generator.endElement("firstOperand");
	generator.startElement("secondOperand");
	children[1].dumpSAX(generator);
	generator.endElement("secondOperand");
	generator.endElement(name);

    }

    /**
     * Builds indent plus the kind name from NodeTypeNames, appending exprType and exprSubtype only
     * when non-zero. For example, type 5 with subtype 3 appends " : exprType = 5 : exprSubtype =
     * 3", and the byte values print as plain numbers.
     */
    @Override
    public String describe(String indent) {
	String desc = indent + NodeTypeNames.names[kind];

	if (exprType != 0) {
	    desc += " : exprType = " + exprType;
	}

	if (exprSubtype != 0) {
	    desc += " : exprSubtype = " + exprSubtype;
	}

	return desc;
    }
    
    /**
     * Static, so it reads XPath.xqueryx2005 itself rather than trusting the caller's branch. The
     * newer layout gets an empty rootExpr, and the draft layout gets a call to fn:root on the
     * context item (dot).
     */
    private static void emitRoot(XQXGen gen) {
    	// Outside the JServer VM the fn:root() call is wrapped in a treat
    	// expression with a document test.
    	boolean cast = !System.getProperty("java.vm.name").equals("JServer VM");
    	
    	if(XPath.xqueryx2005) {
    	    gen.startElement("rootExpr");
            gen.endElement("rootExpr");
    	}
    	else {
            if(cast)
                gen.startElement("treatExpr");
            
            gen.startElement("functionCall", 
                    XQXGen.newAttributes("name", "fn:root"));
            gen.startElement("dot");
            gen.endElement("dot");
            gen.endElement("functionCall");
    		
            if(cast) {
                gen.startElement("sequenceType");
                gen.startElement("documentTest");
                gen.endElement("documentTest");
                gen.endElement("sequenceType");
                gen.endElement("treatExpr");
            }
    	}
    }
    
    /**
     * Children follow a fixed pattern: an optional leading separator TypedNode in children[0],
     * then the steps in children[1]. A lone TypedNode child means a bare root path.
     */
    private void emitPath(XQXGen gen) {
	if(XPath.xqueryx2005) {
            // A single TypedNode child is the path "/" on its own, so only rootExpr is written.
            if ( children[0] instanceof TypedNode && children.length == 1) {
                gen.startElement("rootExpr");
                gen.endElement("rootExpr");
                return;
            }
		
            // Without a leading separator, only children[0] is written, and no root element is
            // added.
            if ( !(children[0] instanceof TypedNode) ) {
                children[0].dumpSAX(gen);
		return;
            }
                
            TypedNode node = (TypedNode)children[0];
            // Type 10 adds only the root. Type 11 also adds a descendant-or-self step over any
            // node before the steps. Any other type writes just children[1].
            if (node.getNodeType() == 10 ) {
                // path expr starts with /
                gen.startElement("rootExpr");
                gen.endElement("rootExpr");
            } else if (node.getNodeType() == 11 ) {
                // path expr starts with //
                gen.startElement("rootExpr");
                gen.endElement("rootExpr");

                gen.startElement("stepExpr");
                gen.startElement("xpathAxis");
                gen.characters("descendant-or-self");
                gen.endElement("xpathAxis");

                gen.startElement("anyKindTest");
                gen.endElement("anyKindTest");
                gen.endElement("stepExpr");
            }

                    
            children[1].dumpSAX(gen);
            return;
	} else {
            if ( children[0] instanceof TypedNode && children.length == 1) {
                emitRoot(gen);
                return;
            }
                
            // If children[1] is neither a PathExpr nor an ExprSingle, nothing is written for this
            // path.
            if ( children[0] instanceof TypedNode) {
                AttributesImpl comboAttr = null;
                
                TypedNode tnode = (TypedNode)children[0];
                if ( children[1] instanceof PathExpr ) {
                    PathExpr pexpr = (PathExpr)children[1];
                    TypedNode[] seps = pexpr.getSeparators();
                    ExprSingle[] steps = pexpr.getSteps();
                    
                    // Steps are nested left to right by opening one xpathStep per separator from
                    // seps[i-1] down to seps[1], then one more for the leading separator. For
                    // steps a, b, c, three xpathStep elements open, the root and a close the
                    // innermost, b closes the next, and c closes the outermost. seps[0] is never
                    // read, and the open and close counts only match when every separator read has
                    // type 10 or 11.
                    int i= steps.length;
                    for(int j=i-1; j>0; j--) {
                        if ( seps[j].getNodeType() == 10 ) {
                            comboAttr = XQXGen.newAttributes("step", "SLASH");
                            gen.startElement("xpathStep", comboAttr);
                        } else if ( seps[j].getNodeType() == 11 ) {
                            comboAttr = XQXGen.newAttributes("step", "SLASHSLASH");
                            gen.startElement("xpathStep", comboAttr);
                        }
                    }
                    
                    if ( tnode.getNodeType() == 10 ) {
                        comboAttr = XQXGen.newAttributes("step", "SLASH");
                    } else if ( tnode.getNodeType() == 11 ) {
                        comboAttr = XQXGen.newAttributes("step", "SLASHSLASH");
                    }
                    
                    gen.startElement("xpathStep", comboAttr);

                    // The root goes inside the innermost xpathStep, before the first step, so each
                    // closing step wraps everything written before it.
                    emitRoot(gen);
                    
                    for(int j=0; j<i; j++) {
                        steps[j].dumpSAX(gen);
                        gen.endElement("xpathStep");
                    }
                } else if ( children[1] instanceof ExprSingle ) {
                    if ( tnode.getNodeType() == 10 ) {
                        comboAttr = XQXGen.newAttributes("step", "SLASH");
                    } else if ( tnode.getNodeType() == 11 ) {
                        comboAttr = XQXGen.newAttributes("step", "SLASHSLASH");
                    }

                    // A single step gets one xpathStep that holds the root followed by that step.
                    gen.startElement("xpathStep", comboAttr);

                    emitRoot(gen);
                    children[1].dumpSAX(gen);
                    
                    gen.endElement("xpathStep");
                }
            }
	}
    }
}
