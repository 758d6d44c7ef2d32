/*
 * Stand-in for the toolkit's function that a database function library supplies as a SQL
 * expression. Only such a library creates one, so this is a plain abstract stand-in with the
 * members FunctionCall reads.
 */
package oracle.xml.xqxp.functions;

import java.sql.Connection;

import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public abstract class OXMLSQLExprFunction
  extends OXMLFunction
{
  protected OXMLSQLExprFunction(OXMLSequenceType[] argTypes, OXMLSequenceType returnType)
  {
    super(argTypes, returnType);
  }

  public abstract boolean willDelegateSQL();

  public abstract String getSQLExprString();

  public abstract Connection getDBConnection();

  public abstract boolean isXMLType();

  public abstract int getSQLExprColumnCount();

  /** The name of a column, numbered from 1. */
  public abstract String getSQLExprColumnName(int column);

  public abstract boolean isFirstArgSQLExpr();
}
