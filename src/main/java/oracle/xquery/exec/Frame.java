package oracle.xquery.exec;

import java.util.Arrays;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * The variable values of one dynamic scope, one slot per variable index. A variable gets its
 * index from nextIndex the first time it is bound and keeps it, so a frame and its clones share
 * one index counter and never give the same index twice.
 */
final class Frame implements Cloneable
{
  private OXMLSequence[] values = new OXMLSequence[8];

  // Shared with the clones of this frame.
  private int[] counter = new int[1];

  Frame()
  {
  }

  final int nextIndex()
  {
    return counter[0]++;
  }

  final OXMLSequence getValue(Variable v)
  {
    // A variable never given an index here, or with an index past the slots, reads as null instead
    // of failing.
    if (v.index < 0 || v.index >= values.length)
      return null;
    return values[v.index];
  }

  final void setValue(Variable v, OXMLSequence value)
  {
    setSlot(v.index, value);
  }

  private void setSlot(int index, OXMLSequence value)
  {
    // Indexes are handed out lazily, so the slots grow on demand. An index
    // kept from an earlier frame (a cached module's variable) is never handed out again.
    if (index >= counter[0])
      counter[0] = index + 1;
    if (index >= values.length)
    {
      // Grows to at least double: with 8 slots, index 9 gives 16 and index 20 gives 21.
      OXMLSequence[] grown = new OXMLSequence[Math.max(index + 1, values.length * 2)];
      System.arraycopy(values, 0, grown, 0, values.length);
      values = grown;
    }
    values[index] = value;
  }

  /** A frame with the same values, bound afresh from now on. */
  @Override
  public final Object clone()
  {
    Frame f = new Frame();
    // The array is copied, so binding in the clone leaves this frame's slots alone; the sequences
    // in them are shared.
    f.values = values.clone();
    f.counter = counter;
    return f;
  }

  /**
   * Called on the frame that is left for next. A value bound here that next has no value for,
   * such as a global variable first evaluated inside a function, is handed over to next.
   */
  final void linkTo(Frame next)
  {
    if (next == null || next == this)
      return;
    for (int i = 0; i < values.length; i++)
      if (values[i] != null && (i >= next.values.length || next.values[i] == null))
        next.setSlot(i, values[i]);
  }

  /** Drops the values of this frame. */
  final void release()
  {
    // The slots keep their length and the shared counter is untouched, so released indexes are not
    // handed out again.
    Arrays.fill(values, null);
  }
}
