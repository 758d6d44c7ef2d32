/*
 * Stand-in for the toolkit's static type: the base of OXMLSequenceType and of the composite
 * types that static typing builds. Kinds: 1 none (the type of fn:error), 2 OXMLSequenceType,
 * 3 sequence, 4 choice, 6 prime choice. Checks answer 0 (yes), 1 (no) or 2 (unknown).
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;

public abstract class FSType
{
  /** The type of an expression that never returns, such as fn:error(). */
  public static FSType NoneType = new FSType()
  {
    public int getKind()
    {
      return 1;
    }

    public boolean isNone()
    {
      return true;
    }

    public int quantifier()
    {
      return 1;
    }

    void addPrimes(ArrayList out)
    {
    }
  };

  public abstract int getKind();

  /** The occurrence code of the whole type (0 to 4, see OXMLSequenceType). */
  public abstract int quantifier();

  /** Adds the item types (occurrence 1) this type is made of. */
  abstract void addPrimes(ArrayList out);

  public boolean isEmpty()
  {
    return false;
  }

  public boolean isNone()
  {
    return false;
  }

  /** The item type, or null when it must be computed with calculatePrime. */
  public FSType prime()
  {
    return null;
  }

  public void calculatePrime(FSPrimeChoiceType out)
  {
    ArrayList primes = new ArrayList();
    addPrimes(primes);
    for (int i = 0; i < primes.size(); i++)
      out.addType((FSType)primes.get(i));
  }

  /**
   * Is every value of this type of the given type: 0 yes, 1 no value is, 2 unknown. The empty
   * sequence alone counts as a match only for empty-sequence().
   */
  public int instanceOf(FSType type)
  {
    if (isNone() || type.isNone())
      return 2;
    int q = quantifier(), tq = type.quantifier();
    if (isEmpty())
      return (type.isEmpty()) ? 0 : (OXMLSequenceType.minOf(tq) == 1) ? 1 : 2;
    if (type.isEmpty())
      return (OXMLSequenceType.minOf(q) == 1) ? 1 : 2;
    ArrayList mine = new ArrayList(), theirs = new ArrayList();
    addPrimes(mine);
    type.addPrimes(theirs);
    boolean allSub = true, allDisjoint = true;
    for (int i = 0; i < mine.size(); i++)
    {
      boolean sub = false, disjoint = true;
      for (int j = 0; j < theirs.size(); j++)
      {
        int r = OXMLSequenceType.relation((OXMLSequenceType)mine.get(i),
                                          (OXMLSequenceType)theirs.get(j));
        sub |= (r == OXMLSequenceType.SUB);
        disjoint &= (r == OXMLSequenceType.DISJOINT);
      }
      allSub &= sub;
      allDisjoint &= disjoint;
    }
    if (allSub && OXMLSequenceType.occurrenceWithin(q, tq))
      return 0;
    if (OXMLSequenceType.maxOf(q) < OXMLSequenceType.minOf(tq) ||
        OXMLSequenceType.minOf(q) > OXMLSequenceType.maxOf(tq) ||
        (allDisjoint && OXMLSequenceType.minOf(q) == 1))
      return 1;
    return 2;
  }
}
