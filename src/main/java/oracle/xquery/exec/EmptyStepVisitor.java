package oracle.xquery.exec;

/***
 * Axis step handler whose evaluation does nothing.
 */
final class EmptyStepVisitor extends AxisStep {

  /**
   * The step and the state are ignored, so the call has no effect.
   */
  @Override
  final void evaluate(AxisStep2 step, QueryState state) {}

}
