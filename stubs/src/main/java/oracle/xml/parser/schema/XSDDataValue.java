// Stand-in for the outside toolkit's schema data value class: only its UTC time zone is used.
package oracle.xml.parser.schema;

import java.util.TimeZone;

public class XSDDataValue {
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private XSDDataValue() {
  }
}
