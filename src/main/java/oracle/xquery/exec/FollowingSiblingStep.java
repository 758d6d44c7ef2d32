package oracle.xquery.exec;

import java.util.IdentityHashMap;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * For each context node, collects the later siblings that pass the node test. Predicates are
 * applied per context node, before the results are merged.
 */
final class FollowingSiblingStep extends AxisStep 
{
	@Override
	final void evaluate(AxisStep2 step, QueryState state)
	{
		Focus contextSeq = state.getContextSequence();

//		Variables required for the execution.
		boolean anyNode = step.anyNode;
		int kind = step.kind;
		String namespaceUri = step.namespaceUri;
		String localname = step.localName;
		OXMLSequenceType type = step.sequenceType;
		PredicateSet predicates = step.predicates;

		Focus result = new Focus();
		Focus matched = new Focus();
		
		int maxOutput = 0;

//		A positive position test lets the sibling scan stop early.
		if (predicates != null && predicates.getFirstPositionTest() > 0)
			maxOutput = predicates.getFirstPositionTest();

//		Predicates that read no position filter the merged siblings once, and of the context
//		nodes of one parent only the first is walked: its later siblings hold the others'.
		boolean merge = predicates == null || !predicates.readsPosition();
		IdentityHashMap parents = new IdentityHashMap();
		if (merge)
			contextSeq = inDocumentOrder(contextSeq);

		for (int i=0, len = contextSeq.size(); i<len; i++)
		{
			XMLNode nextSib, node = contextSeq.getNode(i);
			if (merge && node.getParentNode() != null &&
			    parents.put(node.getParentNode(), node) != null)
				continue;
			for (nextSib = (XMLNode) node.getNextSibling(); nextSib != null;
									nextSib = (XMLNode) nextSib.getNextSibling())
				if (anyNode || matchesNode(nextSib, kind, namespaceUri, localname, type))
				{
//					Is there a predicate that can benefit from stopping early?
					matched.addNode(nextSib);
					// The cap counts matches before predicates run, and it stops only this context
					// node's scan. With a position test of 2, the scan stops at the second match.
					if (maxOutput > 0 && matched.size() == maxOutput) break;
				}

			if (!merge && matched.size() > 0)
				predicates.applyPredicates(matched, state);

//			I have output for seqNum = i; transfer it over to the new 
//			context sequence.
			result.addAll(matched); matched.clear();
		}
		// Siblings gathered from different context nodes can interleave or repeat, so the merged
		// result is freed of repeats and sorted again.
		result.removeDuplicates();
		result.sortInDocumentOrder(1);
		if (merge && predicates != null && result.size() > 0)
			predicates.applyPredicates(result, state);
		state.setContextSequence(result);
	}
};
