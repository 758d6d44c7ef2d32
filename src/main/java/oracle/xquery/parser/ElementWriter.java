/*
 * Writes a name as a tag element: a name with a prefix puts the prefix in an xqx:prefix attribute
 * and its local part in the text.
 */
package oracle.xquery.parser;

import oracle.xquery.exec.XQueryUtils;

public final class ElementWriter {
  public static void writeNamed(XQXGen gen, String name, String tag){
    String prefix = XQueryUtils.prefixOf(name);
    if(prefix != null){
      gen.startElement(tag, XQXGen.createQualifiedAttributes("xqx:prefix",prefix));
      gen.characters(XQueryUtils.localNameOf(name));
    }else{
      gen.startElement(tag);
      gen.characters(name);
    }
    gen.endElement(tag);
  }
}
