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
   final void evaluate( final AxisStep2 step, final QueryState state )
   {
      // Get the context sequence from the state
      final Focus context = state.getContextSequence();

      // copy the step settings into local variables
      final boolean matchAny = step.anyNode;
      final int nodeKind = step.kind;
      final String localName = step.localName;
      final String namespaceUri = step.namespaceUri;
      final OXMLSequenceType sequenceType = step.sequenceType;
      final PredicateSet predicates = step.predicates;

      // create the list that starts empty
      final Focus intermediate = new Focus();
      
      // Hold the matched nodes until a predicate set is applied
      final Focus result = new Focus();
    
      final int size = context.size();
      for (int i = 0; i < size; ++i)
      { 
        XMLNode node = context.getNode( i );
        XMLAttr attr;
        // Only elements carry attributes; any other node contributes nothing.
        if (node instanceof XMLElement)
        {
          attr = ((XMLElement)node).getFirstAttribute();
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
          attr = attr.getNextAttribute();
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
