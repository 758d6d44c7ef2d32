/*
 * Holds one variable binding: the bound variable, an optional sequence type, an optional
 * positional variable and the bound expression. It writes the binding in either XQueryX dialect.
 * The node type picks the form: 1 and 2 are clause bindings, 3 a declaration. In the newer dialect
 * bindingType only chooses the element that wraps the expression. variable and expr are used
 * without null checks, so both must be set before dumpSAX.
 */
package oracle.xquery.parser;

import oracle.xquery.XQException;

import org.xml.sax.helpers.AttributesImpl;

public final class VarBinding extends TypedNode {
  protected ParseNode expr;
  protected ExprNode variable;
  protected TypedNode sequenceType;
  protected ExprNode positionalVariable;
  /**
   * Read only by the newer dialect for node types 1 and 2: 1 wraps the expression in forExpr, 2 in
   * letExpr, 3 in sourceExpr, and any other value writes it unwrapped.
   */
  protected byte bindingType;

  public final void setBindingType(byte bindingType) {this.bindingType = bindingType;}
  public final void setExpr(ParseNode expr) {this.expr = expr;}
  public final void setVariable(ExprNode variable) {
    this.variable = variable;
  }
  public final void setSequenceType(TypedNode sequenceType) {this.sequenceType=sequenceType;}
  public final void setPositionalVariable(ExprNode positionalVariable) {this.positionalVariable = positionalVariable;}

  public VarBinding(int id) {
    super(id);
  }
  @Override
  public final void dumpSAX(XQXGen gen){
    if(!XPath.xqueryx2005) {
	    // In the older syntax the names travel as attributes. Node type 1 writes variableInExpr, 2
	    // writes letAssignment, 3 a prolog_variable, and any other type throws XQE-0001.
	    AttributesImpl atts = XQXGen.newAttributes("variable", this.variable.getName());
	    if(this.positionalVariable != null){
	      XQXGen.addAttribute(atts, "positionalVar", this.positionalVariable.getName());
	    }
	    switch(getNodeType()){
	      case 1:
	        gen.startElement("variableInExpr", atts);
	        if(sequenceType != null) sequenceType.dumpSAX(gen);
	        this.expr.dumpSAX(gen);
	        gen.endElement("variableInExpr");
	        break;
	      case 2:
	        gen.startElement("letAssignment", atts);
	        if(sequenceType != null) sequenceType.dumpSAX(gen);
	        this.expr.dumpSAX(gen);
	        gen.endElement("letAssignment");
	        break;
	      case 3:
	        // A prolog variable: its name as a variableBinding, then the type and the value, or
	        // the external marker, as children.
	        gen.startElement("prolog_variable");
	        this.variable.dumpSAX(gen);
	        if(sequenceType != null) sequenceType.dumpSAX(gen);
	        this.expr.dumpSAX(gen);
	        gen.endElement("prolog_variable");
	        break;
	      default:
					throw new XQException(gen.mesg.getMessage2("XQE-0001","VarExpr:dumpSAX; unknown type:",Integer.toString(getNodeType())));
	    }
    }
    else {
	    // In this dialect node types 1 and 2 produce the same output; only bindingType changes the
	    // wrapper around the expression.
	    switch(getNodeType()){
	    case 1:
	      gen.startElement("typedVariableBinding");
				ElementWriter.writeNamed(gen, this.variable.getName(), "varName");
				if(sequenceType != null)
				  sequenceType.dumpSAX(gen);
	      gen.endElement("typedVariableBinding");
	      // The positional variable is written as a sibling after typedVariableBinding and before
	      // the expression, through its own dumpSAX.
	      if(this.positionalVariable != null){ 
	        this.positionalVariable.dumpSAX(gen);
	      }
	      if(this.bindingType == 1){
	        gen.startElement("forExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("forExpr");
	      }else if(this.bindingType == 2){
	        gen.startElement("letExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("letExpr");
	      }else if(this.bindingType == 3){
	        gen.startElement("sourceExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("sourceExpr");
	      }else{
	        this.expr.dumpSAX(gen);
	      }      
	      break;
	    case 2:
	      gen.startElement("typedVariableBinding");
	      ElementWriter.writeNamed(gen, this.variable.getName(), "varName");
	      if(sequenceType != null)
	        sequenceType.dumpSAX(gen);
	      gen.endElement("typedVariableBinding");
	      if(this.positionalVariable != null){ 
	        this.positionalVariable.dumpSAX(gen);
	      }
	      if(this.bindingType == 1){
	        gen.startElement("forExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("forExpr");
	      }else if(this.bindingType == 2){
	        gen.startElement("letExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("letExpr");
	      }else if(this.bindingType == 3){
	        gen.startElement("sourceExpr");
	        this.expr.dumpSAX(gen);
	        gen.endElement("sourceExpr");
	      }else{
	        this.expr.dumpSAX(gen);
	      }
	      break;
	    case 3:
	      // Declarations ignore positionalVariable and bindingType; varDecl holds varName, then
	      // the optional type, then the value or the marker.
	      gen.startElement("varDecl");
	      ElementWriter.writeNamed(gen, this.variable.getName(), "varName");
	      if(sequenceType != null)
	        sequenceType.dumpSAX(gen);
	      // The external marker (TypedNode 4) stands in place of the value.
	      if(this.expr instanceof TypedNode){
	        this.expr.dumpSAX(gen);
	      }else{
	        gen.startElement("varValue");
	        this.expr.dumpSAX(gen);
	        gen.endElement("varValue");
	      }
	      gen.endElement("varDecl");
	      break;
	    default:
	      throw new XQException(gen.mesg.getMessage2("XQE-0001","VarExpr:dumpSAX; unknown type:",Integer.toString(getNodeType())));
	    }
    }
  }
}
