package oracle.xquery.parser;

import java.util.Stack;

/*
 * Stack of parse nodes with nested marks; each mark delimits the nodes
 * pushed since it was set.
 */
final class NodeStack {

  // Expression stack for the parsing process
  private Stack nodes = new Stack();

  // Stack of sub-stacks in use
  private Stack marks = new Stack();

  // Number of nodes on the expression stack
  private int size = 0;

  // Bottom of the expression sub-stack in use
  private int mark = 0;

  final void push (ParseNode node) {
    nodes.push(node);
    size++;
  }

  final ParseNode pop() {
    // Popping below the current mark ends that sub-stack and restores the enclosing mark.
    if (--size < mark) {
      mark = ((Integer)marks.pop()).intValue();
    }
    return (ParseNode) nodes.pop();
  }

  final ParseNode peek() {
    return (ParseNode)nodes.peek();
  }

  final int depth() {
    return size - mark;
  }

  /**
   * Discards the nodes of the current sub-stack; these pops stay at or above the mark, so only the
   * final line restores the enclosing mark.
   */
  final void closeMark() {
    while(size > mark) {
      pop();
    }
    mark = ((Integer)marks.pop()).intValue();
  }

  /**
   * Saves the current mark; the new sub-stack starts at the current size.
   */
  final void pushMark(ParseNode pn) {
    marks.push(new Integer(mark));
    mark = size;
  }

  final void attachChildren(ParseNode pn, int i) {
    // The mark is restored before popping, so that the pops below do not pop a second mark.
    // Children are filled from the last index down, so child order matches push order: x then y
    // pushed with i=2 gives x at 0 and y at 1.
    mark = ((Integer)marks.pop()).intValue();
    while(i-- > 0) {
      pn.setChild(pop(),i);
    }
    push(pn);
  }

  /**
   * Without exists, only the mark is dropped and the nodes stay on the stack as part of the
   * enclosing sub-stack.
   */
  final void attachOptional(ParseNode pn, boolean exists) {
    if(exists) {
      int i = depth();
      mark = ((Integer)marks.pop()).intValue();
      while(i-- > 0) {
        pn.setChild(pop(),i);
      }
      push(pn);
    } else {
      mark = ((Integer)marks.pop()).intValue();
    }
  }

};
