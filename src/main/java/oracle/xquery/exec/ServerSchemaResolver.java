package oracle.xquery.exec;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves schema locations inside the database server: a location is the URL of a schema
 * registered in the database, or the path of a schema document in its repository. Used for
 * schema imports and for the schemas of documents and tables read through the connection.
 */
public final class ServerSchemaResolver implements EntityResolver
{
  // The registered schema first, then the repository resource at that path.
  private static final String[] queries = {
    "select extract(schema, '/').getclobval() from all_xml_schemas s where s.schema_url = ?",
    "select SYS_XQGETCONTENT(res).getclobval() from resource_view e where equals_path(res, ?) = 1"
  };

  private final Connection connection;

  public ServerSchemaResolver(Connection connection)
  {
    this.connection = connection;
  }

  /**
   * The schema document at systemId, or null when the database has none there. The text is read
   * before the statement is closed.
   */
  public final InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
  {
    // A null location has no row to match. Returning null lets the parser resolve the location in
    // its own way.
    if (systemId == null)
      return null;
    try
    {
      for (int i = 0; i < queries.length; i++)
      {
        // Each query gets its own statement, closed in the finally whether or not it returns a
        // source.
        PreparedStatement statement = connection.prepareStatement(queries[i]);
        try
        {
          statement.setString(1, systemId);
          ResultSet res = statement.executeQuery();
          if (res.next())
          {
            // An empty schema text counts as none.
            Clob clob = res.getClob(1);
            if (clob != null && clob.length() != 0)
            {
              // Clob positions start at 1, so this reads the whole text, cast to an int length.
              InputSource source =
                new InputSource(new StringReader(clob.getSubString(1, (int) clob.length())));
              source.setSystemId(systemId);
              return source;
            }
          }
        }
        finally
        {
          // The statement is closed only after the text has been copied into a String.
          statement.close();
        }
      }
    }
    catch (SQLException e)
    {
      // An SQL failure reaches the parser as a SAXException that carries the SQLException as its
      // cause.
      throw new SAXException(e);
    }
    // Neither query found a non-empty text.
    return null;
  }
}
