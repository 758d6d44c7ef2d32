/*
 * Turns one parse-tree node into XQueryX output by sending start-element, text and end-element
 * events to an XQXGen writer. The byte nodeType, set through setNodeType, picks what is written.
 * The static flag XPath.xqueryx2005 picks between a draft vocabulary and a 2005 one; they share
 * most type numbers but differ in element names, text and nesting. Many cases wrap the children or
 * pass them to dumpChildren, so a tree is written by recursion from the root down, while other
 * cases write a fixed element with no children. Any type value without a case in the chosen layout
 * throws an XQException.
 */
package oracle.xquery.parser;

import oracle.xquery.XQException;

import org.xml.sax.helpers.AttributesImpl;

/** Represents a parse tree node that carries a node type. */
public class TypedNode extends ParseNode {
    /** Kind of this node; selects the output written by dumpSAX. */
    byte nodeType;

    /**
     * Gets the value of nodeType.
     * 
     * @return the type of this node.
     */

    public final byte getNodeType() {
        return nodeType;
    }

    /**
     * Sets the nodeType.
     * 
     * @param t the type of this node.
     */
    public final void setNodeType(byte t) {
        // The value must match a case in dumpSAX for the layout in use. A parent order-modifier
        // node (type 27) also reads it through getNodeType and compares it with 28 to 31.
        nodeType = t;
    }

    /**
     * The id goes to ParseNode. nodeType keeps its default 0 until setNodeType runs, and 0 has no
     * case in either switch, so dumpSAX on such a node throws.
     */
    public TypedNode(int id) {
        super(id);
    }

    /**
     * Writes out the XML representation for this node and its descendents.
     * 
     * @param writer the XML writer
     */

    @Override
    public void dumpSAX(XQXGen writer) {
      // Draft defaults for the order modifier. With no modifier children, the draft output still
      // writes ASCENDING, DEFAULT and the literal text "null" as the collation. The 2005 branch
      // resets all three to null before it scans the children.
      String order = "ASCENDING";
      String emptyOrder = "DEFAULT";
      String collation = "null";

      // Holds the nodeType of each child examined by the order-modifier loops, so it is read only
      // once per child.
      byte type;

      // Draft XQueryX output
      if (!XPath.xqueryx2005) {
        // Draft layout. Axes keep their "::" suffix and the attribute axis is written as "@", and
        // several declarations carry their setting in a value attribute rather than as element
        // text.
        switch (nodeType) {
          case 1:
            writer.startElement("query");
            dumpChildren(writer);
            writer.endElement("query");
            break;
          case 2:
            writer.startElement("prolog");
            dumpChildren(writer);
            writer.endElement("prolog");
            break;
          case 3:
            writer.startElement("paramList");
            dumpChildren(writer);
            writer.endElement("paramList");
            break;
          case 4:
            writer.startElement("external");
            writer.endElement("external");
            break;
          case 5:
            writer.startElement("occurrenceIndicator");
            writer.characters("*");
            writer.endElement("occurrenceIndicator");
            break;
          case 6:
            writer.startElement("occurrenceIndicator");
            writer.characters("+");
            writer.endElement("occurrenceIndicator");
            break;
          case 7:
            writer.startElement("occurrenceIndicator");
            writer.characters("?");
            writer.endElement("occurrenceIndicator");
            break;
          case 8:
            writer.startElement("unarySign");
            writer.characters("+");
            writer.endElement("unarySign");
            break;
          case 9:
            writer.startElement("unarySign");
            writer.characters("-");
            writer.endElement("unarySign");
            break;
          case 12:
            writer.startElement("xpathAxis");
            writer.characters("child::");
            writer.endElement("xpathAxis");
            break;
          case 13:
            writer.startElement("xpathAxis");
            writer.characters("descendant::");
            writer.endElement("xpathAxis");
            break;
          case 14:
            writer.startElement("xpathAxis");
            writer.characters("@");
            writer.endElement("xpathAxis");
            break;
          case 15:
            writer.startElement("xpathAxis");
            writer.characters("self::");
            writer.endElement("xpathAxis");
            break;
          case 16:
            writer.startElement("xpathAxis");
            writer.characters("descendant-or-self::");
            writer.endElement("xpathAxis");
            break;
          case 17:
            writer.startElement("xpathAxis");
            writer.characters("parent::");
            writer.endElement("xpathAxis");
            break;
          case 18:
            writer.startElement("xpathAxis");
            writer.characters("following::");
            writer.endElement("xpathAxis");
            break;
          case 19:
            writer.startElement("xpathAxis");
            writer.characters("following-sibling::");
            writer.endElement("xpathAxis");
            break;
          case 20:
            writer.startElement("xpathAxis");
            writer.characters("ancestor::");
            writer.endElement("xpathAxis");
            break;
          case 21:
            writer.startElement("xpathAxis");
            writer.characters("ancestor-or-self::");
            writer.endElement("xpathAxis");
            break;
          case 22:
            writer.startElement("xpathAxis");
            writer.characters("preceding::");
            writer.endElement("xpathAxis");
            break;
          case 23:
            writer.startElement("xpathAxis");
            writer.characters("preceding-sibling::");
            writer.endElement("xpathAxis");
            break;
          // In the draft layout an order spec adds no element of its own: the expression and
          // modifier children are written directly. The 2005 layout wraps them in orderBySpec.
          case 26:
            dumpChildren(writer);
            break;
          case 27:
            // A null children array leaves all three defaults in place, so the modifier element is
            // still written in full.
            if (children != null) {
              for (int i = 0; i < children.length; i++) {
                // QNameNode is itself a TypedNode, so this test must come first. In the reverse
                // order a collation name would be read as a node type and its text lost.
                if (children[i] instanceof QNameNode) {
                  collation = ((QNameNode)children[i]).getQname();
                }
                else {
                  if (children[i] instanceof TypedNode) {
                    // Later children override earlier ones. For example, children typed 28 then 29
                    // leave order as DESCENDING. A TypedNode with any other type is skipped
                    // without effect.
                    if ((type = ((TypedNode)children[i]).getNodeType()) == 28)
                      order = "ASCENDING";
                    else if (type == 29)
                      order = "DESCENDING";
                    else if (type == 30)
                      emptyOrder = "EMPTY_GREATEST";
                    else if (type == 31)
                      emptyOrder = "EMPTY_LEAST";
                  }
                  else {
                    // Reached only for a child that is neither a QNameNode nor a TypedNode. The
                    // message key XQE-0004 is filled in with this class's name.
                    throw new XQException(
                              writer.mesg.getMessage1("XQE-0004",this.getClass().getName()));
                  }
                }
              }
            }
            // For children [TypedNode 29, QNameNode "c"], this writes order DESCENDING, emptyOrder
            // DEFAULT and orderCollation c.
            writer.startElement("orderModifier");
            writer.startElement("order");
            writer.characters(order);
            writer.endElement("order");
            writer.startElement("emptyOrder");
            writer.characters(emptyOrder);
            writer.endElement("emptyOrder");
            writer.startElement("orderCollation");
            writer.characters(collation);
            writer.endElement("orderCollation");
            writer.endElement("orderModifier");
            break;
          case 32:
            dumpChildren(writer);
            break;
          case 33:
            // The whitespace setting travels as a value attribute of "true" (33) or "false" (34).
            // The 2005 layout writes it as element text instead.
            writer.startElement("xmlspaceDecl", XQXGen.newAttribute("value", "true"));
            writer.endElement("xmlspaceDecl");
            break;
          case 34:
            writer.startElement("xmlspaceDecl", XQXGen.newAttribute("value", "false"));
            writer.endElement("xmlspaceDecl");
            break;
          case 40:
            writer.startElement("sequenceType");
            dumpChildren(writer);
            writer.endElement("sequenceType");
            break;
          case 41:
            writer.startElement("emptySequenceType");
            writer.endElement("emptySequenceType");
            break;
          case 43:
            writer.startElement("nodeName");
            dumpChildren(writer);
            writer.endElement("nodeName");
            break;
          case 44:
            writer.startElement("typeName");
            dumpChildren(writer);
            writer.endElement("typeName");
            break;
          case 45:
            writer.startElement("nillable");
            writer.endElement("nillable");
            break;
          case 46:
            writer.startElement("QName");
            writer.characters("*");
            writer.endElement("QName");
            break;
          case 47:
            writer.startElement("typeswitchExprCaseClause");
            writer.startElement("typeswitchCaseVariable");
              // Needs a non-null children array whose last entry is the clause's result
              // expression. With three children, the first two go inside typeswitchCaseVariable.
              // With any other count, only the first does, and with two children that first one is
              // the only part written before the result.
              if(children.length==3)
              {
                children[0].dumpSAX(writer);
                children[1].dumpSAX(writer);
              }
              else
              {
                children[0].dumpSAX(writer);
              }
            writer.endElement("typeswitchCaseVariable");
            // The result expression is always the last child and is written after the variable
            // element closes. A single child is therefore written twice, once inside the variable
            // element and once here.
            children[children.length-1].dumpSAX(writer);
            writer.endElement("typeswitchExprCaseClause");
            break;
          case 48:
            writer.startElement("typeswitchExprDefaultClause");
              // Two children means a variable comes before the result. With one child only the
              // result is written, and the variable element is left out entirely.
              if(children.length==2)
              {
                writer.startElement("typeswitchDefaultVariable");
                children[0].dumpSAX(writer);
                writer.endElement("typeswitchDefaultVariable");
              }
            children[children.length-1].dumpSAX(writer);
            writer.endElement("typeswitchExprDefaultClause");

            break;
          case 49:
            writer.startElement("externalDefinition");
            writer.endElement("externalDefinition");
            break;
          case 50:
            writer.startElement("singleType");
            dumpChildren(writer);
            writer.endElement("singleType");
            break;
          case 51:
            writer.startElement("typeDeclaration");
            dumpChildren(writer);
            writer.endElement("typeDeclaration");
            break;
          case 52:
            writer.startElement("validationContext");
            dumpChildren(writer);
            writer.endElement("validationContext");
            break;
          case 54:
            writer.startElement("schemaImport");
            dumpChildren(writer);
            writer.endElement("schemaImport");
            break;
          case 55:
            writer.startElement("defaultElementNamespace");
            writer.endElement("defaultElementNamespace");
            break;
          case 56:
            writer.startElement("libraryModule");
            dumpChildren(writer);
            writer.endElement("libraryModule");
            break;
          case 57:
            writer.startElement("moduleDecl");
            writer.endElement("moduleDecl");
            break;
          case 58:
            writer.startElement("moduleImport");
            dumpChildren(writer);
            writer.endElement("moduleImport");
            break;
          case 59:
            writer.startElement("orderingDecl", XQXGen.newAttribute("value", "ordered"));
            writer.endElement("orderingDecl");
            break;
          case 60:
            writer.startElement("orderingDecl", XQXGen.newAttribute("value", "unordered"));
            writer.endElement("orderingDecl");
            break;
          case 61:
            writer.startElement("nodeDecl", XQXGen.newAttribute("value", "byvalue"));
            writer.endElement("nodeDecl");
            break;
          case 62:
            writer.startElement("nodeDecl", XQXGen.newAttribute("value", "byref"));
            writer.endElement("nodeDecl");
            break;
          case 63:
            writer.startElement("copyNamespacesDecl", XQXGen.newAttribute("value", "preserve_inherit"));
            writer.endElement("copyNamespacesDecl");
            break;
          case 64:
            writer.startElement("copyNamespacesDecl", XQXGen.newAttribute("value", "preserve_noinherit"));
            writer.endElement("copyNamespacesDecl");
            break;
          case 65:
            writer.startElement("copyNamespacesDecl", XQXGen.newAttribute("value", "nopreserve_inherit"));
            writer.endElement("copyNamespacesDecl");
            break;
          case 66:
            writer.startElement("copyNamespacesDecl", XQXGen.newAttribute("value", "nopreserve_noinherit"));
            writer.endElement("copyNamespacesDecl");
            break;
          case 67: {
            AttributesImpl attr = new AttributesImpl();
            // The root element declares the draft namespace under the prefix q.
            attr.addAttribute("http://www.w3.org/2000/xmlns/", "q",
                              "xmlns:q", "CDATA",
                              "http://www.w3.org/2001/06/xqueryx");
            writer.startElement("module", attr);
            dumpChildren(writer);
            writer.endElement("module");
            break;
          }
          case 68:
            writer.startElement("emptyOrderingDecl", XQXGen.newAttribute("value", "least"));
            writer.endElement("emptyOrderingDecl");
            break;
          case 69:
            writer.startElement("emptyOrderingDecl", XQXGen.newAttribute("value", "greatest"));
            writer.endElement("emptyOrderingDecl");
            break;
          case 70:
            writer.startElement("optionDecl");
            dumpChildren(writer);
            writer.endElement("optionDecl");
            break;
          case 71:
            writer.startElement("pragma");
            dumpChildren(writer);
            writer.endElement("pragma");
            break;
          // The where, return and order-by clauses and the collation and base-URI declarations
          // just wrap their children. Types 35 and 36 produce the same orderBy element here, while
          // the 2005 layout tells them apart.
          case 24:
            writeWrapped(writer, "where");
            break;
          case 25:
            writeWrapped(writer, "return");
            break;
          case 35:
          case 36:
            writeWrapped(writer, "orderBy");
            break;
          case 37:
            // The version, then the encoding if one is declared
            writer.startElement("version");
            // Child 0 is the version and must exist. An encoding is written only when a second
            // child is present.
            children[0].dumpSAX(writer);
            writer.endElement("version");
            if (children.length > 1) {
              writer.startElement("encoding");
              children[1].dumpSAX(writer);
              writer.endElement("encoding");
            }
            break;
          case 38:
            writeWrapped(writer, "default_collation");
            break;
          case 39:
            writeWrapped(writer, "base_uri");
            break;
          // These seven types are written alike in both layouts, so both switches hand them to
          // writeImportPart.
          case 42:
          case 53:
          case 74:
          case 75:
          case 76:
          case 77:
          case 78:
            writeImportPart(writer);
            break;
        // Also reached by types 72 and 73, which have cases only in the 2005 layout.
        default:
          throw new XQException(
                writer.mesg.getMessage1("XQE-0004",this.getClass().getName()));
        }
      }
      // XQueryX 2005 output
      else {
        AttributesImpl attr;

        // 2005 layout. Axes lose the "::" suffix, and type 14 becomes "attribute" rather than "@".
        // Several declarations move their setting from an attribute into element text or child
        // elements.
        switch (nodeType) {
          case 1:
            writer.startElement("mainModule");
            dumpChildren(writer);
            writer.endElement("mainModule");
            break;
          case 2:
            writer.startElement("prolog");
            dumpChildren(writer);
            writer.endElement("prolog");
            break;
          case 3:
            writer.startElement("paramList");
            dumpChildren(writer);
            writer.endElement("paramList");
            break;
          case 4:
            writer.startElement("external");
            writer.endElement("external");
            break;
          case 5:
            writer.startElement("occurrenceIndicator");
            writer.characters("*");
            writer.endElement("occurrenceIndicator");
            break;
          case 6:
            writer.startElement("occurrenceIndicator");
            writer.characters("+");
            writer.endElement("occurrenceIndicator");
            break;
          case 7:
            writer.startElement("occurrenceIndicator");
            writer.characters("?");
            writer.endElement("occurrenceIndicator");
            break;
          case 12:
            writer.startElement("xpathAxis");
            writer.characters("child");
            writer.endElement("xpathAxis");
            break;
          case 13:
            writer.startElement("xpathAxis");
            writer.characters("descendant");
            writer.endElement("xpathAxis");
            break;
          case 14:
            writer.startElement("xpathAxis");
            writer.characters("attribute");
            writer.endElement("xpathAxis");
            break;
          case 15:
            writer.startElement("xpathAxis");
            writer.characters("self");
            writer.endElement("xpathAxis");
            break;
          case 16:
            writer.startElement("xpathAxis");
            writer.characters("descendant-or-self");
            writer.endElement("xpathAxis");
            break;
          case 17:
            writer.startElement("xpathAxis");
            writer.characters("parent");
            writer.endElement("xpathAxis");
            break;
          case 18:
            writer.startElement("xpathAxis");
            writer.characters("following");
            writer.endElement("xpathAxis");
            break;
          case 19:
            writer.startElement("xpathAxis");
            writer.characters("following-sibling");
            writer.endElement("xpathAxis");
            break;
          case 20:
            writer.startElement("xpathAxis");
            writer.characters("ancestor");
            writer.endElement("xpathAxis");
            break;
          case 21:
            writer.startElement("xpathAxis");
            writer.characters("ancestor-or-self");
            writer.endElement("xpathAxis");
            break;
          case 22:
            writer.startElement("xpathAxis");
            writer.characters("preceding");
            writer.endElement("xpathAxis");
            break;
          case 23:
            writer.startElement("xpathAxis");
            writer.characters("preceding-sibling");
            writer.endElement("xpathAxis");
            break;
          case 26:
            writer.startElement("orderBySpec");
            // When children is non-null it must hold at least two entries, since index 1 is read.
            // A null entry at either index just skips that part; the orderByExpr wrapper appears
            // only around a non-null child 0.
            if (children != null) {
                if (children[0] != null) {
                    writer.startElement("orderByExpr");
                    children[0].dumpSAX(writer);
                    writer.endElement("orderByExpr");
                }
                if (children[1] != null) {
                    children[1].dumpSAX(writer);
                }
            }
            writer.endElement("orderBySpec");
            break;
          case 27:
            // Unlike the draft defaults, null here means "not stated", so only what the query
            // actually gave is written below.
            order = null;
            emptyOrder = null;
            collation = null;
            if (children != null) {
              for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof QNameNode) {
                  collation = ((QNameNode)children[i]).getQname();
                }
                else {
                  if (children[i] instanceof TypedNode) {
                    // The same QNameNode-first rule and last-one-wins overriding as in the draft
                    // loop apply. Only the written words differ: lower-case and "empty greatest" /
                    // "empty least".
                    if ((type = ((TypedNode)children[i]).getNodeType()) == 28)
                      order = "ascending";
                    else if (type == 29)
                      order = "descending";
                    else if (type == 30)
                      emptyOrder = "empty greatest";
                    else if (type == 31)
                      emptyOrder = "empty least";
                  }
                  else {
                    throw new XQException(
                              writer.mesg.getMessage1("XQE-0004",this.getClass().getName()));
                  }
                }
              }
            }
            // With no modifier children, or only TypedNode children of other types, nothing at all
            // is written. The draft layout would still write a full modifier with its defaults.
            if (order != null || emptyOrder != null || collation != null) {
              writer.startElement("orderModifier");
              if (order != null) {
                writer.startElement("orderingKind");
                writer.characters(order);
                writer.endElement("orderingKind");
              }
              if (emptyOrder != null) {
                writer.startElement("emptyOrderingMode");
                writer.characters(emptyOrder);
                writer.endElement("emptyOrderingMode");
              }
              if (collation != null) {
                writer.startElement("collation");
                writer.characters(collation);
                writer.endElement("collation");
              }
              writer.endElement("orderModifier");
            }
            break;

          case 32:
            dumpChildren(writer);
            break;

          case 33:
            writer.startElement("boundarySpaceDecl");
            writer.characters("preserve");
            writer.endElement("boundarySpaceDecl");
            break;

          case 34:
            writer.startElement("boundarySpaceDecl");
            writer.characters("strip");
            writer.endElement("boundarySpaceDecl");
            break;

        case 40:
            writer.startElement("sequenceType");
            dumpChildren(writer);
            writer.endElement("sequenceType");
            break;
          case 41:
            writer.startElement("voidSequenceType");
            writer.endElement("voidSequenceType");
            break;
          case 44:
            // Child 0 must be a QNameNode, or the cast throws. Only its name is written, through
            // ElementWriter.writeNamed, and any further children are ignored.
            ElementWriter.writeNamed(writer, ((QNameNode)children[0]).getQname(), "typeName");
            break;
          case 45:
            writer.startElement("nillable");
            writer.endElement("nillable");
            break;
          case 46:
            writer.startElement("QName");
            writer.characters("*");
            writer.endElement("QName");
            break;
          case 47:
            writer.startElement("typeswitchExprCaseClause");
              // Child 1 (or child 0 when there are not three children) must be a TypedNode. Only
              // its children are written, inside a sequenceType opened here, so the node's own
              // element is not emitted.
              if(children.length==3)
              {
                children[0].dumpSAX(writer);
                writer.startElement("sequenceType");
                ((TypedNode)children[1]).dumpChildren(writer);
                writer.endElement("sequenceType");
              }
              else
              {
                writer.startElement("sequenceType");
                ((TypedNode)children[0]).dumpChildren(writer);
                writer.endElement("sequenceType");
              }
            // The last child is the result expression. This layout wraps it in resultExpr, which
            // the draft layout does not.
            writer.startElement("resultExpr");    
            children[children.length-1].dumpSAX(writer);
            writer.endElement("resultExpr");    
            writer.endElement("typeswitchExprCaseClause");
            break;
          case 48:
            writer.startElement("typeswitchExprDefaultClause");
              // With two children the first is the default clause's variable, written directly
              // with no typeswitchDefaultVariable wrapper.
              if(children.length==2)
                children[0].dumpSAX(writer);
            writer.startElement("resultExpr");    
            children[children.length-1].dumpSAX(writer);
            writer.endElement("resultExpr");    
            writer.endElement("typeswitchExprDefaultClause");

            break;
          case 49:
            writer.startElement("externalDefinition");
            writer.endElement("externalDefinition");
            break;
          case 50:
            writer.startElement("singleType");
            // Only the first child is written. Any further children add just an empty optional
            // marker, not their own content; for example, two children give the type followed by
            // optional.
            children[0].dumpSAX(writer);
            if(children.length>1)
            {
              writer.startElement("optional");
              writer.endElement("optional");
            }
            writer.endElement("singleType");
            break;
          case 51:
            writer.startElement("typeDeclaration");
            dumpChildren(writer);
            writer.endElement("typeDeclaration");
            break;
          case 52:
            // The validation context has no wrapper element in this layout; its children are
            // written in place.
            dumpChildren(writer);
            break;
          case 54:
            writer.startElement("schemaImport");
            dumpChildren(writer);
            writer.endElement("schemaImport");
            break;
          case 55:
            writer.startElement("defaultElementNamespace");
            writer.endElement("defaultElementNamespace");
            break;
          case 56:
            writer.startElement("libraryModule");
            dumpChildren(writer);
            writer.endElement("libraryModule");
            break;
          case 58:
            writer.startElement("moduleImport");
            dumpChildren(writer);
            writer.endElement("moduleImport");
            break;
          case 59:
            // The mode is element text here, ordered or unordered, where the draft layout used a
            // value attribute.
            writer.startElement("orderingModeDecl");
            writer.characters("ordered");
            writer.endElement("orderingModeDecl");
            break;
          case 60:
            writer.startElement("orderingModeDecl");
            writer.characters("unordered");
            writer.endElement("orderingModeDecl");
            break;
          case 61:
            writer.startElement("nodeDecl", XQXGen.newAttribute("value", "byvalue"));
            writer.endElement("nodeDecl");
            break;
          case 62:
            writer.startElement("nodeDecl", XQXGen.newAttribute("value", "byref"));
            writer.endElement("nodeDecl");
            break;
          case 63:
            // Types 63 to 66 each split the combined draft value into preserveMode and inheritMode
            // children. For example, 64 gives preserve with no-inherit.
            writer.startElement("copyNamespacesDecl");
            writer.startElement("preserveMode");
            writer.characters("preserve");
            writer.endElement("preserveMode");
            writer.startElement("inheritMode");
            writer.characters("inherit");
            writer.endElement("inheritMode");
            writer.endElement("copyNamespacesDecl");
            break;
          case 64:
            writer.startElement("copyNamespacesDecl");
            writer.startElement("preserveMode");
            writer.characters("preserve");
            writer.endElement("preserveMode");
            writer.startElement("inheritMode");
            writer.characters("no-inherit");
            writer.endElement("inheritMode");
            writer.endElement("copyNamespacesDecl");
            break;
          case 65:
            writer.startElement("copyNamespacesDecl");
            writer.startElement("preserveMode");
            writer.characters("no-preserve");
            writer.endElement("preserveMode");
            writer.startElement("inheritMode");
            writer.characters("inherit");
            writer.endElement("inheritMode");
            writer.endElement("copyNamespacesDecl");
            break;
          case 66:
            writer.startElement("copyNamespacesDecl");
            writer.startElement("preserveMode");
            writer.characters("no-preserve");
            writer.endElement("preserveMode");
            writer.startElement("inheritMode");
            writer.characters("no-inherit");
            writer.endElement("inheritMode");
            writer.endElement("copyNamespacesDecl");
            break;
          case 67: {
            attr = new AttributesImpl();
            // The root element declares the xqx namespace and the xsi prefix, and sets
            // xsi:schemaLocation to a pair made of the namespace followed by its schema document.
            attr.addAttribute("http://www.w3.org/2000/xmlns/", "xqx",
                              "xmlns:xqx", "CDATA",
                              "http://www.w3.org/2005/XQueryX");
            attr.addAttribute("http://www.w3.org/2000/xmlns/", "xsi",
                              "xmlns:" + "xsi", "CDATA",
                              "http://www.w3.org/2001/XMLSchema-instance");
            attr.addAttribute("http://www.w3.org/2001/XMLSchema-instance",
                              "schemaLocation", "xsi:" + "schemaLocation", "CDATA",
                              "http://www.w3.org/2005/XQueryX http://www.w3.org/2005/XQueryX/xqueryx.xsd");
            writer.startElement("module", attr);
            dumpChildren(writer);
            writer.endElement("module");
            break;
          }
          case 68:
            writer.startElement("emptyOrderingDecl");
            writer.characters("empty least");
            writer.endElement("emptyOrderingDecl");
            break;
          case 69:
            writer.startElement("emptyOrderingDecl");
            writer.characters("empty greatest");
            writer.endElement("emptyOrderingDecl");
            break;
          case 70:
            writer.startElement("optionDecl");
            // An option declaration must have exactly a QNameNode and then a LiteralNode, or
            // the casts throw.
            ElementWriter.writeNamed(writer, ((QNameNode)children[0]).getQname(), "optionName");
            writer.startElement("optionContents");
            writer.characters(((LiteralNode)children[1]).getValue());
            writer.endElement("optionContents");
            writer.endElement("optionDecl");
            break;
          case 71:
            writer.startElement("pragma");
            ElementWriter.writeNamed(writer, ((QNameNode)children[0]).getQname(), "pragmaName");
            if (children.length > 1) {
                    writer.startElement("pragmaContents");
                    writer.characters(((LiteralNode)children[1]).getValue());
                    writer.endElement("pragmaContents");
                  }
            writer.endElement("pragma");
            break;
          case 72:
            dumpChildren(writer);
            break;
          case 24:
            writeWrapped(writer, "whereClause");
            break;
          case 25:
            writeWrapped(writer, "returnClause");
            break;
          case 35:
            writeWrapped(writer, "orderByClause");
            break;
          case 36:
            // Type 36 differs from 35 only by the empty stable marker, which is written before the
            // order specs.
            writer.startElement("orderByClause");
            writer.startElement("stable");
            writer.endElement("stable");
            dumpChildren(writer);
            writer.endElement("orderByClause");
            break;
          case 37:
            // Same version and optional encoding as the draft case, but enclosed in versionDecl.
            writer.startElement("versionDecl");
            writer.startElement("version");
            children[0].dumpSAX(writer);
            writer.endElement("version");
            if (children.length > 1) {
              writer.startElement("encoding");
              children[1].dumpSAX(writer);
              writer.endElement("encoding");
            }
            writer.endElement("versionDecl");
            break;
          case 38:
            writeWrapped(writer, "defaultCollationDecl");
            break;
          case 39:
            writeWrapped(writer, "baseUriDecl");
            break;
          case 42:
          case 53:
          case 74:
          case 75:
          case 76:
          case 77:
          case 78:
            writeImportPart(writer);
            break;
          case 73:
            // Needs at least one child. When the first child is a QNameNode, all children are
            // written; otherwise only a star element is, and the children are not written at all.
            if(children[0] instanceof QNameNode)
            {
              dumpChildren(writer);
            }
            else
            {
              writer.startElement("star");
              writer.endElement("star");
            }
            break;

        // Types 8, 9, 43 and 57 have draft cases but none here, so in this layout they reach
        // default and throw, as does 0.
        default:
          throw new XQException(
                writer.mesg.getMessage1("XQE-0004",this.getClass().getName()));
        }
      }
    }

    /**
     * Writes the children inside one element of the given name.
     */
    private void writeWrapped(XQXGen writer, String tag) {
      // Shared by clause and declaration cases in both layouts. The children are written between
      // one start and end tag of the given name, in their array order.
      writer.startElement(tag);
      dumpChildren(writer);
      writer.endElement(tag);
    }

    /**
     * Writes the declarations and parts that both layouts name alike: construction mode (42
     * preserve, 53 strip), the prefix (74), namespace (75) and location (76) of an import, and
     * the validation mode (77 lax, 78 strict).
     */
    private void writeImportPart(XQXGen writer) {
      switch (nodeType) {
        case 42:
        case 53:
          writer.startElement("constructionDecl");
          // Both construction modes share one element; only the text differs, "preserve" for 42
          // and "strip" for 53.
          writer.characters(nodeType == 42 ? "preserve" : "strip");
          writer.endElement("constructionDecl");
          break;
        case 74:
          writeWrapped(writer, "namespacePrefix");
          break;
        case 75:
          writeWrapped(writer, "targetNamespace");
          break;
        case 76:
          writeWrapped(writer, "targetLocation");
          break;
        // Covers both 77, written as lax, and 78, written as strict. Both callers only reach this
        // method with 42, 53 and 74 to 78, so no other value gets here.
        default:
          writer.startElement("validationMode");
          writer.characters(nodeType == 77 ? "lax" : "strict");
          writer.endElement("validationMode");
          break;
      }
    }

    /**
     * Describes a node in the parse tree.
     * 
     * @param indent indentation for this depth.
     */
    @Override
    public String describe(String indent) {
      // This assumes kind is a valid index into NodeTypeNames.names.
      indent += NodeTypeNames.names[kind];
      // The result is the caller's indent, then the name, then the type. For example, an indent of
      // two spaces, a name X and nodeType 5 give "  X  nodeType = 5".
      indent += ("  nodeType = " + nodeType);
      return indent;
    }
}
