// Stand-in for the database's JDBC driver: only its server-side default connection is used, and
// no database server hosts this program, so there is none.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDriver {
  public Connection defaultConnection() throws SQLException {
    throw new SQLException("No server-side default connection exists outside the database server");
  }
}
