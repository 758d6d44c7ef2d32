package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

final class SelfStep extends AxisStep {

    SelfStep() {
    }

    @Override
    final void evaluate(AxisStep2 step, QueryState queryState) {
        Focus context = queryState.getContextSequence();
        boolean anyNode = step.anyNode;
        int kind = step.kind;
        String prefix = step.namespaceUri;
        String localName = step.localName;
        OXMLSequenceType sequenceType = step.sequenceType;
        PredicateSet predicates = step.predicates;
        Focus matched = new Focus();
        Focus result = new Focus();
        int count = context.size();
        for (int i = 0; i < count; i++) {
            XMLNode node = context.getNode(i);
            // matched holds at most one node here, so predicates are applied to each context node
            // on its own.
            if (anyNode || AxisStep.matchesNode(node, kind, prefix, localName, sequenceType)) {
                matched.addNode(node);
                if (predicates != null)
                    predicates.applyPredicates(matched, queryState);
                result.addAll(matched);
                matched.clear();
            }
        }

        // The context may be out of document order or hold a node twice, so the result is sorted
        // without repeats before it becomes the new context.
        result.removeDuplicates();
        result.sortInDocumentOrder(1);
        queryState.setContextSequence(result);
    }
}
