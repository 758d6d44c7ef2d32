/*
 * Evaluates the type expressions on one operand: instance-of test, cast, castable test, treat and
 * typeswitch, chosen by kind. children[0] is evaluated once and its sequence is handed to the
 * branch for kind. Cast and castable share castTo, which atomizes when flagged, accepts zero or
 * one item and converts it to targetType. A kind with no case gives a null result.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

public final class TypeOperation extends Expr
{
  static
  {
    String st[] =
    {       "instanceof",
            "cast",
            "castable",
            "treat",
            "typeswitch"
    };
  }

  @Override
  public final void appendTo(final StringBuffer str)
  {
    throw new XQException("TypeOp: getStrRep() not supported");
  }

  private byte kind;
  /**
   * The type tested or cast to; typeswitch does not use it and takes its case types from the case
   * variables instead.
   */
  OXMLSequenceType targetType;

  public TypeOperation(final byte kind, final Expr expr, final OXMLSequenceType targetType)
  {
    super(expr);
    this.kind = kind;
    this.targetType = targetType;
  }

  public TypeOperation(final byte kind, final Expr[] args)
  {
    super(args);
    this.kind = kind;
  }

  @Override
  public final OXMLSequence evaluate(final QueryState state)
  {
    OXMLSequence ret = null;
    OXMLSequence seq = children[0].evaluate(state);

    switch (kind)
    {
      case 1:

        {
          // The whole sequence is tested as one value, not item by item.
          boolean matches = seq.isOfType(targetType);
          OXMLItem item = state.createItem();
          item.setBoolean(OXMLSequenceType.TBOOLEAN, matches);
          ret = state.createSequence();
          ret.appendItem(item);
          ret.setKnownType(OXMLSequenceType.TBOOLEAN);
          break;
        }

      case 2:

        ret = state.createSequence();
        castTo(state, seq, ret);
        break;

      case 3:

        {
          boolean castable = true;
          // An error raised in a user function body leaves that function's frame current.
          Frame frame = state.getCurrentFrame();
          try
          {
            // With a null output, castTo only checks, so any XQException it raises counts as not
            // castable.
            castTo(state, seq, null);
          }
          catch(XQException e)
          {
            castable = false;
            state.setCurrentFrame(frame);
          }
          OXMLItem item = state.createItem();
          item.setBoolean(OXMLSequenceType.TBOOLEAN, castable);
          ret = state.createSequence();
          ret.appendItem(item);
          ret.setKnownType(OXMLSequenceType.TBOOLEAN);
          break;
        }

      case 4:

        // The type is checked only when the operand has the single flag; in every case the same
        // sequence is returned.
        if (children[0].hasSingleFlag())
        {
          if (! seq.isOfType(targetType))
            throw new XQException(state.getMesg().getMessage0("XPDY0050"));
        }
        ret = seq;
        break;

      case 5:

        ret = typeswitch(state, seq);

        break;

      default:
        break;
    }
    return ret;
  }

  private void castTo(final QueryState state, final OXMLSequence seq, final OXMLSequence output)
  {
    boolean releaseSeqFlag = false;
    OXMLSequence inSeq = seq;
    if (children[0].hasAtomizeFlag())
    {
      inSeq = seq.atomize();
      releaseSeqFlag = true;
    }
    // the atomized sequence goes back to the pool on an error too, as castable catches it
    try
    {
    OXMLItem item = XQueryUtils.zeroOrOneItemDefault(inSeq);

    if (item == null)
    {
      // An empty operand is accepted only when targetType's occurrence is 2; otherwise casting ()
      // raises XPTY0004.
      if (targetType.getOccurence() != 2)
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      if (output != null)
        output.setKnownType(OXMLSequenceType.EMPTY_SEQUENCE);
    }
    else
    {
      // The converted item is appended only when an output is given, so castable discards it.
      item = XQueryUtils.copyAndConvert(item, targetType, state);
      if (output != null)
      {
        output.appendItem(item);
        output.setKnownType(targetType);
      }
    }
    }
    finally
    {
    if (releaseSeqFlag) state.releaseSequence(inSeq);
    }
  }

  private OXMLSequence typeswitch(final QueryState state, final OXMLSequence seq)
  {
    // process case var_i = 1 to children.length -1
    // find the matching one , if so, then return that evaluation
    // otherwise eval the last

    int i;
    // children holds the operand, then pairs of case variable and body, then the default body,
    // optionally preceded by its variable; the loop stops short of the last two entries. For
    // example, with 7 children the cases sit at 1 and 3, the loop ends with i at 5 and children[5]
    // is the default variable. With 6 children, i also ends at 5 but no variable is bound.
    for (i = 1; i < children.length - 2; i += 2)
    {
      VariableRef caseVar = (VariableRef)children[i];
      if (seq.isOfType(caseVar.getDefinedSequenceType()))
      {
        // The first case whose type matches wins, and its variable is bound with type checking
        // off, since the match was just tested.
        caseVar.bindVariable(false, seq, state);
        return children[i + 1].evaluate(state);
      }
    }

    // only the default branch is left now

    // so i is the position for default
    if (i < children.length -1)
    {
      // variable specified , so need to bind it to seq value
      VariableRef defaultVar = (VariableRef)children[i];
      defaultVar.bindVariable(false, seq, state);
    }

    return children[children.length -1].evaluate(state);
  }

  final int getKind()
  {
    return kind;
  }
  @Override
  public final void acceptVisitor(final Visitor visitor)
  {
    visitor.visitTypeOperation(this);
  }
}
