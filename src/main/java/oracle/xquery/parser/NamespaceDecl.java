package oracle.xquery.parser;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents a namespace declaration in the XQuery prolog.
 */

public final class NamespaceDecl extends ParseNode {
  // Prefix to be associated with the namespace
  String prefix;

  // Raw unexpanded URI
  String uri;

  public final void setPrefix (String prefix) {
    this.prefix = prefix;
  }

  // Declares the default namespace for elements
  public final void setDefaultElementNs (String uri)
    throws ParseException {
    // The flag stays set even when setUri then throws.
    defaultElementNs = true;

    setUri (uri);
  }

  // Declares the default namespace for functions
  public final void setDefaultFunctionNs (String uri)
    throws ParseException {
    defaultFunctionNs = true;

    setUri (uri);
  }

  /**
   * Stores what NameParser.parseUri returns and passes its ParseException on.
   */
  public final void setUri (String uri)
    throws ParseException {
    this.uri = NameParser.parseUri (uri);
  }

  // true if the namespace is the default namespace for elements
  boolean defaultElementNs = false;

  // true if the namespace is the default namespace for functions
  boolean defaultFunctionNs = false;

  public NamespaceDecl (int nodeType){
    super (nodeType);
  }

  /**
   * Writes this declaration as XQueryX to the given generator.
   */
  @Override
  public final void dumpSAX (XQXGen xqxg) {

    if (XPath.xqueryx2005) {
      // If both default flags are set, the category is written as "element". A prefix is written
      // only for a declaration that is not a default.
      if (defaultElementNs || defaultFunctionNs) {
        xqxg.startElement ("defaultNamespaceDecl");
        xqxg.startElement ("defaultNamespaceCategory");
        if (defaultElementNs) {
          xqxg.characters ("element");
        } else {
          xqxg.characters ("function");
        }
        xqxg.endElement ("defaultNamespaceCategory");
      } else {
        xqxg.startElement ("namespaceDecl");
        xqxg.startElement ("prefix");
        xqxg.characters (prefix);
        xqxg.endElement ("prefix");
      }
      xqxg.startElement ("uri");
      xqxg.characters (uri);
      xqxg.endElement ("uri");
      if (defaultElementNs || defaultFunctionNs) {
        xqxg.endElement ("defaultNamespaceDecl");
      } else {
        xqxg.endElement ("namespaceDecl");
      }
    } else {
      // The older form is an empty element carrying both flags as "true" or "false", the URI as
      // "value", and the prefix only for a declaration that is not a default.
      AttributesImpl xqxga = XQXGen.newAttributes ("defaultElemNS",
                                       (defaultElementNs ? "true" : "false"),
                                       "defaultFuncNS",
                                       (defaultFunctionNs ? "true" : "false"));
      if (!defaultElementNs && !defaultFunctionNs) {
        xqxga = XQXGen.addAttribute (xqxga, "prefix", prefix);
      }
      xqxg.startElement ("namespaceDecl", XQXGen.addAttribute (xqxga, "value", uri));
      xqxg.endElement ("namespaceDecl");
    }
  }
}
