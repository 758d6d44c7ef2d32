package oracle.xquery.exec;

import java.util.LinkedList;

/**
 * Pool of OXQueryItem instances, reused last in, first out.
 */
final class ItemFactory
{
  private LinkedList pool = new LinkedList();
  
  // Reuses a pooled item when one is available.
  final OXQueryItem acquire()
  {
    return this.pool.size() == 0 ? new OXQueryItem() : (OXQueryItem)this.pool.removeLast();
  }
}
