// Stand-in for the outside toolkit's DOM document fragment: the Xerces implementation, as an XMLNode.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentFragmentImpl;

public class XMLDocumentFragment extends DocumentFragmentImpl implements XMLNode {
  public XMLDocumentFragment(CoreDocumentImpl doc) {
    super(doc);
  }
}
