package oracle.xquery.exec;

import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 * The operators of the node order and identity comparisons (NodeComparison).
 */
public final class OrderComparison
{
  /**
   * Only a holder of the nested class; never instantiated.
   */
  private OrderComparison()
  {
  }

  public static final class OrderComparisonTypes
  {
    private OrderComparisonTypes()
    {
    }

    /** The operator of a NodeComparison type: 1 <<, 2 >>, 3 precedes, 4 follows, 5 is, 6 isnot. */
    public static final String toString(int type)
    {
      switch (type)
      {
        case 1: return "<<";
        case 2: return ">>";
        case 3: return "precedes";
        case 4: return "follows";
        case 5: return "is";
        case 6: return "isnot";
        default:
          // Any type outside 1 to 6 raises XQE-0001 with the bad value in the message.
          throw new XQException(XQMesg.getInstance().getMessage1("XQE-0001",
                                                      "OrderComparisonTypes.toString " + type));
      }
    }
  }
}
