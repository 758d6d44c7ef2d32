package oracle.xquery.parser;

import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The code synthesizes a SAX parser stream for the grammar node that
 * it is called from. XQX has little use for DOM trees and this node
 * can be seen alternatively as a parser in its own right (i.e. a way
 * to build a DOM tree) or as an output stream.
 */

public class XQXGen {
  // An error reporter (not necessarily a parsing nor an XQX error)
  public XQMesg mesg = null;

  // Namespace URI of the generated elements
  private String namespaceUri;

  // Prefix, including the colon, of the generated element names
  private String prefix;

  // Receives the generated SAX events
  private ContentHandler handler;

  /**
   * Creates a generator writing to the given handler in the XQueryX
   * namespace selected by XPath.xqueryx2005.
   */
  public XQXGen(ContentHandler handler, XQMesg mesg) {
    // The namespace and prefix are fixed here, while the dumpSAX methods read XPath.xqueryx2005
    // when they write, so the flag must not change between construction and output.
    if (XPath.xqueryx2005) {
      setHandler(handler,
        "http://www.w3.org/2005/XQueryX",
        "xqx:");
    } else {
      setHandler(handler,
        "http://www.w3.org/2001/06/xqueryx",
        "q:");
    }
    this.mesg = mesg;
  }

  /*
   * Writes character content.
   */
  public final void characters(String text) {
    char[] contents = text.toCharArray();
    try {
      handler.characters(contents, 0, contents.length);
    } catch (SAXException e) {
      // SAXException is wrapped in XQException, which needs no throws clause.
      throw new XQException(e);
    }
  }

  public final void startElement(String localName) {
    startElement(localName, (Attributes) null);
  }

  public final void startElement(String localName, Attributes attributes) {
    // A null attribute list is replaced with an empty one before it is passed to the handler.
    if (attributes == null) {
      attributes = new AttributesImpl();
    }
    try {
      // The local name is passed as given and the qualified name carries the prefix, as in
      // "xqx:param".
      handler.startElement(namespaceUri,
                         localName,
                         prefix + localName,
                         attributes);
    } catch (SAXException e) {
      throw new XQException(e);
    }
  }

  public final void endElement(String localName) {
    try {
      handler.endElement(namespaceUri,
                       localName,
                       prefix +
                       localName);
    } catch (SAXException e) {
      throw new XQException(e);
    }
  }

  /**
   * The prefix must include its colon, because it is joined directly to each element name.
   */
  public final void setHandler(ContentHandler stream,
                        String nameSpaceURI,
                        String nameSpacePrefix) {
    handler = stream;
    namespaceUri = nameSpaceURI;
    prefix = nameSpacePrefix;
  }

  public static String getAttributeValue(Attributes attributes, String name) {
    if (attributes == null) {
      return null;
    }
    // Looks the name up with an empty namespace URI, which is the URI that addAttribute uses.
    return attributes.getValue("",name);
  }

  /**
   * Adds to the given object and returns it so calls can be chained; the name serves as both local
   * and qualified name, and the type is always CDATA.
   */
  public static AttributesImpl addAttribute(AttributesImpl attributes,
                                        String name,
                                        String value) {
    attributes.addAttribute("", name, name, "CDATA", value);
    return attributes;
  }

  public static AttributesImpl newAttributes(String name, String value) {
    return addAttribute(new AttributesImpl(), name, value);
  }

  public static AttributesImpl newAttributes(String name1, String value1,
                                        String name2, String value2) {
    return addAttribute(newAttributes(name1, value1), name2, value2);
  }


  /**
   * One attribute with a prefixed name such as "xqx:prefix", in the XQueryX 2005 namespace,
   * which is the only one whose attributes carry a prefix.
   */
  public static AttributesImpl createQualifiedAttributes(String qName, String value) {
    AttributesImpl attributes = new AttributesImpl();
    attributes.addAttribute("http://www.w3.org/2005/XQueryX",
                            qName.substring(qName.indexOf(':') + 1), qName, "CDATA", value);
    return attributes;
  }

  /**
   * Same result as the one-pair newAttributes.
   */
  public static AttributesImpl newAttribute(String name,
                                        String value) {
    return addAttribute(new AttributesImpl(), name, value);
  }
}
