package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Node;

final class DescendantStep extends AxisStep {

    private final boolean includeSelf;

    DescendantStep(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    @Override
    final void evaluate(AxisStep2 step, QueryState queryState) {
        Focus context = queryState.getContextSequence();
        boolean anyNode = step.anyNode;
        int kind = step.kind;
        String namespaceUri = step.namespaceUri;
        String localName = step.localName;
        OXMLSequenceType sequenceType = step.sequenceType;
        PredicateSet predicates = step.predicates;
        Focus matched = new Focus();
        Focus result = new Focus();
        // Predicates that read no position filter the merged nodes once, and a context node
        // inside one already walked adds nothing.
        boolean merge = predicates == null || !predicates.readsPosition();
        if (merge)
            context = inDocumentOrder(context);
        XMLNode walked = null;
        int count = context.size();
        for (int i = 0; i < count; i++) {
            XMLNode node = context.getNode(i);
            // an attribute is its own descendant-or-self, so it is walked though inside another
            boolean attribute = node.getNodeType() == Node.ATTRIBUTE_NODE;
            if (merge && walked != null && isInside(node, walked) && !attribute)
                continue;
            if (!attribute)
                walked = node;
            XMLNode next = node;
            XMLNode root = node;
            // For descendant-or-self the context node itself is tested too.
            if (includeSelf && (anyNode || AxisStep.matchesNode(root, kind, namespaceUri, localName, sequenceType)))
                matched.addNode(root);
            // Only documents, elements and document fragments with children are walked.
            short type = root.getNodeType();
            if ((type == Node.DOCUMENT_NODE || type == Node.ELEMENT_NODE ||
                 type == Node.DOCUMENT_FRAGMENT_NODE) && root.hasChildNodes()) {
                // walk the subtree below root in document order
                for (; next != null; ) {
                    // Preorder walk: first child, else next sibling, else climb until an ancestor
                    // has a next sibling. The climb stops at root, so the walk never leaves root's
                    // subtree and ends when next stays null.
                    next = (XMLNode) node.getFirstChild();
                    if (next == null)
                        next = (XMLNode) node.getNextSibling();

                    if (next == null) {
                        node = (XMLNode) node.getParentNode();
                        while (node != root) {
                            if ((next = (XMLNode) node.getNextSibling()) != null)
                                break;
                            node = (XMLNode) node.getParentNode();
                        }
                    }

                    if (next != null) {
                        if (anyNode || AxisStep.matchesNode(next, kind, namespaceUri, localName, sequenceType))
                            matched.addNode(next);
                        node = next;
                    }
                }

            }
            // Predicates are applied to each context node's matches separately, and skipped when
            // there are none.
            if (!merge && matched.size() > 0)
                predicates.applyPredicates(matched, queryState);
            result.addAll(matched);
            matched.clear();
        }

        // Nested context nodes produce overlapping subtrees; for example a context of a and a/b
        // collects b's nodes twice, and after predicates b's may come before a's.
        result.removeDuplicates();
        result.sortInDocumentOrder(1);
        if (merge && predicates != null && result.size() > 0)
            predicates.applyPredicates(result, queryState);
        queryState.setContextSequence(result);
    }
}
