package oracle.xquery.parser;

/** Represents a qualified name with a type. */
public final class QNameNode extends TypedNode
{
  /** The qualified name this node represents. */
  protected String qname;

  /**
   *  Sets the value of qname.
   *
   *  @param name the qualified name
   */

  public final void setQname(String name) { qname = name; }

  /**
   *  Parse the given name and set the value of qname
   */
  public final void parseQname(String name) throws ParseException {
    qname = NameParser.parse(name);
  }

  /**
   *  Gets the qualified name.
   */

  public final String getQname() { return qname; }

  public QNameNode(int id) { super(id); }

  /**
   *  Writes out the XML representation for this node and
   *  its descendents.
   *
   *  @param writer the XML writer
   */

  @Override
  public final void dumpSAX(XQXGen writer) {
    if (!XPath.xqueryx2005) {
      switch (nodeType) {
      case 1:
        writer.startElement("atomicType");
        writer.characters(getQname());
        writer.endElement("atomicType");
        break;
      case 7:
        writer.startElement("piTarget");
        writer.characters(getQname());
        writer.endElement("piTarget");
        break;
      case 8:
        writer.startElement("piValue");
        writer.characters(getQname());
        writer.endElement("piValue");
        break;
      default:
        writer.startElement("QName");
        writer.characters(getQname());
        writer.endElement("QName");
        break;
      }
    }
    else {
      switch (nodeType) {
      case 1:
        // In the 2005 layout, names go through ElementWriter.writeNamed, while the pi
        // cases write the raw text.
        ElementWriter.writeNamed(writer, getQname(), "atomicType");
        break;
      case 7:
        writer.startElement("piTarget");
        writer.characters(getQname());
        writer.endElement("piTarget");
        break;
      // In the 2005 layout, case 8 writes piTarget as well, so a pi value and a pi target give the
      // same output.
      case 8:
        writer.startElement("piTarget");
        writer.characters(getQname());
        writer.endElement("piTarget");
        break;
      default:
        ElementWriter.writeNamed(writer, getQname(), "QName");
        break;
      }
    }
  }
}
