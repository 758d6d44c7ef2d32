package oracle.xquery.exec;

import java.io.Reader;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XMLDataSource;
import oracle.xquery.XQException;

import org.xml.sax.InputSource;

/**
 * A call of an external data source, found by name in a function library of type 2. Its
 * children are the arguments; the source gives XML text for their values, which is parsed into
 * a document whose node is the result. A source that gives nothing yields the empty sequence.
 */
public final class ExternalDataSrc extends Expr
{
  private final XMLDataSource source;

  public ExternalDataSrc(XMLDataSource source)
  {
    this.source = source;
  }

  /**
   * The no-argument constructor leaves children as the superclass sets it; evaluate treats null
   * children as zero arguments.
   */
  public ExternalDataSrc(XMLDataSource source, Expr[] args)
  {
    super(args);
    this.source = source;
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    OXMLSequence[] args = new OXMLSequence[children == null ? 0 : children.length];
    for (int i = 0; i < args.length; i++)
      args[i] = children[i].evaluate(state);

    // Every argument is evaluated before the source is asked, even when the source ignores some.
    Reader xml = source.getXML(args);
    if (xml == null)
      return state.createSequence();

    XMLDocument doc;
    try
    {
      DOMParser parser = new DOMParser();
      parser.setPreserveWhitespace(false);
      parser.parse(new InputSource(xml));
      doc = (XMLDocument) parser.getDocument();
    }
    catch (Exception e)
    {
      // Any failure while reading or parsing becomes FODC0002, with the cause kept; no partial
      // document is returned.
      throw new XQException(state.getMesg().getMessage0("FODC0002"), e);
    }
    OXMLItem item = state.createItem();
    item.setNode(doc);
    return state.createSequenceWithItem(item);
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitExternalDataSrc(this);
  }
}
