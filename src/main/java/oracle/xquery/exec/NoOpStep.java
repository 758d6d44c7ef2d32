package oracle.xquery.exec;

/**  
 * Axis step that does nothing.
 */
final class NoOpStep extends AxisStep {

    /**
     * Leaves the step and the state untouched, so this step adds nothing.
     */
    @Override
    final void evaluate(AxisStep2 step, QueryState state) {};
}
