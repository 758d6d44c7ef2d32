package oracle.xquery.parser;

import oracle.xquery.exec.XQueryUtils;

/** Represents an attribute of a direct element constructor. */
public final class AttrNode extends ParseNode
{
  /** Value of this attribute. */
  ParseNode value;

  /** Name of this attribute. */
  String attrName;

  /**
   *  Sets the value of this AttrNode.
   */
  public final void setValue(ParseNode value) {
    this.value = value;
  }
  /**
   *  Sets the name of this AttrNode.
   */
  public final void setAttrName(String attrName) {
    this.attrName = attrName;
  }
  /**
   *  Creates a new AttrNode object of the specified type.
   *
   *  @param id the type of this node.
   */
  public AttrNode(int id) {
    super(id);
  }

  @Override
  public final void dumpSAX(final XQXGen writer) {
    if (!XPath.xqueryx2005) {
      writer.startElement("attributeConstructor");
      writer.startElement("attributeName");
      writer.characters(attrName);
      writer.endElement("attributeName");
      writer.startElement("attributeValue");
      // The value node is emitted whole inside attributeValue, so its children decide the content;
      // nothing here looks at whether they are literals.
      value.dumpSAX(writer);
      writer.endElement("attributeValue");
      writer.endElement("attributeConstructor");
    }
    else {
      // An attribute named "xmlns", or prefixed "xmlns:", with a literal value is
      // output as a namespace declaration, else as a regular attribute constructor.
      if (attrName.equals("xmlns") &&
          (value.children == null || value.children[0] instanceof LiteralNode)) {
          // xmlns:<uri>
          writer.startElement("namespaceDeclaration");
          writer.startElement("uri");
          // Output a sax notification of the "uri" content
          if (value.children == null)
            writer.characters("");
          else
            writer.characters(((LiteralNode)value.children[0]).getValue());
          writer.endElement("uri");
          writer.endElement("namespaceDeclaration");
      } else {

          String partBeforeColon;
          // All three tests must hold before a namespace declaration is written; "xmlns:p" whose
          // value has an enclosed expression as its first child falls through to a regular
          // attributeConstructor.
          if ((partBeforeColon=XQueryUtils.prefixOf(attrName)) != null &&
              partBeforeColon.equals("xmlns") &&     // xmlns:prefix=...
              (this.value.children==null ||  // no AttValueT
               (this.value.children[0] instanceof LiteralNode))) {  // literal only
              writer.startElement("namespaceDeclaration");
              writer.startElement("prefix");
              // Only the local part goes out as the prefix, so "xmlns:p" gives prefix "p".
              writer.characters(XQueryUtils.localNameOf(attrName));
              writer.endElement("prefix");
              writer.startElement("uri");
              // Output a sax notification that the attValueT is the "uri" content
              if (value.children == null)
                  writer.characters("");
              else
                  writer.characters(((LiteralNode)value.children[0]).getValue());
              writer.endElement("uri");
              writer.endElement("namespaceDeclaration");
          } else {  // Regular attribute constructor
              writer.startElement("attributeConstructor");
              ElementWriter.writeNamed(writer, attrName, "attributeName");
              // Output an attributeValue for literal content, otherwise an attributeValueExpr.
              if (this.value.children == null)
                  { // Special case: AttValueT appears without any content so value.children will be null
                      writer.startElement("attributeValue");
                      writer.characters("");
                      writer.endElement("attributeValue");
                  } else
                      if (this.value.children[0] instanceof LiteralNode) {
                          writer.startElement("attributeValue");
                          // Output a sax notification of the literal value
                          writer.characters(((LiteralNode)this.value.children[0]).getValue());
                          writer.endElement("attributeValue");
                      }
                      else
                          { // AttValueExpr
                              writer.startElement("attributeValueExpr");
                              this.value.dumpSAX(writer);
                              writer.endElement("attributeValueExpr");
                          }
              writer.endElement("attributeConstructor"); // end attribute (name=value)
          }
      }
    }
  }
}
