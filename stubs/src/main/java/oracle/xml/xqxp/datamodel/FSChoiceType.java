/*
 * Stand-in for the toolkit's choice type: a value of one of the member types (kind 4).
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;

public class FSChoiceType
  extends FSType
{
  final ArrayList types;

  public FSChoiceType()
  {
    this(4);
  }

  public FSChoiceType(int capacity)
  {
    types = new ArrayList(capacity);
  }

  public void addType(FSType type)
  {
    types.add(type);
  }

  public int getKind()
  {
    return 4;
  }

  public int quantifier()
  {
    int min = 1, max = 0;
    for (int i = 0; i < types.size(); i++)
    {
      FSType t = (FSType)types.get(i);
      if (t.isNone())
        continue;
      min = Math.min(min, OXMLSequenceType.minOf(t.quantifier()));
      max = Math.max(max, OXMLSequenceType.maxOf(t.quantifier()));
    }
    return isNone() ? 1 : OXMLSequenceType.occOf(min, max);
  }

  public boolean isEmpty()
  {
    return !isNone() && quantifier() == 0;
  }

  public boolean isNone()
  {
    for (int i = 0; i < types.size(); i++)
      if (!((FSType)types.get(i)).isNone())
        return false;
    return !types.isEmpty();
  }

  void addPrimes(ArrayList out)
  {
    for (int i = 0; i < types.size(); i++)
      ((FSType)types.get(i)).addPrimes(out);
  }
}
