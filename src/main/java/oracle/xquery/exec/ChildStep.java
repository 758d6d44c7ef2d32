package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Node;

/**
 * Evaluates the child axis: replaces the context sequence with matching children of each document,
 * element or document fragment in the context.
 */
final class ChildStep extends AxisStep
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

      // Optimization to stop step when subset found that meet 
      // the position() condition.
      int posThreshold = 0;

      // A positive position limit lets the scan stop early; e.g. a limit of 2 stops after the
      // second matching child, since later ones cannot pass the predicate.
      if ( (null != predicates) && (predicates.getFirstPositionTest() > 0) )
      {
        posThreshold = predicates.getFirstPositionTest();
      }
    
      final int size = context.size();
      for (int i = 0; i < size; ++i)
      {
        XMLNode node = context.getNode( i );
        final short nodeType = node.getNodeType();
        if ( nodeType == Node.DOCUMENT_NODE || nodeType == Node.ELEMENT_NODE ||
             nodeType == Node.DOCUMENT_FRAGMENT_NODE )
        {
          final XMLNode firstChild = (XMLNode) node.getFirstChild();
          for (XMLNode child = firstChild; child != null;
               child = (XMLNode) child.getNextSibling())
          {
            if (matchAny || AxisStep.matchesNode(child, nodeKind, namespaceUri, localName, sequenceType))
            {
         
          intermediate.addNode(child);
              // The count is taken before predicates run, so this is sound only if the limit caps
              // how many matches the predicates can keep.
              if ( (0 < posThreshold) && (intermediate.size() == posThreshold) )
            {
            //Condition met - break out of condition
            break;
          } 
            }
          }

          // Filtering per parent keeps position() relative to each parent's matching children.
          if ( (0 < intermediate.size()) && (null != predicates) )  
          {
               // Filter all the nodes using set of predicates
               predicates.applyPredicates(intermediate, state);           
          }
      
          // Add the matched nodes to the node tree result for subsequent nodes
          result.addAll(intermediate);
          intermediate.clear();
        }
      } //End for
      // Children of separate parents are joined in context order, and a parent held twice gives
      // its children twice, so the merged result is put in order without repeats once here.
      result.removeDuplicates();
      result.sortInDocumentOrder(1);
      
      // Set the result as the context sequence.
      state.setContextSequence(result);
    }
}
