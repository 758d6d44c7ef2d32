package oracle.xquery.exec;

import java.util.HashSet;

import oracle.xquery.XQException;

/**
 * Visitor that performs a recursive search for references to a given
 * variable in an expression tree.<br>
 * XQST0054
 */
public final class RecursionChecker extends PlanVisitor
{
  private VariableRef2 target;		// The variable we are looking for in the tree rooted
                                        // at an expression.
  private QueryState queryState;	// Needed for error messages.
  /**
   * This stops the search from looping forever through functions that call each other or
   * themselves.
   */
  private HashSet visited;          // Functions we have examined already.

  public RecursionChecker( VariableRef2 variableDeclExpr, QueryState state )
  {
    super();
    this.target = variableDeclExpr;
    this.queryState = state;
    this.visited = new HashSet();
  }

  private void throwRecursion()
  {
    throw new XQException( queryState.getMesg().getMessage0("XQST0054"));
  }

  @Override
  public final void visitVariableRef2( VariableRef2 variable )
  {
    // Reaching the target through any chain of variable bodies is reported as XQST0054.
    if (variable == this.target)
      throwRecursion();

    // Following the body catches indirect references through other variables.
    variable.getExpr().acceptVisitor( this );
  }

  @Override
  public final void visitFunctionCall( FunctionCall functionCall )
  {
    // First check the call itself, then the function
    // body.

    visitChildren(functionCall);

    // Each function body is examined only once.

    if( this.visited.contains( functionCall.definition ))
    {
      return;
    }

    // Only a definition with a body has it visited and recorded as seen.
    if( functionCall.definition.getBody() != null )
    {
      this.visited.add(functionCall.definition);

      Expr body = functionCall.definition.getBody();

      body.acceptVisitor( this );
    }
  }
}
