/*
 * Emits the attribute constructors of an element constructor as XQueryX, each through its own
 * dumpSAX.
 */
package oracle.xquery.parser;

/**
 * Represents a list of attribute constructors.
 */

public final class AttributeList extends ParseNode {
  AttrNode attributes[];

  public final void setAttributes (AttrNode attributes[]) {
    this.attributes = attributes;
  }

  public AttributeList (int nodeType){
    super (nodeType);
  }

  /**
   * Dump the parse tree to the given SAX stream.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {
    // The 2005 form wraps them in one attributeList element, left out entirely when the array is
    // null or empty; the older form writes them unwrapped.
    if (XPath.xqueryx2005) {
      if (attributes != null && attributes.length > 0) {
        xqxg.startElement ("attributeList");
        for (int i = 0; i < attributes.length; i++) {
          attributes[i].dumpSAX(xqxg);
        }
        xqxg.endElement ("attributeList");
      }
    } else {
      if (attributes != null) {
        for (int i = 0; i < attributes.length; i++) {
          attributes[i].dumpSAX(xqxg);
        }
      }
    }
  }
}
