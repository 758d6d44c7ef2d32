package oracle.xquery.comp;

import java.util.Stack;

import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Variable;
import oracle.xquery.exec.VariableHolder;

/**
 * Compile-time operand stack split into nested frames. startMarker saves the current frame base
 * and starts a new frame at the present top; popToMarker, popExprsToMarker and popVariables pop
 * every value of the current frame into an array in push order and restore the saved base. top
 * counts the values on the stack and frameBase is the count at which the current frame starts, so
 * their difference is the frame's arity.
 */
final class OperandStack {
    
    private Stack values = new Stack();
    /**
     * One saved base per open marker; the most recent is restored when its frame ends.
     */
    private Stack savedFrameBases = new Stack();
    private int top = 0;
    private int frameBase = 0;

    public OperandStack() {}

    public final boolean isEmpty() {
        // Reports whether the whole stack is empty, not only the current frame.
        return values.empty();
    }

    final void push(final Object value) {
        values.push(value);
        top++;
    }

    final Object pop() {
        top--;
        // A pop that goes below the frame base implicitly ends the frame: with frameBase 3 and top
        // 3, one pop makes top 2 and restores the enclosing frame's saved base.
        if (top < frameBase) {
            frameBase = ( (Integer) savedFrameBases.pop()).intValue();
        }
        return values.pop();
    }
    
    final Object peek() {
        return values.peek();
    }
    
    final int getArity() {
        return top - frameBase;
    }
    
    final Object[] popToMarker() {
        // Example: with top 3, startMarker saves base 0 and sets frameBase to 3; pushing a and b
        // makes arity 2, this call returns [a, b] and frameBase goes back to 0.
        final Object[] data = popObjects(getArity());
        frameBase = ( (Integer) savedFrameBases.pop()).intValue();
        return data;
    }
    
    final void startMarker() {
        savedFrameBases.push(new Integer(frameBase));
        frameBase = top;
    }
    
    final Object[] popObjects(final int count) {
        // A count of zero gives null, not an empty array, so an empty frame yields null from the
        // marker methods while they still restore the saved base.
        if (count <= 0) return null;
        final Object[] popped = new Object[count];
        int j = count;
        // Filled from the end so index 0 holds the earliest pushed value: after pushing a, b, c,
        // popObjects(3) returns [a, b, c].
        while (j-- > 0)
            popped[j] = this.pop();
        return popped;
    }
    
    final Expr[] popExprsToMarker() {
        final Expr[] exprs = popExprs(getArity());
        frameBase = ( (Integer) savedFrameBases.pop()).intValue();
        return exprs;
    }
    
    final Expr[] popExprs(final int count) {
        if (count <= 0) return null;
        final Expr[] popped = new Expr[count];
        int j = count;
        while (j-- > 0)
            popped[j] = (Expr) this.pop();
        return popped;
    }
    
    final Variable[] popVariables() {
        final Variable[] variables = popVariables(getArity());
        frameBase = ( (Integer) savedFrameBases.pop()).intValue();
        return variables;
    }

    private Variable[] popVariables(final int count) {
        if (count <= 0) return null;
        final Variable[] popped = new Variable[count];
        int j = count;
        while (j-- > 0)
            popped[j] = ( (VariableHolder) this.pop()).getVariable();
        return popped;
    }
    
    final String[] popStrings(final int count) {
        if (count <= 0) return null;
        final String[] popped = new String[count];
        int j = count;
        while (j-- > 0)
            popped[j] = (String) this.pop();
        return popped;
    }

}
