// Stand-in for the outside toolkit's DOM text node: the Xerces implementation, as an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

public class XMLText extends TextImpl implements XMLNode {
  public XMLText(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}
