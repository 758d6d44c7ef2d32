/*
 * Stand-in for the toolkit's dynamic context of a function call, implemented by
 * oracle.xquery.exec.QueryState: the members the built-in functions and items read.
 */
package oracle.xml.xqxp.functions;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

public interface OXMLFunctionContext
{
  OXMLItem createItem();

  OXMLSequence createSequence();

  /** The context item, or null when there is none. */
  OXMLItem getContextItem();

  int getContextPosition();

  int getContextSize();

  /** The current date and time of the query, fixed for its run. */
  GregorianCalendar getDateTime();

  TimeZone getImplicitTimezone();

  /** The base URI of the static context, or null. */
  String getBaseURI();

  /** The declared default collation, or null. */
  String getDefaultCollation();
}
