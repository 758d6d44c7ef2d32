// Stand-in for the outside toolkit's schema building exception.
package oracle.xml.parser.schema;

public class XSDException extends Exception {
  public XSDException(String message, Throwable cause) {
    super(message, cause);
  }
}
