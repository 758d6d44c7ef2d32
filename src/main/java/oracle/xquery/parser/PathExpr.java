package oracle.xquery.parser;

/**
 * Represents an XQuery path expression. This node will be the parent
 * of a set of path steps which need to be joined together in a path.
 */

public final class PathExpr extends ExprSingle {
  public PathExpr (int nodeType) {
    super (nodeType);
  }

  /**
   * Writes this path as XQueryX to the given generator.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {
    // Each separator sits before the step with the same index, so separators[0] may be null. A
    // descendant separator becomes an explicit descendant-or-self step with any node test; for
    // "a//b" the steps are a, that step, then b.
    if (XPath.xqueryx2005) {
      int nbrSlots = steps.length;
      for (int i = 0; i < nbrSlots; i++) {
        // 11: descendant path separator
        if (separators[i] != null &&
            separators[i].getNodeType() == 11) {
          xqxg.startElement ("stepExpr");
          xqxg.startElement ("xpathAxis");
          xqxg.characters ("descendant-or-self");
          xqxg.endElement ("xpathAxis");
          xqxg.startElement ("anyKindTest");
          xqxg.endElement ("anyKindTest");
          xqxg.endElement ("stepExpr");
        }
        steps[i].dumpSAX (xqxg);
      }
    } else {

      // Open one nested xpathStep per separator, starting from the last
      // one, and close one after each step but the first.

      int nbrSlots = steps.length;
      // Separators after the first step must be of type 10 or 11, because one end tag is written
      // for each step after the first. For "a/b//c" the outer element is SLASHSLASH around
      // SLASH(a, b) and c.
      for (int i = nbrSlots - 1; i > 0; i--) {
        // 10: child path separator, 11: descendant path separator
        if (separators[i].getNodeType() == 10) {
          xqxg.startElement ("xpathStep", XQXGen.newAttribute ("step", "SLASH"));
        } else if (separators[i].getNodeType() == 11) {
          xqxg.startElement ("xpathStep", XQXGen.newAttribute ("step", "SLASHSLASH"));
        }

      }
      for (int i = 0; i < nbrSlots; i++) {
        steps[i].dumpSAX (xqxg);
        if (i!=0)
          xqxg.endElement ("xpathStep");
      }
    }
  }

  public final TypedNode[] getSeparators() {
    return separators;
  }

  public final ExprSingle[] getSteps() {
    return steps;
  }

  // Expression (sub)trees in the path
  ExprSingle steps[];

  // The path separators: always preceded by some step
  TypedNode separators[];
}
