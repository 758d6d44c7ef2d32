package oracle.xquery.exec;

/**
 * Leaves the context sequence as it found it, so this step passes its input through.
 */
final class NoOpExecutor extends AxisStep {

    NoOpExecutor() {
    }

    @Override
    final void evaluate(StepExpr step, QueryState queryState) {
    }
}
