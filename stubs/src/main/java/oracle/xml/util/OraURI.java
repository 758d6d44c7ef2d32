// Stand-in for the outside toolkit's URI class, on java.net.URI.
package oracle.xml.util;

import java.net.URI;
import java.net.URISyntaxException;

public class OraURI {
  private final URI uri;

  public OraURI(String uri) throws OraURIException {
    try {
      this.uri = new URI(uri);
    } catch (URISyntaxException e) {
      throw new OraURIException(e.getMessage(), e);
    }
  }

  private OraURI(URI uri) {
    this.uri = uri;
  }

  public boolean isAbsolute() {
    return uri.isAbsolute();
  }

  /** This URI as base, against which the given one is resolved. */
  public OraURI resolve(OraURI ref) {
    return new OraURI(uri.resolve(ref.uri));
  }

  public String toString() {
    return uri.toString();
  }
}
