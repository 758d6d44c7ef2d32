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
	final void evaluate(AxisStep2 me, QueryState ctx)
	{
		Focus contextSeq = ctx.getContextSequence();

//		Variables required for the execution.
		boolean anyNode = me.anyNode;
		int kind = me.kind;
		String prefix = me.namespaceUri;
		String localname = me.localName;
		OXMLSequenceType type = me.sequenceType;
		PredicateSet predicate = me.predicates;

		Focus newC  = new Focus();
		Focus tempC = new Focus();
		
		int maxOutput = 0;

//		A positive position test lets the sibling scan stop early.
		if (predicate != null && predicate.getPositionTest2() > 0)
			maxOutput = predicate.getPositionTest2();

//		Predicates that read no position filter the merged siblings once, and of the context
//		nodes of one parent only the first is walked: its later siblings hold the others'.
		boolean merge = predicate == null || !predicate.readsPosition();
		IdentityHashMap parents = new IdentityHashMap();
		if (merge)
			contextSeq = inDocumentOrder(contextSeq);

		for (int i=0, len = contextSeq.size(); i<len; i++)
		{
			XMLNode nextSib, tempCtx = (XMLNode) contextSeq.getNode(i);
			if (merge && tempCtx.getParentNode() != null &&
			    parents.put(tempCtx.getParentNode(), tempCtx) != null)
				continue;
			for (nextSib = (XMLNode) tempCtx.getNextSibling(); nextSib != null;
									nextSib = (XMLNode) nextSib.getNextSibling())
				if (anyNode || matchesNode(nextSib, kind, prefix, localname, type))
				{
//					Is there a predicate that can benefit from stopping early?
					tempC.addNode(nextSib);
					// The cap counts matches before predicates run, and it stops only this context
					// node's scan. With a position test of 2, the scan stops at the second match.
					if (maxOutput > 0 && tempC.size() == maxOutput) break;
				}

			if (!merge && tempC.size() > 0)
				predicate.applyPredicates(tempC, ctx);

//			I have output for seqNum = i; transfer it over to the new 
//			context sequence.
			newC.addAll(tempC); tempC.clear();
		}
		// Siblings gathered from different context nodes can interleave or repeat, so the merged
		// result is freed of repeats and sorted again.
		newC.removeDuplicates();
		newC.sortInDocumentOrder(1);
		if (merge && predicate != null && newC.size() > 0)
			predicate.applyPredicates(newC, ctx);
		ctx.setContextSequence(newC);
	}
};
