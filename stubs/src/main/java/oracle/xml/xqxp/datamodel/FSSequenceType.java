/*
 * Stand-in for the toolkit's sequence type: the member types one after the other (kind 3).
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;

public class FSSequenceType
  extends FSType
{
  private final ArrayList types;

  public FSSequenceType(int capacity)
  {
    types = new ArrayList(capacity);
  }

  public void addType(FSType type)
  {
    types.add(type);
  }

  public int getKind()
  {
    return 3;
  }

  public int quantifier()
  {
    int q = 0;
    for (int i = 0; i < types.size(); i++)
      if (!((FSType)types.get(i)).isNone())
        q = FSTypeUtil.calculateQuantifier(q, ((FSType)types.get(i)).quantifier(), 0);
    return q;
  }

  public boolean isEmpty()
  {
    return !isNone() && quantifier() == 0;
  }

  public boolean isNone()
  {
    for (int i = 0; i < types.size(); i++)
      if (((FSType)types.get(i)).isNone())
        return true;
    return false;
  }

  void addPrimes(ArrayList out)
  {
    for (int i = 0; i < types.size(); i++)
      ((FSType)types.get(i)).addPrimes(out);
  }
}
