package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * Evaluates the attribute axis: replaces the context sequence with the matching attributes of each
 * element in it.
 */
final class AttributeStep extends AxisStep
{
   @Override
   final void evaluate( final AxisStep2 step2, final QueryState state )
   {
      // Get the context sequence from the state
      final Focus conSeq = state.getContextSequence();

      // copy the step settings into local variables
      final boolean matchAny = step2.anyNode;
      final int nodeKind = step2.kind;
      final String localName = step2.localName;
      final String namespaceUri = step2.namespaceUri;
      final OXMLSequenceType sequenceType = step2.sequenceType;
      final PredicateSet predicates = step2.predicates;

      // create the list that starts empty
      final Focus intermediate = new Focus();
      
      // Hold the matched nodes until a predicate set is applied
      final Focus result = new Focus();
    
      final int size = conSeq.size();
      for (int i = 0; i < size; ++i)
      { 
        XMLNode tmp = (XMLNode) conSeq.getNode( i );
        XMLAttr attr;
        // Only elements carry attributes; any other node contributes nothing.
        if (tmp instanceof XMLElement)
        {
          attr = (XMLAttr) (((XMLElement)tmp).getFirstAttribute());
        }
        else
        {
          attr = null;
        }
        while (attr != null)
        {
          // namespace declarations are no attributes of the data model
          if (!attr.isNodeFlag(262144) &&
              (matchAny || AxisStep.matchesNode(attr, nodeKind, namespaceUri, localName, sequenceType)))
          {
            intermediate.addNode(attr);
          }
          attr = (XMLAttr) attr.getNextAttribute();
        }

        // Predicates are applied per context node, so positions count within each element's
        // attributes, not across the whole result.
        if ( (0 < intermediate.size()) && (null != predicates) )
        {
          //Filter all the nodes using set of predicates
          predicates.applyPredicates( intermediate, state);
        }

        // Add the matched nodes to the node tree result for subsequent nodes 
        result.addAll( intermediate );
        intermediate.clear();
      }
      // Attributes collected per context node may be out of document order or repeated, so the
      // merged result is sorted without repeats once at the end.
      result.removeDuplicates();
      result.sortInDocumentOrder(1);
      // Set the result as the context sequence.
      state.setContextSequence(result);
    }
}
