/*
 * Represents simple expressions such as literals, names, variables, function calls, constructors
 * and the . and .. steps. The inherited exprType chooses the kind, and exprSubtype refines name
 * tests. The name field carries the literal text or the name. dumpSAX switches on exprType and
 * sends SAX events to an XQXGen in one of two XQueryX dialects, chosen by the static
 * XPath.xqueryx2005 flag, and recurses into children through their own dumpSAX. In the newer
 * dialect, ElementWriter.writeNamed writes the names. For computed constructors, dumpSAX shortens
 * name in place, so output changes the node's state.
 */
package oracle.xquery.parser;

import oracle.xquery.XQException;
import oracle.xquery.exec.XQueryUtils;

import org.xml.sax.helpers.AttributesImpl;

public final class ExprNode extends ExprSingle {
  /**
   * Literal text or name; for exprTypes 14 to 16, a longer string whose fixed-length head and last
   * character dumpSAX removes, and null there means the name comes from the first child instead.
   */
  protected String name;
  public final void setName(String name) {this.name = name;}

  public final void setEscapedName(String name)
    throws ParseException
  {
    // If NameParser.unescape throws ParseException, the assignment never happens and name keeps
    // its previous value.
    this.name = NameParser.unescape(name);
  }

  public final String getName() {return this.name;}

  @Override
  public final String toString(){
    return describe("");
  }
  @Override
  public final String describe(String indent){
    // Builds a one-line debug string from the node type's name (NodeTypeNames.names indexed by
    // kind), the name if set, and exprType and exprSubtype only when nonzero; e.g. name "x",
    // exprType 11, subtype 0 gives names[kind] + " : name = x : exprType = 11".
    String out = indent + NodeTypeNames.names[this.kind];
    if(this.name != null){
       out += " : name = "+ this.name;
    }
    if(this.exprType!=0){
       out += " : exprType = "+this.exprType;
    }
    if(this.exprSubtype!=0){
       out += " : exprSubtype = "+this.exprSubtype;
    }
    return out;
  }
  public ExprNode(int id) {
    super(id);
  }
  
  @Override
  public final void dumpSAX(XQXGen gen){
    // There are two output dialects: the older element names when xqueryx2005 is false, and
    // the current XQueryX names otherwise. An exprType missing from the active switch reaches the
    // default case and throws XQE-0007.
    if(!XPath.xqueryx2005) {
	    switch (this.exprType) {
	      case 2:
	        String name = this.getName();
	        // trim().length() == 0 is true for both an empty name and one made only of whitespace;
	        // such a name is also copied into a spaceOnly attribute, e.g. "  " gives datatype
	        // CHARSTRING and spaceOnly "  ".
	        AttributesImpl atts = XQXGen.newAttributes("datatype","CHARSTRING");
	        if(name.trim().length() == 0)
	          atts = XQXGen.addAttribute(atts, "spaceOnly", name);
	        gen.startElement("constant",atts);
	        gen.characters(name);
	        gen.endElement("constant");
	        return;
	      case 3:
	      case 4:
	      case 5:
	        AttributesImpl attr;
	        // Types 3, 4 and 5 share one constant element and differ only in the datatype
	        // attribute: 3 integer, 4 decimal, 5 double.
	        if(this.exprType == 3)
	          attr = XQXGen.newAttributes("datatype","INTEGER_LITERAL");
	        else if(this.exprType == 4)
	          attr = XQXGen.newAttributes("datatype", "DECIMAL_LITERAL");
	        else 
	          attr = XQXGen.newAttributes("datatype", "DOUBLE_LITERAL");
	        gen.startElement("constant", attr);
	        gen.characters(this.getName());
	        gen.endElement("constant");
	        return;
	      case 6:
	        // The whole name, prefix included, goes into the name attribute, and each child is
	        // written in order as an argument with no wrapper.
	        gen.startElement("functionCall", XQXGen.newAttributes("name", this.getName()));
	        for (int i = 0; i < this.getChildCount(); i++)
	          this.getChild(i).dumpSAX(gen);
	        gen.endElement("functionCall");
	        return;
	      case 12:
	        // Name tests: subtypes 1 and 2 both write the name as plain identifier text in this
	        // dialect, and any other subtype writes nothing.
	        switch (this.getExprSubtype()) {
	          case 1:
	            gen.startElement("identifier");
	            gen.characters(this.getName());
	            gen.endElement("identifier");
	            break;
	          case 2:
	            gen.startElement("identifier");
	            gen.characters(this.getName());
	            gen.endElement("identifier");
	            break;
	          default:
	            break;
	        }
	        return;
	      case 8:
	        gen.startElement("elementConstructor");
	        gen.startElement("tagName");
	        gen.characters(this.getName());
	        gen.endElement("tagName");
	        // Attribute and content children follow tagName directly, with no wrapper element
	        // around them.
	        dumpChildren(gen);
	        gen.endElement("elementConstructor");
	        return;
	      case 9:
	        // Types 9 and 10 carry no name and no children here; each is an empty marker element.
	        gen.startElement("dot");
	        gen.endElement("dot");
	        return;
	      case 10:
	        gen.startElement("dotdot");
	        gen.endElement("dotdot");
	        return;
	      case 11:
	        gen.startElement("variable");
	        gen.characters(this.getName());
	        gen.endElement("variable");
	        return;
	      case 13:
	        gen.startElement("xmlPI", XQXGen.newAttributes("target", this.getName()));
	        // With no children the PI body is empty text; otherwise child 0 must be a LiteralNode,
	        // and its value is written as is.
	        if (this.children == null)
	          gen.characters("");
	        else
	          gen.characters(((LiteralNode)this.children[0]).getValue());
	        gen.endElement("xmlPI");
	        return;
	      case 15: 
	        gen.startElement("computedElement");
	        if (this.name != null) {
	          // Drops the first 7 characters and the last one, then strips every whitespace
	          // character; the shortened string replaces name before output, so getName returns it
	          // afterwards.
	          this.name = this.name.substring(7, this.name.length() - 1);
	          gen.characters(stripWhitespace(this.name));
	        }
	        dumpChildren(gen);
	        gen.endElement("computedElement");
	        return;
	      case 16: 
	        gen.startElement("computedAttribute");
	        if (this.name != null) {
	          // Same trimming as type 15, but with 9 leading characters removed.
	          this.name = this.name.substring(9, this.name.length() - 1);
	          gen.characters(stripWhitespace(this.name));
	        }
	        dumpChildren(gen);
	        gen.endElement("computedAttribute");
	        return;
	      case 14: 
	        gen.startElement("computedXmlPI");
	        if (this.name != null) {
	          // Same trimming as type 15, but with 22 leading characters removed.
	          this.name = this.name.substring(22, this.name.length() - 1);
	          gen.characters(stripWhitespace(this.name));
	        }
	        dumpChildren(gen);
	        gen.endElement("computedXmlPI");
	        return;
	      case 18: 
	        gen.startElement("positionalVar");
	        gen.characters(this.getName());
	        gen.endElement("positionalVar");
	        return;
	      // The variable of a typeswitch clause or of a prolog declaration, as plain text
	      case 17:
	        gen.startElement("variableBinding");
	        gen.characters(this.getName());
	        gen.endElement("variableBinding");
	        return;
	      // Any exprType not listed, such as 1 or 7, is rejected with XQE-0007 naming the type.
	      default: 
	        throw new XQException(gen.mesg.getMessage1("XQE-0007", Integer.toString(this.exprType)));
	    }
    }
    else {
	    switch (this.exprType) {
	      case 2:
	        // This dialect puts each literal's text in a value child of a per-type element, where
	        // the older one uses a datatype attribute.
	        gen.startElement("stringConstantExpr");
	        gen.startElement("value");
	        gen.characters(this.getName());
	        gen.endElement("value");
	        gen.endElement("stringConstantExpr");
	        return;
	      case 3:
	        gen.startElement("integerConstantExpr");
	        gen.startElement("value");
	        gen.characters(this.getName());
	        gen.endElement("value");
	        gen.endElement("integerConstantExpr");
	        return;
	      case 4:
	        gen.startElement("decimalConstantExpr");
	        gen.startElement("value");
	        gen.characters(this.getName());
	        gen.endElement("value");
	        gen.endElement("decimalConstantExpr");
	        return;
	      case 5:
	        gen.startElement("doubleConstantExpr");
	        gen.startElement("value");
	        gen.characters(this.getName());
	        gen.endElement("value");
	        gen.endElement("doubleConstantExpr");
	        return;
	      case 6:
	        // The name goes through writeNamed, and every child goes inside one arguments element,
	        // which is written even when there are no children.
	        gen.startElement("functionCallExpr");
	        ElementWriter.writeNamed(gen, this.getName(), "functionName");
	        gen.startElement("arguments");
	        for (int i = 0; i < this.getChildCount(); i++)
	          this.getChild(i).dumpSAX(gen);
	        gen.endElement("arguments");
	        gen.endElement("functionCallExpr");
	        return;
	      case 8:
	        gen.startElement("elementConstructor");
	        ElementWriter.writeNamed(gen, this.getName(), "tagName");
	        // a leading attribute list is written before the element content
	        int startOfContent = 0;
	        // When child 0 is the attribute list, the content loop starts at 1 so that child 0 is
	        // not written twice; without attributes it starts at 0.
	        if (getChild(0) instanceof AttributeList) {
	          getChild(0).dumpSAX(gen);
	          startOfContent = 1;
	        }
	        gen.startElement("elementContent");
	        for (int i = startOfContent; i < this.getChildCount(); i++)
	          this.getChild(i).dumpSAX(gen);
	        gen.endElement("elementContent");
	        gen.endElement("elementConstructor");
	        return;
	      case 9:
	        gen.startElement("contextItemExpr");
	        gen.endElement("contextItemExpr");
	        return;
	      case 10:
	        // The .. step becomes the parent axis plus anyKindTest, written as two sibling
	        // elements with no enclosing step element.
	        gen.startElement("xpathAxis");
	        gen.characters("parent");
	        gen.endElement("xpathAxis");
	        gen.startElement("anyKindTest");
	        gen.endElement("anyKindTest");
	        return;
	      case 11:
	        gen.startElement("varRef");
	        ElementWriter.writeNamed(gen, this.getName(), "name");
	        gen.endElement("varRef");
	        return;
	      case 12:
	        switch (this.getExprSubtype()) {
	          case 1:
	            // A plain name test goes through writeNamed, so a prefixed name gets the
	            // xqx:prefix attribute rather than staying in the text as in the older dialect.
	            ElementWriter.writeNamed(gen, this.getName(), "nameTest");
	            break;
	          case 2:
	            gen.startElement("Wildcard");
	            // Each part of the wildcard name becomes star when it is "*" and NCName otherwise.
	            // A part that comes back null is left out, and "*" alone is an empty Wildcard.
	            String prefix = XQueryUtils.prefixOf(this.getName());
	            if (prefix != null) {
	              if (prefix.equals("*")) {
	                gen.startElement("star");
	                gen.endElement("star");
	              } else {
	                gen.startElement("NCName");
	                gen.characters(prefix);
	                gen.endElement("NCName");
	              }
	            }
	            String localName = XQueryUtils.localNameOf(this.getName());
	            // The local name is written unless it is "*" with no prefix; e.g. prefix "*" with
	            // local name "book" gives star then NCName book, and a null prefix with local name
	            // "book" gives just NCName book.
	            if (localName != null && (prefix != null || !localName.equals("*"))) {
	              if (localName.equals("*")) {
	                gen.startElement("star");
	                gen.endElement("star");
	              } else {
	                gen.startElement("NCName");
	                gen.characters(localName);
	                gen.endElement("NCName");
	              }
	            }
	            gen.endElement("Wildcard");
	            return;
	          default:
	            break;
	        }
	        return;
	      case 13:
	        gen.startElement("computedPIConstructor");
	        gen.startElement("piTarget");
	        gen.characters(this.getName());
	        gen.endElement("piTarget");
	        // The PI value is nested as a string constant inside a computed text constructor, so
	        // the literal child ends up as a stringConstantExpr value.
	        gen.startElement("piValueExpr");
	        gen.startElement("computedTextConstructor");
	        gen.startElement("argExpr");
	        gen.startElement("stringConstantExpr");
	        gen.startElement("value");
	        // As in the older syntax, the first child must be a LiteralNode, written raw.
	        if (this.children == null)
	          gen.characters("");
	        else
	          gen.characters(((LiteralNode)this.children[0]).getValue());
	        gen.endElement("value");
	        gen.endElement("stringConstantExpr");
	        gen.endElement("argExpr");
	        gen.endElement("computedTextConstructor");
	        gen.endElement("piValueExpr");
	        gen.endElement("computedPIConstructor");
	        return;
	      case 14: 
	        gen.startElement("computedPIConstructor");
	        // A static target (name set) is trimmed as in the older syntax, and child 0 is the
	        // optional value. With no name, child 0 is the target expression and child 1, if
	        // present, the value, so children must hold at least one entry.
	        if (this.name != null) {
	          gen.startElement("piTarget");
	          this.name = this.name.substring(22, this.name.length() - 1);
	          gen.characters(stripWhitespace(this.name));
	          gen.endElement("piTarget");
	          if (this.children != null && this.children.length > 0) {
	            gen.startElement("piValueExpr");
	            this.children[0].dumpSAX(gen);
	            gen.endElement("piValueExpr");
	          }
	        } else {
	          gen.startElement("piTargetExpr");
	          this.children[0].dumpSAX(gen);
	          gen.endElement("piTargetExpr");
	          if (this.children.length > 1) {
	            gen.startElement("piValueExpr");
	            this.children[1].dumpSAX(gen);
	            gen.endElement("piValueExpr");
	          }
	        }
	        gen.endElement("computedPIConstructor");
	        return;
	      case 15: 
	        gen.startElement("computedElementConstructor");
	        // Same layout as type 14. A static name, trimmed of 7 leading characters, the last one
	        // and all whitespace, goes through writeNamed with child 0 as content. Otherwise child
	        // 0 is the name expression and child 1 the content.
	        if (this.name != null) {
	          this.name = this.name.substring(7, this.name.length() - 1);
	          ElementWriter.writeNamed(gen, stripWhitespace(this.name), "tagName");
	          if (this.children != null && this.children.length > 0) {
	            gen.startElement("contentExpr");
	            this.children[0].dumpSAX(gen);
	            gen.endElement("contentExpr");
	          }
	        } else {
	          gen.startElement("tagNameExpr");
	          this.children[0].dumpSAX(gen);
	          gen.endElement("tagNameExpr");
	          if (this.children.length > 1) {
	            gen.startElement("contentExpr");
	            this.children[1].dumpSAX(gen);
	            gen.endElement("contentExpr");
	          }
	        }
	        gen.endElement("computedElementConstructor");
	        return;
	      case 16: 
	        gen.startElement("computedAttributeConstructor");
	        // As for type 15, but 9 leading characters are removed and the content is wrapped in
	        // valueExpr instead of contentExpr.
	        if (this.name != null) {
	          this.name = this.name.substring(9, this.name.length() - 1);
	          ElementWriter.writeNamed(gen, stripWhitespace(this.name), "tagName");
	          if (this.children != null && this.children.length > 0) {
	            gen.startElement("valueExpr");
	            this.children[0].dumpSAX(gen);
	            gen.endElement("valueExpr");
	          }
	        } else {
	          gen.startElement("tagNameExpr");
	          this.children[0].dumpSAX(gen);
	          gen.endElement("tagNameExpr");
	          if (this.children.length > 1) {
	            gen.startElement("valueExpr");
	            this.children[1].dumpSAX(gen);
	            gen.endElement("valueExpr");
	          }
	        }
	        gen.endElement("computedAttributeConstructor");
	        return;
	      case 18: 
	        // Both binding names go through writeNamed, so a prefix becomes an xqx:prefix
	        // attribute here instead of staying in the plain text as in the older dialect.
	        ElementWriter.writeNamed(gen, this.getName(), "positionalVariableBinding");
	        return;
	      case 17:
	        ElementWriter.writeNamed(gen, this.getName(), "variableBinding");
	        return;
	      default: 
	        throw new XQException(gen.mesg.getMessage1("XQE-0007", Integer.toString(this.exprType)));
	      }
    
	}
  }

  private static String stripWhitespace(String in){
    // Removes tab, CR, LF and space anywhere in the string, not just at the ends; e.g. " a :b\n"
    // becomes "a:b". The 200 is only the buffer's starting capacity.
    StringBuffer out = new StringBuffer(200);
    for(int i=0; i<in.length(); i++){
      if(!isWhitespace(in.charAt(i))){
        out.append(in.charAt(i));
      }
    }
    return out.toString();
  }
  private static boolean isWhitespace(char ch){
    if((ch == 0x9)||(ch == 0xD)||(ch == 0xA)||(ch == 0x20)){
      return true;
    }
    return false;
  }

  /**
   * True only for the .. step, exprType 10; name and subtype are not consulted.
   */
  public final boolean isParentAxis() {
    if (this.exprType == 10)
      return true;
    return false;
  }
}
