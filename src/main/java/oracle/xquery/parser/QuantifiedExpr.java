/*
 * Models a quantified expression made of variable bindings and a predicate, and writes it to
 * XQueryX through the shared generator in either dialect.
 */
package oracle.xquery.parser;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Some/every expression. Expression type 1 writes "some", and any other value writes "every".
 * clauses and predicate are used without null checks, so both must be set before dumpSAX.
 */
public final class QuantifiedExpr extends ExprSingle {
  VarBinding[] clauses;
  ExprSingle predicate;

  public final void setPredicate(ExprSingle predicate) {this.predicate = predicate;}
  public final void setClauses(VarBinding[] clauses) {this.clauses = clauses;}

  public QuantifiedExpr(int id) {
    super(id);
  }
  @Override
  public final void dumpSAX(XQXGen gen){
    // Older dialect: the quantifier is an attribute, and the clauses and predicate follow as
    // unwrapped children.
    if(!XPath.xqueryx2005) {
	    AttributesImpl attr;
	    if(getExprType() == 1)
	      attr = XQXGen.newAttributes("quantifier", "some");
	    else
	      attr = XQXGen.newAttributes("quantifier", "every");
	    gen.startElement("quantifiedExpr", attr);
	    for(int i=0; i<clauses.length; i++)
	       clauses[i].dumpSAX(gen);
	    predicate.dumpSAX(gen);
	    gen.endElement("quantifiedExpr");
    }
    else {
      // Newer dialect: the quantifier is a child element, each clause is wrapped in
      // quantifiedExprInClause, and the predicate in predicateExpr, in that order.
      gen.startElement("quantifiedExpr");
      if(getExprType() == 1) {
	      gen.startElement("quantifier");
	      gen.characters("some");
	      gen.endElement("quantifier");
      }
      else {
	      gen.startElement("quantifier");
	      gen.characters("every");
	      gen.endElement("quantifier");
      }
	    for(int i=0; i<clauses.length; i++) {
	      gen.startElement("quantifiedExprInClause");
					clauses[i].dumpSAX(gen);
	      gen.endElement("quantifiedExprInClause");
      }
	    gen.startElement("predicateExpr");
	    predicate.dumpSAX(gen);
	    gen.endElement("predicateExpr");
	    gen.endElement("quantifiedExpr");
    }
  }
}
