/*
 * Stand-in for the toolkit's XQuery sequence: a forward cursor over items (next, then getItem).
 * exec.OXQuerySequence is the implementation.
 */
package oracle.xml.xqxp.datamodel;

public abstract class OXMLSequence
  implements Cloneable
{
  public abstract boolean next();

  public abstract OXMLItem getItem();

  public abstract void appendItem(OXMLItem item);

  public abstract OXMLSequence atomize();

  public abstract boolean isOfType(OXMLSequenceType type);

  public abstract void setKnownType(OXMLSequenceType type);

  public abstract boolean getEffectiveBooleanValue();

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }
}
