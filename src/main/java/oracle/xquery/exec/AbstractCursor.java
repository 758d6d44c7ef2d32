package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 * Base of the streaming axis cursors of a PathIterator: each reads the context items from its
 * input cursor and returns the nodes of its step.
 */
abstract class AbstractCursor implements ItemCursor
{
  protected final AxisStep2 step;
  protected final ItemCursor input;
  protected final QueryState state;

  // The node the subclass continues from, null when the next input item is to be read.
  protected XMLNode current;

  // The exact position the step selects: 0 none, N the Nth node, Integer.MAX_VALUE the last
  // one, and -1 when the step can never match.
  protected final int position;

  AbstractCursor(AxisStep2 step, ItemCursor input, QueryState state)
  {
    this.step = step;
    this.input = input;
    this.state = state;
    this.current = null;
    // The position is read once here, so predicates changed after the cursor is built are not
    // seen.
    if (step.predicates == null)
      position = 0;
    else if (step.predicates.getFirstPositionTest() == -1)
      position = -1;
    else
      position = step.predicates.getFirstPositionTestExact();
  }

  public void reset()
  {
    // The input is rewound as well and the node in progress is dropped, so the next read starts
    // from the first context item.
    input.reset();
    current = null;
  }

  public void close()
  {
    // Closing passes down to the input, so closing the outermost cursor closes the whole chain.
    input.close();
  }

  /** The node of an item; a path step over an atomic value raises XPTY0019. */
  protected final XMLNode toNode(OXMLItem item)
  {
    if (item.getPrimitiveType() != 90)
      throw new XQException(XQMesg.getInstance().getMessage0("XPTY0019"));
    return item.getNode();
  }
}
