// Stand-in for the outside toolkit's DOM CDATA section: the Xerces implementation, as an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.CDATASectionImpl;

public class XMLCDATA extends CDATASectionImpl implements XMLNode {
  public XMLCDATA(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}
