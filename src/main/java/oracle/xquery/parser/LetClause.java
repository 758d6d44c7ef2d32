package oracle.xquery.parser;

/**
 * Represents a let clause of a FLWOR expression.
 */

public final class LetClause extends ParseNode {
  // VarBinding (sub)parse trees in the clause
  VarBinding bindings[];

  public final void setBindings (VarBinding bindings[]) {
    this.bindings = bindings;
  }

  public LetClause (int nodeType){
    super (nodeType);
  }

  /**
   * Writes this clause as XQueryX to the given generator.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {
    // In the 2005 form each binding is wrapped in letClauseItem inside one letClause, which is
    // written even when there are no bindings; the older form writes only the bindings.
    if (XPath.xqueryx2005) {
      xqxg.startElement ("letClause");
      if (bindings != null) {
        for (int i = 0; i < bindings.length; i++) {
          xqxg.startElement ("letClauseItem");
          bindings[i].dumpSAX(xqxg);
          xqxg.endElement ("letClauseItem");
        }
      }
      xqxg.endElement ("letClause");
    } else {
      if (bindings != null) {
        for (int i = 0; i < bindings.length; i++) {
          bindings[i].dumpSAX(xqxg);
        }
      }
    }
  }
}
