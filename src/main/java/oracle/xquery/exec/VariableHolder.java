package oracle.xquery.exec;

/**
 * What the compiler's operand stack hands on as a declared variable, such as a function parameter.
 */
public interface VariableHolder
{
  /**
   * The variable this stack entry carries.
   */
  Variable getVariable();
}
