/*
 * Keeps a pool of up to 256 OXQuerySequence objects for reuse. acquire takes the most recently
 * released one and sets its materialized flag, or builds a new one when the pool is empty. release
 * resets a sequence before pooling it and drops it when full.
 */
package oracle.xquery.exec;

import java.util.LinkedList;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * Provides a freelist of OXQuerySequence items.
 */
final class SequenceFactory
{
  private LinkedList pool;
  private static int maxSize = 256;

  SequenceFactory()
  {
    pool = new LinkedList();
  }

  final OXQuerySequence acquire(boolean materialized)
  {
    OXQuerySequence s;

    if (pool.size() == 0)
      s = new OXQuerySequence(materialized);
    else
    {
      s = (OXQuerySequence) pool.removeLast();
      s.setMaterialized(materialized);
    }
    return s;
  }

  final void release(OXMLSequence s)
  {
    if (pool.size() < maxSize)
    {
      ((OXQuerySequence) s).reset();
      pool.add(s);
    }
  }
}
