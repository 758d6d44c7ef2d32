/*
 * Holds the focus of an iteration: the source Focus, the current item, and its position and size.
 * A position or size of -1 and a null item or source mark them unset, and reset restores that
 * state so the object can be reused.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

// Holds the focus source together with the current item, position and size.
public final class IteratorContext
{
    // focus initial item
    private Focus source;

    // current focus
    private int position = -1;
    private int size = -1;

    private OXMLItem item = null;

    /**
     * The query state argument is not used.
     */
    public IteratorContext(QueryState qryCtx)
    {

    }

    public final void setSource(Focus s)
    {
        source = s;
    }

    public final Focus getSource()
    {
        return source;
    }

    public final void setPosition(int pos)
    {
        position = pos;
    }

    public final int getPosition()
    {
        return position;
    }

    public final void setItem(final OXMLItem item)
    {
        this.item = item;
    }

    public final OXMLItem getItem()
    {
        return item;
    }

    public final void setSize(int size)
    {
        this.size = size;
    }

    public final int getSize()
    {
        return size;
    }

    /**
     * Clears all four fields to the unset values they start with.
     */
    public final void reset()
    {
        size = -1;
        position = -1;
        source = null;
        item = null;
    }

} // End of IteratorContext
