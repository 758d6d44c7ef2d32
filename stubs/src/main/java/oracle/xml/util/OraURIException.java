// Stand-in for the outside toolkit's URI syntax exception.
package oracle.xml.util;

public class OraURIException extends Exception {
  public OraURIException(String message, Throwable cause) {
    super(message, cause);
  }
}
