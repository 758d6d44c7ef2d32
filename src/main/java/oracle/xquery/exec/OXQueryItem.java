/*
 * An XQuery item that keeps a reference to its query's QueryState, which it uses to create fresh
 * items and sequences during atomization and to resolve QName prefixes. Atomizing a node item
 * yields a new item holding the node's typed or untyped value, while an atomic item atomizes to
 * itself. When an item is copied, the source's context is carried over.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.w3c.dom.Node;

public class OXQueryItem
  extends OXMLItem
{
  private QueryState context;
  
  public void setContext(QueryState context)
  {
    this.context = context;
  }
  
  @Override
  public void atomize(OXMLSequence seq)
  {
    // A non-node item is appended as it is; a node is replaced by a new item created from the
    // context, so setContext must have been called first.
    OXMLItem item = this;
    if (FNUtil.isNode(this))
    {
      item = this.context.createItem();
      setItemFromNode(item, this.nodeValue);
    }
    seq.appendItem(item);
  }
  
  @Override
  public OXMLSequence atomize()
  {
    OXMLItem item = this;
    // Unlike the overload, this one always needs the context, because the result sequence is
    // created from it even for atomic items.
    OXMLSequence seq = this.context.createSequence();
    if (FNUtil.isNode(this))
    {
      item = this.context.createItem();
      setItemFromNode(item, this.nodeValue);
    }
    seq.appendItem(item);
    return seq;
  }
  
  // Fills the item with the typed value of the node, depending on its DOM node type.
  private void setItemFromNode(OXMLItem item, XMLNode node)
  {
    switch (node.getNodeType())
    {
    case Node.ELEMENT_NODE: 
    case Node.ATTRIBUTE_NODE: 
      setTypedItem(item, node);
      break;
    case Node.TEXT_NODE: 
    case Node.CDATA_SECTION_NODE: 
    case Node.DOCUMENT_NODE: 
    case Node.DOCUMENT_FRAGMENT_NODE: 
      item.setUntypedLexical(node.getText());
      break;
    case Node.PROCESSING_INSTRUCTION_NODE: 
    case Node.COMMENT_NODE: 
      item.setString(OXMLSequenceType.TSTRING, node.getText());
      break;
    // Other node types leave the new item as createItem returned it, and it is still appended.
    default: 
      break;
    }
  }
  
  private static void setTypedItem(OXMLItem item, XMLNode node)
  {
    OXMLSequenceType type = OXMLSequenceType.createValueType(node);
    if (type != null)
    {
      if (type.exactlyMatches(OXMLSequenceType.TQNAME))
      {
        // Prefixes in the text are resolved against the node itself rather than against the query
        // context.
        QName qname = XQueryUtils.toQNameResolved(node.getText(), null, node);
        item.setQName(OXMLSequenceType.TQNAME, qname);
      }
      else
      {
        item.setString(OXMLSequenceType.TSTRING, node.getText());
        item.convert(type);
      }
    }
    else
    {
      if ((node.getSchemaTypeName() != null) && (node.getPrimitiveTypeId() == 0)) {
        throw new XQException(XQMesg.getInstance().getMessage0("FOTY0012"));
      }
      item.setUntypedLexical(node.getText());
    }
  }
  
  @Override
  public void copyItem(OXMLItem copy)
  {
    super.copyItem(copy);
    OXQueryItem item = (OXQueryItem)copy;
    QueryState ctxt = (QueryState)item.getContext();
    // A copy whose context is null leaves this item's own context in place.
    if (ctxt != null) {
      this.context = ctxt;
    }
  }
  
  protected OXMLFunctionContext getContext()
  {
    return this.context;
  }
  
  protected void convert2QName()
  {
    int type = getPrimitiveType();
    QName qname = null;
    switch (type)
    {
    // Primitive type 18 returns with the item unchanged; types 0 and 1 resolve their trimmed
    // string against this item's query context.
    case 18: 
      return;
    case 1: 
    case 0: 
      String lexical = getString().trim();
      qname = XQueryUtils.toQNameResolved(lexical, this.context, null);
      break;
    }
    setQName(OXMLSequenceType.TQNAME, qname);
  }
}
