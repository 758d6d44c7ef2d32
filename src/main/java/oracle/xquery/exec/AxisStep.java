package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Evaluator of one axis. AxisStep2.execute hands it the step; it reads the context sequence of
 * the state and writes the nodes of the axis that pass the node test and the predicates back as
 * the new context sequence.
 */
abstract class AxisStep
{
  /** The axis code, as in AxisStep2: 0 ancestor ... 11 self. */
  int index;

  // The evaluators keep no state, so one instance serves every step of its axis.
  private static final AxisStep[] steps = new AxisStep[12];

  abstract void evaluate(AxisStep2 step, QueryState state);

  /**
   * Returns the evaluator of an axis: 0 ancestor, 1 ancestor-or-self, 2 attribute, 3 child,
   * 4 descendant, 5 descendant-or-self, 6 following, 7 following-sibling, 8 parent, 9 preceding,
   * 10 preceding-sibling, 11 self. Any other code gets the no-op step.
   */
  static final synchronized AxisStep forIndex(int axis)
  {
    // An out-of-range code gets a new no-op step on every call. It is never cached, and its index
    // keeps the code as given.
    if (axis < 0 || axis >= steps.length)
    {
      AxisStep none = new NoOpStep();
      none.index = axis;
      return none;
    }
    // Each evaluator is created lazily under the class lock, so each axis gets one instance even
    // with concurrent callers.
    if (steps[axis] == null)
    {
      AxisStep s;
      switch (axis)
      {
        case 0:  s = new AncestorStep(false); break;
        case 1:  s = new AncestorStep(true); break;
        case 2:  s = new AttributeStep(); break;
        case 3:  s = new ChildStep(); break;
        case 4:  s = new DescendantStep(false); break;
        case 5:  s = new DescendantStep(true); break;
        case 6:  s = new FollowingStep(); break;
        case 7:  s = new FollowingSiblingStep(); break;
        case 8:  s = new ParentStep(); break;
        case 9:  s = new PrecedingStep(); break;
        case 10: s = new PrecedingSiblingStep(); break;
        // After the range check, only code 11 reaches default.
        default: s = new SelfStep(); break;
      }
      s.index = axis;
      steps[axis] = s;
    }
    return steps[axis];
  }

  /**
   * The node test of a step. kind 0 is any node, 3 takes text and CDATA nodes, 9 documents and
   * fragments. The name is tested on elements and attributes: a null local name tests the kind
   * alone, "*" is any local name, ns "*" any namespace and an empty or null ns no namespace. For a
   * processing instruction the local name is its target. A type, when set, must match the node as
   * well.
   */
  static final boolean matchesNode(XMLNode node, int kind, String ns, String local,
                                   OXMLSequenceType type)
  {
    int nodeKind = node.getNodeType();
    // CDATA counts as text and a fragment counts as a document, so kind 3 and kind 9 tests take
    // them too.
    if (nodeKind == Node.CDATA_SECTION_NODE)
      nodeKind = Node.TEXT_NODE;
    // a constructed document with other than one element child is a fragment
    else if (nodeKind == Node.DOCUMENT_FRAGMENT_NODE)
      nodeKind = Node.DOCUMENT_NODE;
    if (kind != 0 && kind != nodeKind)
      return false;

    // With no local name only the kind is tested, and the namespace is not checked either.
    if (local != null)
    {
      if (nodeKind == Node.PROCESSING_INSTRUCTION_NODE)
      {
        if (!local.equals(node.getNodeName()))
          return false;
      }
      else if (nodeKind == Node.ELEMENT_NODE || nodeKind == Node.ATTRIBUTE_NODE)
      {
        String nodeLocal = node.getLocalName();
        // A node built without namespaces has no local name, so its node name is compared instead.
        if (nodeLocal == null)
          nodeLocal = node.getNodeName();
        if (!local.equals("*") && !local.equals(nodeLocal))
          return false;

        String nodeNs = node.getNamespaceURI();
        if (nodeNs == null)
          nodeNs = "";
        // A null or empty ns and a node without a namespace both become "", so they match each
        // other.
        if (!"*".equals(ns) && !nodeNs.equals(ns == null ? "" : ns))
          return false;
      }
    }

    if (type != null)
    {
      OXMLItem item = new OXQueryItem();
      item.setNode(node);
      return item.matchesType(type);
    }
    return true;
  }

  /** The parent of a node; an attribute's parent is its element. */
  static final XMLNode parentOf(XMLNode node)
  {
    // In the DOM an attribute has no parent node, so its owner element is used; this lets the
    // upward axes climb from an attribute.
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return (XMLNode) ((Attr) node).getOwnerElement();
    return (XMLNode) node.getParentNode();
  }

  /**
   * The node after a node in document order, or null at the end of its tree. With descend false
   * the node's own descendants are skipped.
   */
  static final XMLNode nextInDocument(XMLNode node, boolean descend)
  {
    Node next = descend ? node.getFirstChild() : null;
    // The loop climbs until some ancestor has a next sibling. A null result means the node and all
    // its ancestors are last children.
    for (Node n = node; next == null && n != null; n = n.getParentNode())
      next = n.getNextSibling();
    return (XMLNode) next;
  }

  /**
   * Adds to out the nodes of this axis of one context node that pass the step's node test, in the
   * order of the axis (nearest first on a reverse axis), and stops once out holds limit nodes
   * (0: no limit). Used by evaluateAxis; the steps that evaluate on their own do not override it.
   */
  void collect(XMLNode node, AxisStep2 step, Focus out, int limit)
  {
  }

  /**
   * The context nodes whose axis nodes together are those of all the context nodes: the rest
   * need not be walked. This default keeps them all.
   */
  Focus covering(Focus context)
  {
    return context;
  }

  /** Adds node to out when it passes the step's node test; true once out holds limit nodes. */
  static final boolean take(AxisStep2 step, XMLNode node, Focus out, int limit)
  {
    if (step.anyNode ||
        matchesNode(node, step.kind, step.namespaceUri, step.localName, step.sequenceType))
      out.addNode(node);
    // A limit of 0 never stops the walk. The count covers all of out, so nodes already in it count
    // toward the limit.
    return limit > 0 && out.size() >= limit;
  }

  /** True when node lies inside ancestor: below it, or an attribute of it or of a node below it. */
  static final boolean isInside(XMLNode node, XMLNode ancestor)
  {
    // The search starts at the parent, so a node is never inside itself.
    for (XMLNode n = parentOf(node); n != null; n = parentOf(n))
      if (n == ancestor)
        return true;
    return false;
  }

  /** The context nodes once each, in document order. */
  static final Focus inDocumentOrder(Focus context)
  {
    Focus sorted = new Focus();
    sorted.addAll(context);
    // Duplicates are removed before sorting, because covering compares neighbouring nodes and
    // expects each node once.
    sorted.removeDuplicates();
    sorted.sortInDocumentOrder(1);
    return sorted;
  }

  /**
   * Evaluates the step through collect, and puts the result in document order without
   * duplicates. Predicates that may read the position or size filter the nodes of each context
   * node, with positions counted backwards on a reverse axis, and a leading [N] ends each walk
   * at the Nth node. Other predicates filter the merged nodes once, and only the covering
   * context nodes are walked, so that a large context costs no more than its axis nodes.
   */
  final void evaluateAxis(AxisStep2 step, QueryState state, boolean reverse)
  {
    Focus context = state.getContextSequence();
    PredicateSet predicates = step.predicates;
    Focus matched = new Focus();
    Focus result = new Focus();

    // Predicates that do not read the position give the same result on the merged nodes as on each
    // context node's nodes, so they run once after merging.
    if (predicates == null || !predicates.readsPosition())
    {
      context = covering(context);
      for (int i = 0, n = context.size(); i < n; i++)
        collect(context.getNode(i), step, result, 0);
      // Two context nodes can reach the same node, for example two siblings sharing a parent.
      result.removeDuplicates();
      result.sortInDocumentOrder(1);
      if (predicates != null && result.size() > 0)
        predicates.applyPredicates(result, state);
    }
    else
    {
      // A first position test of N stops each walk at N nodes; -1 or 0 gives limit 0, which means
      // no cutoff.
      int limit = Math.max(predicates.getFirstPositionTest(), 0);
      for (int i = 0, n = context.size(); i < n; i++)
      {
        collect(context.getNode(i), step, matched, limit);
        if (matched.size() > 0)
        {
          // The nodes are sorted before the predicates. With reverse set, positions count from the
          // end, which makes them nearest first on a reverse axis.
          matched.sortInDocumentOrder(1);
          predicates.applyPredicates(matched, state, reverse);
        }
        result.addAll(matched);
        // matched is reused, so it is cleared after each context node.
        matched.clear();
      }
      // The per-node results may overlap and arrive out of order, so they are merged here.
      result.removeDuplicates();
      result.sortInDocumentOrder(1);
    }
    state.setContextSequence(result);
  }
}
