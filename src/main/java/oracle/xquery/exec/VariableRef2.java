package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

/**
 * A variable whose value is given by a single body expression.
 */
public final class VariableRef2 extends Variable
{
  public VariableRef2(QName name, Expr body)
  {
    super(name);
    setSingleChild( body );
  }
  public VariableRef2(QName name, Expr body, OXMLSequenceType declaredType)
  {
    super(name, declaredType);
    setSingleChild( body );
  }

  /***
   * Evaluates the body expression and binds the result to this variable
   * in the dynamic context. The result is materialized if forceCache is
   * set, and checked against the declared type where the body asks for it.
   */

  final void bindSequence(QueryState state, boolean forceCache)
  {
    // The body is evaluated again on every call, and the earlier binding is replaced.
    OXMLSequence value  = this.children[0].evaluate( state );

    // Materializing lets the sequence be restarted and read again later.
    if (forceCache)
      ((OXQuerySequence) value).materialize();

    // The declared type is checked only when the body reports hasSingleFlag(). Otherwise it is not
    // checked here.
    if (this.children[0].hasSingleFlag() && this.declaredType != null)
    {
      if (!value.isOfType(this.declaredType))
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      value.setKnownType(this.declaredType);
    }

    state.setVariableValue(this, value);
  }

  /***
   * Fetches the value of the variable, binding it first if it has no
   * index yet, and restarts the sequence. A variable with more than
   * one reference hands out a clone.
   */
  @Override
  public final OXMLSequence evaluate( QueryState state )
  {
    OXMLSequence s;

    // A negative index means the variable is unbound, so it is bound with caching forced on.
    if (index < 0)
      bindSequence(state, true);

    // The stored sequence is restarted before any clone, so a clone also begins at the first item.
    s = state.getVariableValue(this);

    ((OXQuerySequence) s).restart();

    // With several references, each caller gets its own copy instead of sharing one read position.
    if (this.referenceCount > 1)
      s = (OXMLSequence) s.clone();

    // A declared type is made available to downstream operators.

    if (this.declaredType != null)
      s.setKnownType(this.declaredType);

    return s;
  }

  public final Expr getExpr()
  {
    return this.children[0];
  }

  @Override
  public final void acceptVisitor( Visitor v )
  {
    v.visitVariableRef2( this );
  }

}
