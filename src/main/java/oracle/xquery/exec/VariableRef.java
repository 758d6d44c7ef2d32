/*
 * Expression that stands for a variable: evaluation, type queries and binding are all passed on to
 * the Variable held in var. normalize and optimize replace var with the Variable they return and
 * leave this reference in place, so getVariable gives the rewritten one afterwards.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public final class VariableRef extends Expr implements VariableHolder
{
  Variable var;

  VariableRef()
  {
  }

  public final boolean isBindingVariable()
  {
    return var instanceof VariableRef2;
  }

  public VariableRef(final Variable v)
  {
    var = v;
  }

  /**
   * The static type is stored both locally and on the variable, while getType reads only the
   * variable's copy.
   */
  @Override
  protected final void setType(final FSType t)
  {
    type = t;
    var.setType(t);
  }

  @Override
  protected final FSType getType()
  {
    return var.type;
  }

  @Override
  public final void acceptVisitor(final Visitor visitor)
  {
    visitor.visitVariableRef(this);
  }

  @Override
  public final OXMLSequence evaluate(final QueryState state)
  {
    return var.evaluate(state);
  }

  @Override
  public final Expr normalize()
  {
    var = (Variable)var.normalize();
    return this;
  }

  @Override
  public final Expr optimize(final OptimizeContext context)
  {
    var = (Variable)var.optimize(context);
    return this;
  }

  public final OXMLSequenceType getDefinedSequenceType()
  {
    return var.getDefinedType();
  }

  /**
   * checkType is passed straight to the variable's bindSequence; typeswitch passes false after its
   * own type test.
   */
  public final void bindVariable(final boolean checkType, final OXMLSequence seq, final QueryState state)
  {
    var.bindSequence(checkType, seq, state);
  }

  public final Variable getVariable()
  {
    return var;
  }

}
