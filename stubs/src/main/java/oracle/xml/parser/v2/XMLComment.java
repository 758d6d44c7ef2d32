// Stand-in for the outside toolkit's DOM comment: the Xerces implementation, as an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.CommentImpl;

public class XMLComment extends CommentImpl implements XMLNode {
  public XMLComment(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}
