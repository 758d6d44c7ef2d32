// Stand-in for the outside toolkit's DOM processing instruction: the Xerces implementation, as an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;

public class XMLPI extends ProcessingInstructionImpl implements XMLNode {
  public XMLPI(CoreDocumentImpl doc, String target, String data) {
    super(doc, target, data);
  }
}
