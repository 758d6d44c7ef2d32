package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

/***
 * Node comparison of two operands. An empty operand gives an empty
 * result; an operand flagged by hasSingleFlag() must yield exactly one node
 * (XPTY0004).
 *
 * @see oracle.xquery.exec.OrderComparison
 */
public final class NodeComparison
  extends Expr
{
  //~ methods --------------------------------------------------------------------------------------

  /***
   * Return a string representation of the comparison
   * expression.
   */
  @Override
  public final void appendTo( StringBuffer sb )
  {
    String opName = OrderComparison.OrderComparisonTypes.toString(comparisonType);
    appendJoined( sb, opName );
  }
  
  //~ Instance Fields --------------------------------------------------------

  /***
   * Assign the operator at construction time.
   */

  private int  comparisonType;
  
  //~ Constructors -----------------------------------------------------------

  public NodeComparison( int type, Expr lhs, Expr rhs )
  {
    super( lhs, rhs );
    this.comparisonType = type;
  }
  public NodeComparison()
  {}
  
  //~ methods --------------------------------------------------------------------------------------

  /***
   * Compares the first items of both operands with compareNodes and
   * returns the boolean result.
   */

  @Override
  public final OXMLSequence evaluate( QueryState state )
  {
    OXMLSequence leftSeq, rightSeq;
    OXMLItem leftItem, rightItem;
    OXMLSequence result;
    // A comparison type outside 1 to 5 passes -1 to compareNodes.
    int opCode = -1;

    // If the left operand is empty, the right operand is never evaluated.
    leftSeq  = this.children[0].evaluate( state );
    if (!leftSeq.next())
      return state.createSequence();

    rightSeq  = this.children[1].evaluate( state );
    if (!rightSeq.next())
      return state.createSequence();

    // Without the singleton check, extra items are ignored and only the first items are compared.
    leftItem = leftSeq.getItem();
    rightItem = rightSeq.getItem();

    // Check for singleton node arguments (primitive type 90 is a node)

    if (this.children[0].hasSingleFlag())
    {
      // A second item, or a first item that is not a node, raises XPTY0004.
      if (leftSeq.next())
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      if (leftItem.getPrimitiveType() != 90)
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
    }

    if (this.children[1].hasSingleFlag())
    {
      if (rightSeq.next())
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      if (rightItem.getPrimitiveType() != 90)
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
    }

    // Map the comparison type to the opcode used by compareNodes.

    switch( this.comparisonType )
    {
    // Types 1 and 3 share one opcode, and types 2 and 4 share another.
    case 1:
    case 3:
      opCode = 222;
      break;

    case 2:
    case 4:
      opCode = 223;
      break;

    case 5:
      opCode = 208;
      break;
    }

    OXMLItem resultItem;

    resultItem = state.createItem();
    leftItem.compareNodes(  rightItem, opCode, resultItem );
    result = state.createSequenceWithItem(resultItem);
    // The result is always a single item typed as boolean.
    result.setKnownType(OXMLSequenceType.TBOOLEAN);
    return result;
  }

  @Override
  public final void acceptVisitor( Visitor v )
  {
    v.visitNodeComparison( this );
  }
}
