package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * An ordered list of items used as a context sequence. Nodes are kept as XMLNode and wrapped in
 * a new item when read through getItem; atomic values are kept as their items.
 */
public final class Focus
{
  /**
   * Each entry is either an XMLNode or a non-node OXMLItem; getNode and getItem tell them apart by
   * type.
   */
  private List entries = new ArrayList();

  public Focus()
  {
  }

  public final int size()
  {
    return entries.size();
  }

  /** The node at index i, or null when that entry is an atomic value. */
  public final XMLNode getNode(int i)
  {
    Object o = entries.get(i);
    if (o instanceof XMLNode)
      return (XMLNode) o;
    return null;
  }

  public final OXMLItem getItem(QueryState state, int i)
  {
    Object o = entries.get(i);
    if (o instanceof XMLNode)
    {
      // A new item is made on every read, so two reads of one node give distinct items holding the
      // same node.
      OXMLItem item = state.createItem();
      item.setNode((XMLNode) o);
      return item;
    }
    return (OXMLItem) o;
  }

  public final void addNode(XMLNode node)
  {
    entries.add(node);
  }

  /** A node item (primitive type 90) is stored as its node. */
  public final void addItem(OXMLItem item)
  {
    // Storing the bare node lets removeDuplicates and sortInDocumentOrder work on node identity.
    if (item.getPrimitiveType() == 90)
      entries.add(item.getNode());
    else
      entries.add(item);
  }

  public final void addAll(Focus f)
  {
    entries.addAll(f.entries);
  }

  public final void clear()
  {
    entries.clear();
  }

  /** Drops the later occurrences of a node that is held more than once. */
  public final void removeDuplicates()
  {
    // Identity, not equals, decides duplicates: distinct nodes with equal content all stay, and
    // atomic values are never dropped.
    IdentityHashMap seen = new IdentityHashMap();
    List kept = new ArrayList(entries.size());
    for (int i = 0, n = entries.size(); i < n; i++)
    {
      Object o = entries.get(i);
      if (!(o instanceof XMLNode) || seen.put(o, o) == null)
        kept.add(o);
    }
    entries = kept;
  }

  /**
   * Sorts the nodes in document order when direction is 1, in reverse document order when it
   * is -1. The sort is stable, and all entries must be nodes.
   */
  public final void sortInDocumentOrder(final int direction)
  {
    // A non-node entry fails the cast with ClassCastException.
    Collections.sort(entries, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return direction * XQueryUtils.compareNodeOrder((XMLNode) a, (XMLNode) b);
      }
    });
  }
}
