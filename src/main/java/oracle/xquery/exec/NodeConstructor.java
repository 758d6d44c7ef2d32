/*
 * Builds a new node each time a node constructor is evaluated; kind chooses between attributes,
 * comments, text, processing instructions and document content. Literal forms take their text from
 * content and name as given. Computed forms evaluate the child expressions, space-join their
 * string values through joinStrings and check the lexical rules, raising XQException with the
 * matching error code. createAttribute and resolveNamespace work out an attribute's name from the
 * static name or from valueExpr. The result is a one-item sequence holding the node, except that
 * empty computed text gives an empty sequence.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public final class NodeConstructor extends Expr
{
  /**
   * Static name, used when valueExpr is null.
   */
  private String name;
  /**
   * Filled by resolveNamespace and read back on later calls.
   */
  private String resolvedNamespace;

  /**
   * Computes the node's name when there is no static name; its result must be a single item.
   */
  Expr valueExpr;
  private String content; // text

  /**
   * Selects the branch of evaluate; any value without a case there raises XQE-0001.
   */
  private byte kind;

  public NodeConstructor(final byte kind, final String name, final Expr valueExpr, final String content, final Expr[] children)
  {
    super(children);
    this.kind = kind;
    this.name = name;
    this.valueExpr = valueExpr;
    this.content = content;
  }

  public NodeConstructor()
  {
    this.content = null;
    this.name = null;
    this.valueExpr = null;
    this.kind = 0;
  }

  public final byte getKind()
  {
    return kind;
  }

  @Override
  public final OXMLSequence evaluate(final QueryState state)
  {
    // A fresh owner document is made on each evaluation, so every evaluation returns a new node.
    XMLDocument doc = new XMLDocument();
    XMLNode node = null;
    switch(kind)
    {
      // For an attribute with several value parts, each child's items are space-joined and the
      // children's strings are concatenated with no separator. For example, children giving (1, 2)
      // and ("a") yield "1 2a".
      case 1:

        {
          String result = "";

          node = createAttribute(doc, state);
          for (int i = 0; i < children.length; i++)
          {
            String str = "";
            OXMLSequence seq = children[i].evaluate(state);

            boolean releaseSeqFlag = false;
            if (children[i].hasAtomizeFlag())
            {
              seq = seq.atomize();
              releaseSeqFlag = true;
            }
            for (OXMLItem it = null; seq.next();)
            {
              // it is still the previous item here, so a space goes before all but the first
              if (it != null)
                str = str.concat(" ");
              it = seq.getItem();
              str = str.concat(it.getLexicalValue());
            }
            result = result.concat(str);

            if (releaseSeqFlag) state.releaseSequence(seq);
          }
          ((XMLAttr)node).setValue(result);
          break;
        }

      // The literal comment, text and processing instruction forms use content and name unchecked.
      case 2:
        node = (XMLNode)doc.createComment(content);
        break;

      case 3:
        node = (XMLNode)doc.createTextNode(content);
        break;

      case 4:
        node = (XMLNode)doc.createProcessingInstruction(name, content);
        break;

      // For a computed comment, content ending in '-' or containing "--" is refused with XQDY0072,
      // for example "a-" or "a--b". Empty content is allowed.
      case 5:

        {
          String str = joinStrings(state, children[0].evaluate(state), "");
          int len = str.length();
          if (len > 0 &&
              (str.charAt(len - 1) == '-' ||
                  str.indexOf("--") != -1))
            throw new XQException(state.getMesg().getMessage0("XQDY0072"));
          node = (XMLNode)doc.createComment(str);
          break;
        }

      case 6:

        {
          String str = "", target = null;

          // With no static target, the name expression must give exactly one item; any failure of
          // that check is reported as XPTY0004.
          if (name == null)
          {
            OXMLSequence seq = valueExpr.evaluate(state);
            boolean releaseSeqFlag = false;
            if (valueExpr.hasAtomizeFlag())
            {
              seq = seq.atomize();
              releaseSeqFlag = true;
            }
            OXMLItem item = null;
            try
            {
              item = XQueryUtils.singleItemOrError(seq);
            }
            catch(Exception e)
            {
              throw new XQException(state.getMesg().getMessage0("XPTY0004"), state.getMesg().getMessage0("XQE-0512"));
            }

            // When the name expression has the single flag, only items of primitive type 0 or 1
            // are accepted as the target.
            if (valueExpr.hasSingleFlag())
            {
              switch(item.getPrimitiveType())
              {
                case 0:
                case 1:
                  target = item.getString();
                  break;
                default:
                  throw new XQException(state.getMesg().getMessage0("XPTY0004"), state.getMesg().getMessage0("XQE-0512"));
              }
            }
            else
            {
              target = item.getString();
            }

            if (releaseSeqFlag) state.releaseSequence(seq);

            // cast to xs:NCName, which collapses whitespace
            target = target.trim();
            // After trimming, the target must be an NCName; for example, " pi " becomes "pi", and
            // anything that is still not an NCName raises XQDY0041.
            if (!XQueryUtils.isNCName(target))
              throw new XQException(state.getMesg().getMessage0("XQDY0041"));
          }
          else
          {
            target = getName(state);
          }

          // A target of xml in any letter case, such as "XmL", raises XQDY0064.
          if (target.compareToIgnoreCase("XML") == 0)
            throw new XQException(state.getMesg().getMessage0("XQDY0064"));

          if (children != null)
          {
            str = joinStrings(state, children[0].evaluate(state), "");
            // Content containing "?>" is refused before its leading whitespace is stripped.
            if (str.indexOf("?>") >= 0)
              throw new XQException(state.getMesg().getMessage0("XQDY0026"));
            // leading whitespace is removed from the content
            str = str.replaceFirst("^[ \t\r\n]+", "");
          }
          node = (XMLNode)doc.createProcessingInstruction(target, str);
          break;
        }

      // Computed text: no text node is constructed for empty content.
      case 7:

        {
          // null is passed as joinStrings' empty value so that no items can be told apart from an
          // empty string; an item whose string is "" still makes a text node.
          String text = null;
          if (children != null)
            text = joinStrings(state, children[0].evaluate(state), null);
          if (text == null)
            return state.createSequence();
          node = (XMLNode)doc.createTextNode(text);
          break;
        }

      // Document constructor: the children's items are gathered into a fragment of a fresh
      // document whose URI is the state's base URI.
      case 8:

        {
          // intermediate document that holds the constructed content
          XMLDocument contentDoc = new XMLDocument();
          contentDoc.setDocumentURI(state.getBaseURI());

          XMLDocumentFragment docFragment = (XMLDocumentFragment)contentDoc.createDocumentFragment();
          Text textNode = null;
          XMLNode newChild = null;

          for (int i = 0; children != null && i < children.length; i++)
          {
            OXMLSequence seq = children[i].evaluate(state);
            while (seq.next())
            {
              OXMLItem it = seq.getItem();
              // Items of primitive type 90 are handled as nodes, and an attribute node among them
              // raises XPTY0004.
              if (it.getPrimitiveType() == 90)
              {
                XMLNode childNode = it.getNode();
                if (childNode.getNodeType() == Node.ATTRIBUTE_NODE)
                  throw new XQException(state.getMesg().getMessage0("XPTY0004"));

                // Pending atomic text is appended before the node, so the order of the items is
                // kept.
                if (textNode != null)
                {
                  docFragment.appendChild(textNode);
                  textNode = null;
                }

                // other nodes are copied; for a document or fragment
                // the copies of its children are added instead
                childNode = it.getNode();
                if ((childNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) ||
                    (childNode.getNodeType() == Node.DOCUMENT_NODE))
                {
                  XMLNode child = (XMLNode)childNode.getFirstChild();
                  while (child != null)
                  {
                    XMLNode next = (XMLNode)child.getNextSibling();
                    newChild = XQueryUtils.copyNodeWithNamespaces(docFragment, child, contentDoc, state.isPreserveConstruction(), true);
                    docFragment.appendChild(newChild);
                    child = next;
                  }
                }
                else
                {
                  newChild = XQueryUtils.copyNodeWithNamespaces(docFragment, it.getNode(), contentDoc, state.isPreserveConstruction(), true);
                  docFragment.appendChild(newChild);
                }
              }
              else
              {
                // Adjacent atomic values share one text node, joined by a space; for example, 1
                // and 2 give "1 2". A node between them starts a new text node.
                String str = it.getLexicalValue();
                if (textNode == null)
                  textNode = contentDoc.createTextNode(str);
                else
                  textNode.appendData(" " + str);
              }
            }
            // Text does not carry across children: each child's trailing text becomes its own text
            // node, with no space added between children.
            if (textNode != null)
            {
              docFragment.appendChild(textNode);
              textNode = null;
            }
          }

          XQueryUtils.mergeTextNodes(docFragment);
          // a single element child becomes the document element,
          // anything else is returned as the fragment
          XMLNode firstChild = (XMLNode)docFragment.getFirstChild();
          if (firstChild != null && firstChild.getNodeType() == Node.ELEMENT_NODE &&
              firstChild.getNextSibling() == null)
          {
            // By DOM rules, appendChild moves the element out of the fragment and into contentDoc.
            contentDoc.appendChild(firstChild);
            node = contentDoc;
          }
          else
          {
            node = docFragment;
          }
          break;
        }

      // For a computed attribute, the value is the space-joined string of the first child, or ""
      // when there are no children.
      case 10:

        {
          String str = "";
          node = createAttribute(doc, state);
          if (children != null)
            str = joinStrings(state, children[0].evaluate(state), "");
          ((XMLAttr)node).setValue(str);
          break;
        }

      default:
        throw new XQException(state.getMesg().getMessage1("XQE-0001", "XMLCons - unknown node"));
    }

    OXMLItem item = state.createItem();
    item.setNode(node);
    return state.createSequenceWithItem(item);
  }

  /**
   * Atomization is decided by children[0] even though seq is passed in, so callers must pass the
   * first operand's result. Each item is converted to string, e.g. (1, 2) gives "1 2"; an empty
   * sequence gives empty.
   */
  private String joinStrings(final QueryState state, OXMLSequence seq, final String empty)
  {
    // return space-joined string of all items in seq

    boolean releaseSeqFlag = false;
    if (children[0].hasAtomizeFlag())
    {
      seq = seq.atomize();
      releaseSeqFlag = true;
    }
    // The atomized sequence is released on the empty path as well.
    if (! seq.next())
    {
      if (releaseSeqFlag) state.releaseSequence(seq);
      return empty;
    }

    String val = XQueryUtils.copyAndConvert(seq.getItem(), OXMLSequenceType.TSTRING, state).getString();

    while (seq.next())
    {
      val += " " + XQueryUtils.copyAndConvert(seq.getItem(), OXMLSequenceType.TSTRING, state).getString();
    }

    if (releaseSeqFlag) state.releaseSequence(seq);
    return val;
  }

  /**
   * Creates an attribute with no value yet in doc, named by valueExpr's single item or by the
   * static name. The names xmlns and xmlns:* are refused with XQDY0044 on both paths.
   */
  private XMLAttr createAttribute(final XMLDocument doc, final QueryState state)
  {
    XMLAttr attNode = null;

    if (valueExpr != null)
    {
      OXMLSequence seq = valueExpr.evaluate(state);
      boolean releaseSeqFlag = false;
      if (valueExpr.hasAtomizeFlag())
      {
        seq = seq.atomize();
        releaseSeqFlag = true;
      }

      OXMLItem item = null;
      try
      {
        item = XQueryUtils.singleItemOrError(seq);
      }
      catch(Exception e)
      {
        throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      }

      switch (item.getPrimitiveType())
      {
        case 0:
        case 1:
          {
            String name = item.getString();
            if (name.equals("xmlns") || name.startsWith("xmlns:"))
              throw new XQException(state.getMesg().getMessage0("XQDY0044"));
            // A string name is converted to a QName, and a conversion error becomes XQDY0074 with
            // the original exception chained.
            try
            {
              item = XQueryUtils.copyAndConvert(item, OXMLSequenceType.TQNAME, state);
              // An unprefixed name is in no namespace, whatever the default element namespace.
              if (name.indexOf(':') < 0)
                item.setQName(OXMLSequenceType.TQNAME, new QName(item.getQName().getLocalPart()));
            }
            catch(XQException e)
            {
              throw new XQException(state.getMesg().getMessage0("XQDY0074"), e);
            }
          }
          break;

        case 18:
          // A QName value xmlns in no namespace is refused as the string is.
          if (new QName("xmlns").equals(item.getQName()))
            throw new XQException(state.getMesg().getMessage0("XQDY0044"));
          break;
        default:
          throw new XQException(state.getMesg().getMessage0("XPTY0004"));
      }

      // The namespace URI comes from the QName, and the qualified name keeps its prefix, so p:a
      // with p bound gives p's URI and the name p:a.
      attNode = (XMLAttr)doc.createAttributeNS(item.getQName().getNamespaceURI(), XQueryUtils.toPrefixedString(item.getQName()));
      if (releaseSeqFlag) state.releaseSequence(seq);
    }
    else if (name.equals("xmlns") || name.startsWith("xmlns:"))
      throw new XQException(state.getMesg().getMessage0("XQDY0044"));
    else
      attNode = (XMLAttr)doc.createAttributeNS(resolveNamespace(state), name);

    attNode.setPrimitiveTypeId(0);
    return attNode;
  }

  /**
   * Returns the static name after checking that it is an NCName; a null name is returned
   * unchecked.
   */
  final String getName(final QueryState state)
  {
    if (name != null)
      if (! XQueryUtils.isNCName(name))
        throw new XQException(state.getMesg().getMessage0("XQDY0041"));
    return name;
  }

  /**
   * Only a static name yields a QName here; a computed name gives null.
   */
  public final QName getQName(final QueryState state)
  {
    if (name != null && valueExpr == null)
    {
      String nsURI = resolveNamespace(state);
      return new QName(nsURI, XQueryUtils.localNameOf(name));
    }
    return null;
  }

  /**
   * The result is cached in resolvedNamespace, but a null result is not cached, so unprefixed
   * names, which are in no namespace, are resolved again on every call.
   */
  private String resolveNamespace(final QueryState state)
  {
    if (resolvedNamespace != null) return resolvedNamespace;
    if (name != null && valueExpr == null)
    {
      String namespace = null, prefix = XQueryUtils.prefixOf(name);

      // An unprefixed name gets a null namespace. A prefix is looked up in the state: xmlns raises
      // XQDY0044, and a prefix with no binding raises XPST0081.
      if (prefix != null && prefix != "")
      {
        if (prefix.equals("xmlns"))
        {
          throw new XQException(state.getMesg().getMessage0("XQDY0044"));
        }
        namespace = state.resolveNamespacePrefix(prefix);
        if (namespace == null)
          throw new XQException(state.getMesg().getMessage0("XPST0081"),
                                 state.getMesg().getMessage1("XQE-0501", prefix));
      }
      resolvedNamespace = namespace;
    }
    return resolvedNamespace;
  }

  @Override
  public final void acceptVisitor(final Visitor visitor)
  {
    visitor.visitNodeConstructor(this);
  }
}
