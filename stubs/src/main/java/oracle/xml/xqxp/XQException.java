/*
 * Stand-in for the toolkit's XQuery data-model exception: unchecked. getMessage() is the
 * category code (FORG0001, FOTY0012, ...), getErrorCode() a key of XQMessages.
 */
package oracle.xml.xqxp;

public class XQException
  extends RuntimeException
{
  private final String errorCode;
  private final String description;

  public XQException(String category, String errorCode, String description)
  {
    super(category);
    this.errorCode = errorCode;
    this.description = description;
  }

  public XQException(String code, String description)
  {
    this(code, code, description);
  }

  public String getErrorCode()
  {
    return this.errorCode;
  }

  public String getDescription()
  {
    return this.description;
  }
}
