/*
 * Stand-in for the toolkit's prime choice type (kind 6): a choice of item types with one
 * quantifier, the normal form of the composite types.
 */
package oracle.xml.xqxp.datamodel;

import java.util.ArrayList;

public class FSPrimeChoiceType
  extends FSType
{
  private final ArrayList types = new ArrayList();
  private int quantifier = 1;

  public FSPrimeChoiceType()
  {
  }

  /** Adds the item types of the given type, once each. */
  public void addType(FSType type)
  {
    ArrayList primes = new ArrayList();
    type.addPrimes(primes);
    for (int i = 0; i < primes.size(); i++)
      if (!types.contains(primes.get(i)))
        types.add(primes.get(i));
  }

  public void setQuantifier(int quantifier)
  {
    this.quantifier = quantifier;
  }

  public int getKind()
  {
    return 6;
  }

  public int quantifier()
  {
    return types.isEmpty() ? 0 : quantifier;
  }

  public boolean isEmpty()
  {
    return types.isEmpty() || quantifier == 0;
  }

  void addPrimes(ArrayList out)
  {
    if (quantifier != 0)
      out.addAll(types);
  }
}
