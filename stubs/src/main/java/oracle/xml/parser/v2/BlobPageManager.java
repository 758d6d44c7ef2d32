// Stand-in for the outside toolkit's page manager that pages into temporary database BLOBs. The
// stand-in parser builds the whole DOM in memory, so this only keeps the connection it is given.
package oracle.xml.parser.v2;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.xml.scalable.PageManager;

public class BlobPageManager implements PageManager {
  private Connection connection;

  public BlobPageManager(Connection connection) throws SQLException {
    this.connection = connection;
  }

  public void close() {
    connection = null;
  }
}
