package oracle.xquery.exec;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * validate strict|lax { E }: E must be one document or element node (XQTY0030), a document with
 * exactly one element child and no text (XQDY0061). The node is validated against the in-scope
 * schema of the expression and the result is a validated copy that carries the schema types. For
 * an element without a top-level declaration strict mode raises XQDY0084 and lax mode returns the
 * node unvalidated.
 * An invalid node raises XQDY0027.
 */
public final class ValidateExpr extends Expr
{
  private final boolean lax;

  // The in-scope schemas where the expression stands (a library module has its own).
  private XMLSchema schema;

  public ValidateExpr(Expr e)
  {
    // Without a mode, validation is strict.
    this("strict", e);
  }

  public ValidateExpr(String mode, Expr e)
  {
    super(e);
    // Any mode other than "lax", null included, means strict.
    lax = "lax".equals(mode);
  }

  public final void setSchema(XMLSchema schema)
  {
    this.schema = schema;
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    OXMLSequence seq = children[0].evaluate(state);
    if (!seq.next())
      throw new XQException(state.getMesg().getMessage0("XQTY0030"));
    OXMLItem item = seq.getItem();
    // An empty sequence, a second item, or a non-node item all raise XQTY0030.
    if (seq.next() || item.getPrimitiveType() != 90)
      throw new XQException(state.getMesg().getMessage0("XQTY0030"));

    XMLNode node = item.getNode();
    Node element = node;
    // A constructed document node is a document fragment.
    if (node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
    {
      // Reset so that it ends as the one element child. Comments and processing instructions are
      // passed over; any text or CDATA child raises XQDY0061, as do none or two element children.
      element = null;
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
          throw new XQException(state.getMesg().getMessage0("XQDY0061"));
        else if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          if (element != null)
            throw new XQException(state.getMesg().getMessage0("XQDY0061"));
          element = n;
        }
      if (element == null)
        throw new XQException(state.getMesg().getMessage0("XQDY0061"));
    }
    else if (node.getNodeType() != Node.ELEMENT_NODE)
      throw new XQException(state.getMesg().getMessage0("XQTY0030"));

    // Only an element with a top-level declaration in the schema can be validated.
    String local = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
    // With no schema set, strict mode raises XQDY0084 and lax mode returns the node.
    if (schema == null ||
        schema.getXSModel().getElementDeclaration(local, element.getNamespaceURI()) == null)
    {
      if (lax)
        return state.createSequenceWithItem(item);
      throw new XQException(state.getMesg().getMessage0("XQDY0084"));
    }

    XMLDocument doc;
    try
    {
      // The node is written out and parsed again with schema validation.
      StringWriter text = new StringWriter();
      XQueryUtils.printItem(item, new PrintWriter(text), false, false);
      DOMParser parser = new DOMParser();
      parser.setXMLSchema(schema);
      parser.setValidationMode(3);
      // Asked for so that the parsed copy carries the schema types the class comment describes.
      parser.setAttribute("oracle.xml.parser.DOMParser.SchemaPSVI", Boolean.TRUE);
      parser.parse(new InputSource(new StringReader(text.toString())));
      doc = parser.getDocument();
    }
    catch (Exception e)
    {
      // Any failure while printing or parsing is reported as XQDY0027, with the cause attached.
      throw new XQException(state.getMesg().getMessage0("XQDY0027"), e);
    }

    OXMLItem result = state.createItem();
    // A document input gives the whole parsed document. An element input gives its copy detached
    // from that document.
    if (node != element)
      result.setNode(doc);
    else
    {
      // A validated element is a new node without a parent.
      Node root = doc.getDocumentElement();
      doc.removeChild(root);
      result.setNode((XMLNode) root);
    }
    return state.createSequenceWithItem(result);
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    s.append(lax ? "validate lax {" : "validate strict {");
    children[0].appendTo(s);
    s.append("}");
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitValidateExpr(this);
  }
}
