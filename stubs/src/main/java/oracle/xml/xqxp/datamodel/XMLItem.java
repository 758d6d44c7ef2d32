/*
 * Stand-in for the toolkit's item interface of the XQuery data model; OXMLItem implements it.
 */
package oracle.xml.xqxp.datamodel;

public interface XMLItem
{
}
