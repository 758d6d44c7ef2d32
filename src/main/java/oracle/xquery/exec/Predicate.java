package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.functions.builtIns.FNFunctionLibrary;

/**
 * One [...] filter of a PredicateSet. Its operand is children[0]. The mode of this node holds
 * its static truth value: 0 always true, 1 always false, 2 unknown.
 */
public final class Predicate extends Expr
{
  public Predicate(Expr e)
  {
    super(e);
  }

  /**
   * N when only the first N items can pass, which is the case for a numeric literal N; -1 when no
   * item can pass, for a numeric literal that no position equals; 0 otherwise.
   */
  final int getPositionTest()
  {
    if (!(children[0] instanceof Literal))
      return 0;
    Literal lit = (Literal) children[0];
    switch (lit.getPrimitiveType())
    {
      case 3:
      case 4:
      case 5:
      case 22:
        break;
      default:
        return 0;
    }
    double v;
    try
    {
      // Parsing the lexical form covers every numeric literal type: "3.0" gives 3, "2.5" gives -1.
      v = Double.parseDouble(lit.getString());
    }
    catch (NumberFormatException e)
    {
      // INF and -INF: no position equals them either
      return -1;
    }
    // Integer.MAX_VALUE is left out because getPositionTestExact uses it for last(); 0 and
    // negatives never equal a position.
    if (v >= 1 && v <= Integer.MAX_VALUE - 1 && v == Math.floor(v))
      return (int) v;
    return -1;
  }

  /** N for a literal [N], Integer.MAX_VALUE for [last()], 0 when the test is not exact. */
  final int getPositionTestExact()
  {
    if (children[0] instanceof FunctionCall)
    {
      FunctionCall f = (FunctionCall) children[0];
      // Only the built-in zero-argument fn:last counts, by identity; another function named last
      // does not.
      if (f.definition != null && f.definition.getFunction() != null &&
          f.definition.getFunction() == FNFunctionLibrary.getInstance().getFunction("last", 0))
        return Integer.MAX_VALUE;
      return 0;
    }
    int n = getPositionTest();
    // -1, where no position can pass, is not an exact test either and maps to 0.
    return n > 0 ? n : 0;
  }

  /** The value of the operand for the current context item. */
  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    return children[0].evaluate(state);
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append("[");
    children[0].appendTo(s);
    s.append("]");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitPredicate(this);
  }
}
