/*
 * Three operations implementers provide: reset, close and nextItem.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * Cursor over items.
 */
public interface ItemCursor {

    void reset();

    void close();

    OXMLItem nextItem();

}
