/*
 * Carries the settings of an optimization pass: a mode, a label, a JDBC connection and a secondary
 * connection, plus enabled and cacheable flags.
 */
package oracle.xquery.exec;

import java.sql.Connection;

public class OptimizeContext
{
  int mode;
  String label;
  Connection connection;
  Connection secondaryConnection;
  /**
   * Both flags start true, and the secondary connection starts null.
   */
  boolean enabled = true;
  boolean cacheable = true;
  
  public OptimizeContext(int mode, String label, Connection connection)
  {
    this.label = null;
    this.secondaryConnection = null;
    this.mode = mode;
    this.label = label;
    this.connection = connection;
  }
  
  public final int getMode()
  {
    return this.mode;
  }
  
  public final String getLabel()
  {
    return this.label;
  }
  
  public final Connection getConnection()
  {
    return this.connection;
  }
  
  public final Connection getSecondaryConnection()
  {
    return this.secondaryConnection;
  }
  
  public final void setEnabled(boolean b)
  {
    this.enabled = b;
  }

  public final void setCacheable(boolean b)
  {
    this.cacheable = b;
  }
}
