/*
 * Holds a module declaration's prefix and unescaped URI, and writes them as a moduleDecl element
 * with a prefix child and then a uri child.
 */
package oracle.xquery.parser;

public final class ModuleDecl extends ParseNode {
  String uri;
  

  String prefix;
public final void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }
public final void setUri(String uri)
    throws ParseException { 
      // If NameParser.unescape throws ParseException, uri keeps its old value.
      this.uri = NameParser.unescape(uri); 
    }
  public ModuleDecl(int id) {
    super(id);
  }
  @Override
  public final void dumpSAX(XQXGen gen){
    gen.startElement("moduleDecl");
    gen.startElement("prefix");
    gen.characters(this.prefix);
    gen.endElement("prefix");
    gen.startElement("uri");
    gen.characters(this.uri);
    gen.endElement("uri");
    gen.endElement("moduleDecl");
  }
}
