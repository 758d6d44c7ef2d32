package oracle.xquery.exec;

import java.util.HashMap;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.parser.TextUnescaper;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Implements an element node constructor.
 */

public final class ElementConstructor extends Expr {
    /** Name expression if this is a computed element constructor. Otherwise null. */
    Expr nameExpr;

    /**
     * Name if this is direct element constructor. 
     */
    private String localName;
	/**
	 * Set by the first resolveNamespaceUri call (SAXComp makes it for a direct constructor, in
	 * its static context); later calls return it without consulting the state again. "" when no
	 * namespace applies.
	 */
	private String resolvedNamespace;

    /**
     * If not null - maps namespace prefixes to namespace URIs.
     */
    HashMap namespaceBindings;

    /**
     * If not null - this constructor declared default element namespace.
     */
    String defaultNamespace;

    /**
     * Selects how the content is built: 2 uses buildContentWithAttributes, any other value buildContent.
     */
    private byte kind;

    /**
     * Set once processTextContent has run: the text literals are unescaped only once.
     */
    private boolean textProcessed;

    /**
     * The boundary-space policy where the constructor stands (a library module has its own).
     */
    private boolean preserveSpace;
    
    /**
     * Constructor for direct constructor.
     *
     * @param  kind 					The kind of the element constructor.
     * @param  local 					The local name of the element.
     * @param  children 				The children for the element constructor.
     * @param  namespaceBindings  		The bindings of namespaces.
     * @param  defaultNamespace			The namespace that has been declared as the default.
     */
    public ElementConstructor(byte kind, String local, Expr[] children, HashMap namespaceBindings, String defaultNamespace) {
        super(children);
        this.kind = kind;
        this.localName = local;
        this.namespaceBindings = namespaceBindings;
        this.defaultNamespace = defaultNamespace;
    }

    /**
     * Constructor for computed constructor
     */
    public ElementConstructor(byte kind, Expr nameExpr, Expr[] children, HashMap namespaceBindings, String defaultNamespace) {
        super(children);
        this.kind = kind;
        this.nameExpr = nameExpr;
        this.namespaceBindings = namespaceBindings;
        this.defaultNamespace = defaultNamespace;
    }

    /**
     * Leaves localName and nameExpr null and kind 0, so evaluation goes through buildContent and
     * createElement takes the document fragment branch.
     */
    public ElementConstructor() {
        super();
    }
    public final void setWhiteSpacePreserve(boolean preserve) {
        preserveSpace = preserve;
    }

    /**
     * Normalize the component subexpressions
     */
    @Override
    public final Expr normalize() {
        // nameExpr is not passed to super, so it is normalized here on its own.
        if (nameExpr != null) {
            nameExpr = nameExpr.normalize();
        }
        
        return super.normalize();
    }
    
    /**
     * Optimize the component subexpressions
     */
    @Override
    public final Expr optimize(OptimizeContext c) {
        // nameExpr is not passed to super, so it is optimized here on its own.
        if (nameExpr != null) {
            nameExpr = nameExpr.optimize(c);
        }        
        
        return super.optimize(c);
    }
    /**
     * Removes string literals consisting solely of whitespace unless whitespace is preserved,
     * and replaces the remaining string literals with processed copies.
     *
     * @param  state The query context.
     */
    private void processTextContent(QueryState state) {
        //Loop through the children, check to see if it's a whitespace-only string literal
        //If so, remove the child. Other string literals are processed and kept
        //in the child array.
        //Finally, set the array of children to the new array.
        Expr[] newChildren = new Expr[children.length];
        int numChildren = 0;

        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Literal) {
                // Primitive type 1 is the string case, as in Literal(String, int).
                if (((Literal)children[i]).getPrimitiveType() == 1) {
                    String text = ((Literal)children[i]).getString();
                    // The whitespace test runs on the raw text before unescaping, so an escaped
                    // space such as "&#x20;" is not whitespace-only and is kept.
                    if(!preserveSpace && text.trim().length() == 0) {
                        continue;
                    }
                    try {
                        text = TextUnescaper.unescape(text);
                    }catch (Exception e) {
                        throw new XQException(state.getMesg().getMessage0("XPST0003"), e.getMessage());
                    }
                    // Children are replaced in place, so the original array already holds the
                    // processed literals when nothing is removed.
                    children[i] = new Literal(text);
                }
            }
            newChildren[numChildren++] = children[i];
        }
        
        // No child was dropped, so the array is kept as it is.
        if (numChildren == children.length) {
            return;
        }
        
        children = new Expr[numChildren];
        System.arraycopy(newChildren,0,children,0,numChildren);
    }
    /** 
     * Evaluates this ElementConstructor Expression
     *
     * @param  state The query context
     * @return The sequence representing the results of this expression
     */
    @Override
    public final OXMLSequence evaluate(QueryState state) {
        if (kind == 2) {
            return buildContentWithAttributes(state);
        } else {
            return buildContent(state);
        }
    }

    /*
     * Construct the content of this node
     */
    private OXMLSequence buildContent(QueryState state)
    {
        //Create a new document, add the children and their contents to it
        //and return the new element
        XMLDocument smallDoc;
        XMLElement newElem;
        Text textNode = null;
        XMLNode node =null;
        int childCount = 0;
        boolean nonAttribute = false;
        
        smallDoc = new XMLDocument();
        smallDoc.setDocumentURI(state.getBaseURI());
        
        // Pushed before createElement so the element name and all children resolve prefixes
        // against this constructor's own declarations.
        if (namespaceBindings != null) {
            state.pushNamespaces(namespaceBindings);
        }
        
        if (defaultNamespace != null) {
            state.pushDefaultElemNS(defaultNamespace);
        }
        
        // Created after the pushes so resolveNamespaceUri sees this constructor's bindings and
        // default namespace.
        newElem = createElement(smallDoc, state);
        
        if (children != null) {
            if (!textProcessed) {
                processTextContent(state);
                textProcessed = true;
            }
            for (int i = 0; i < children.length; i++) {
                OXMLItem  childItem, result;
                OXMLSequence sequence;  
                                
                // Reset per child, so values of one child are space-separated but the next child's
                // first value is appended directly: children {1, 2} then {3} give "1 23".
                childCount = 0;
                sequence = children[i].evaluate(state);            					
                while (sequence.next()) {
                    childItem = sequence.getItem();
                              
                    // 90: the item is a node
                    if(childItem.getPrimitiveType() == 90) {
                        node = childItem.getNode();
                        int nodeType = node.getNodeType();
                        // An attribute after any other content raises XQTY0024.
                        if (nodeType == Node.ATTRIBUTE_NODE) {
                            // attributes must precede any other content
                            if (nonAttribute) {
                                throw new XQException(state.getMesg().getMessage0("XQTY0024"));
                            }
                        }else {
                            nonAttribute = true;
                        }
                        // Pending text is flushed before the node so the output keeps the input
                        // order.
                        if (textNode != null) {
                            // textNode has been modified - append it.
                            newElem.appendChild(textNode);
                            textNode = null;
                        }
                        copyNodeInto(smallDoc, node, newElem, state.isPreserveConstruction());
                    } else {
                        // An atomic value counts as non-attribute content, so a later attribute
                        // fails.
                        nonAttribute = true;
                        // Was a simple content, must be copied because
                        // the value will be modified
                        result = state.createItem();
                        result.copyItem(childItem);
                        XQueryUtils.convertItem(result, OXMLSequenceType.TSTRING);
                        String value = result.getString();
                        if (textNode == null) {
                            textNode = smallDoc.createTextNode(value);
                        } else {
                          
                            if (childCount != 0) {
                                textNode.appendData(" " + value); 
                            } else {
                                textNode.appendData(value);
                            }
                        }
                    }
                    childCount = 1; // further atomic values of the same child
                                    // are separated by a space
                }
            }
            if (textNode != null) {
                newElem.appendChild(textNode);
            }
        }           
        if (namespaceBindings != null) {
            state.popNamespaces();
        }
        if (defaultNamespace != null) {
            state.popDefaultElementNamespace();
        }
        // Merges adjacent text nodes, such as literal text next to a copied text node.
        XQueryUtils.mergeTextNodes(newElem);
        OXMLItem result = state.createItem(); 
        wrapResult(state, newElem, result);
        return state.createSequenceWithItem(result);
    }   

    /*
     * Constructs the content of this node without filtering text literals and
     * without pushing the default element namespace.
     */
    private OXMLSequence buildContentWithAttributes(QueryState state)     {
        //Create a new document, add the children and their contents to it
        //and return the new element
        XMLDocument smallDoc;
        XMLElement newElem;
        Text textNode = null;
        XMLNode node=null;
        boolean nonAttribute = false;
        
        smallDoc = new XMLDocument();
        smallDoc.setDocumentURI(state.getBaseURI());
        if (namespaceBindings != null) {
            state.pushNamespaces(namespaceBindings);
        }
        newElem = createElement(smallDoc, state);
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                OXMLItem result, childItem;

                OXMLSequence sequence =children[i].evaluate(state);                                 
                while (sequence.next()) {
                    childItem =sequence.getItem();
                                                                    
                    // 90: the item is a node
                    if(childItem.getPrimitiveType() == 90) {
                        node = childItem.getNode();
                        int nodeType = node.getNodeType();

                        // Same rule as in buildContent: once non-attribute content is seen, a
                        // further attribute raises XQTY0024.
                        if (nonAttribute) {
                            if (nodeType == Node.ATTRIBUTE_NODE) {
                                throw new XQException(state.getMesg().getMessage0("XQTY0024"));
                            }
                        }
                        if (!nonAttribute) {
                            if (nodeType != Node.ATTRIBUTE_NODE) {
                                nonAttribute = true;
                            }
                        }
                        
                        if (textNode != null) {
                            // textNode has been modified - append it.
                            newElem.appendChild(textNode);
                            textNode = null;
                        }
                        copyNodeInto(smallDoc, node, newElem, state.isPreserveConstruction());                          
                    } else {
                        nonAttribute = true;                          
                        // Was a simple content, must be copied because
                        // the value will be modified
                        result = state.createItem();
                        result.copyItem(childItem);
                        XQueryUtils.convertItem(result, OXMLSequenceType.TSTRING);
                        String value = result.getString();
                        if (textNode == null) {
                            textNode = smallDoc.createTextNode(value);
                        } else {
                            // There is no per-child reset here: every atomic value after the first
                            // since the last node is preceded by a space.
                            textNode.appendData(" " + value);
                        }
                    }
                }
                if (textNode != null) {
                    newElem.appendChild(textNode);
                }
            }
        }
        if (namespaceBindings != null) {
            state.popNamespaces();
        }
        XQueryUtils.mergeTextNodes(newElem);
        OXMLItem result= state.createItem();
        wrapResult(state, newElem, result);
        return state.createSequenceWithItem(result);
    }   

    private static void wrapResult(QueryState state, XMLElement newElem, OXMLItem result) {
        // With preserve construction, the item gets a node type built from the element's QName;
        // otherwise it gets only the node.
        if (state.isPreserveConstruction()) {
            QName qName = newElem.getQName();            
            result.setNode(OXMLSequenceType.createNodeType(qName,null,Node.ELEMENT_NODE, false, 1), newElem);
        } else {
            result.setNode(newElem);
        }
    }

    /**
     * Creates the element node when evaluated. If localName is not defined but nameExpr is - 
     * results of nameExpr.evaluate are used to create element.
     * 
     * @param  smallDoc The document that owns the new element.
     * @param  state The query context.
     * @return The new element, or a document fragment if neither a name nor a name expression is set.
     */
    private XMLElement createElement(XMLDocument smallDoc, QueryState state) {
        XMLElement resultNode = null;
        
        // With neither a name nor a name expression, the result is a document fragment.
        if (localName == null && nameExpr == null) {
            resultNode = (XMLElement)smallDoc.createDocumentFragment();            
        } else if (nameExpr != null) {
            OXMLSequence names = nameExpr.evaluate(state);
            QName qName;
            OXMLItem nameItem = null;
            // Only when hasAtomizeFlag is set is the name sequence atomized; that same sequence is
            // released once the element has been created.
            boolean atomized = nameExpr.hasAtomizeFlag();  
            OXMLSequence sequence = atomized ? names.atomize() : names;
            try {
                // The name must be exactly one item. XQExceptions pass through unchanged, and any
                // other failure becomes XPTY0004.
                nameItem = XQueryUtils.singleItemOrError(sequence);
            } catch (XQException e1) {
                throw e1;
            } catch (Exception e2) {
                throw new XQException(state.getMesg().getMessage0("XPTY0004"), e2);
            }

            // Types 0 and 1 are converted to a QName and then fall through to 18, which already
            // carries one. A failed conversion raises XQDY0074, and any other type raises
            // XPTY0004.
            switch(nameItem.getPrimitiveType() ) {
                case 0:
                case 1:
                    try {
                        nameItem = XQueryUtils.copyAndConvert(nameItem, OXMLSequenceType.TQNAME, state);
                    } catch (XQException e3) {
                        throw new XQException(state.getMesg().getMessage0("XQDY0074"), e3);
                    }
                /* fall-through */
                case 18:
                    qName = nameItem.getQName();
                    break;
                default:
                    throw new XQException(state.getMesg().getMessage0("XPTY0004"));
            }

            // The namespace comes from the QName, but the name is the lexical value, so a written
            // prefix is kept: "p:a" creates p:a.
            resultNode =(XMLElement) smallDoc.createElementNS(qName.getNamespaceURI(), nameItem.getLexicalValue());
            
            if(atomized) {
                state.releaseSequence(sequence);
            }
        } else {
            // Declarations become xmlns attributes: the default namespace as "xmlns", and a prefix
            // "p" as "xmlns:p". Their order follows HashMap iteration and is not defined.
            resultNode = (XMLElement)smallDoc.createElementNS(resolveNamespaceUri(state) ,localName);
            if (defaultNamespace != null) {
                resultNode.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, defaultNamespace);
            }
            if (namespaceBindings != null) {
                for (String prefix : (Set<String>)namespaceBindings.keySet()) {
                    String uri = (String)namespaceBindings.get(prefix);
                    resultNode.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE+":"+prefix, uri);
                }
            }
        }        
        resultNode.setPrimitiveTypeId(0);
        
        return resultNode;
    }
    
    /**
     * Returns the QName of a directly named element, otherwise null.
      */   
    
    public final QName getQName(QueryState state)
    {
        if (localName != null) {
            // The prefix is stripped for the local part, so "p:a" yields local name "a".
            // Resolution may raise XPST0081.
            return new QName(resolveNamespaceUri(state), XQueryUtils.localNameOf(localName));
        }
        return null;
    }

    private String resolveNamespaceUri(QueryState state) {
        if (resolvedNamespace != null) {
            return resolvedNamespace;
        }
        // Order of resolution: an explicit prefix through this constructor's bindings, then the
        // state (unknown raises XPST0081),
        // then this constructor's default namespace, then the state's default element namespace,
        // otherwise null.
        if (localName != null) {
            String prefix = XQueryUtils.prefixOf(localName);
            String ns = null;
            if (prefix != null && prefix != "") {
                ns = (namespaceBindings != null && namespaceBindings.containsKey(prefix))
                    ? (String)namespaceBindings.get(prefix) : state.resolveNamespacePrefix(prefix);
                if(ns == null) {
                    throw new XQException(state.getMesg().getMessage0("XPST0081"),
                            state.getMesg().getMessage1("XQE-0501", prefix));
                }
                if (ns == "") {
                    throw new XQException(XQMesg.getInstance().getMessage0("XQST0085"));
                }
            } else if (defaultNamespace != null) {
                ns = defaultNamespace;
            } else if (!state.emptyDefaultElemNS()) {
                ns = state.getDefaultElemNS();
            }
            resolvedNamespace = (ns == null) ? "" : ns;
        }
        return resolvedNamespace;
    }

    /**
     * Copies a node into the element being constructed.
     *
     * @param  doc The document that owns the new element.
     * @param  node The node to copy.
     * @param  newNode The element receiving the copy.
     * @param canChangeType Passed on to the copy operations.
     */
    private void copyNodeInto(XMLDocument doc, XMLNode node, XMLElement newNode, boolean canChangeType) { 
        switch(node.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                // Overwriting an existing attribute is not allowed.
                XMLAttr copy = null;
                if (!newNode.hasAttributeNS(((XMLAttr)node).getNamespaceURI(), ((XMLAttr)node).getLocalName())) {
                    copy = (XMLAttr)node.copyNode(doc, canChangeType);
                    newNode.setAttributeNodeNS(copy);
                } else {
                    throw new XQException(XQMesg.getInstance().getMessage0("XQDY0025"));
                }
                break;
            // Document and fragment nodes contribute their children.
            case Node.DOCUMENT_NODE:
            // Document and fragment nodes are flattened recursively, and their attributes face the
            // same duplicate check.
            case Node.DOCUMENT_FRAGMENT_NODE:
            	for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            		copyNodeInto(doc, (XMLNode)child, newNode, canChangeType);
            	}
            	break;
            default:
                // All other node kinds are copied into doc together with their namespaces and
                // appended.
                newNode.appendChild(XQueryUtils.copyNodeWithNamespaces(newNode,node,doc,canChangeType,true));
        }
    }
    
    final byte getKind() {
        return kind;
    }
    /**
     * Calls the relevent method of the Visitor object
     * 
     * @param v The Visitor object defined for this type of expression
     */
    @Override
    public final void acceptVisitor(Visitor v) {
        v.visitElementConstructor(this);
    }
}
