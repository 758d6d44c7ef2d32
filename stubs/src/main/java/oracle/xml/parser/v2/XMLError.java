// Stand-in for the outside toolkit's error holder: collects the messages of schema building.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

public class XMLError {
  private final List messages = new ArrayList();

  /** Records one error message. */
  public void error(String message) {
    messages.add(message);
  }
}
