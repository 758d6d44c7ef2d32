package oracle.xquery.exec;

/**
 * A processor that adds nothing to the result.
 */
final class EmptyProcessor extends AxisStep {
   
    /**
     * Does nothing.
     * 
     * @param  aStep   The AxisStep2 object that we are processing.
     * @param  state   The query context.
     */
    @Override
    final void evaluate(AxisStep2 aStep, QueryState state) {
        
    }
}
