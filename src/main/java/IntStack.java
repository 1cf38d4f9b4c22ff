/**
 * A fixed-size stack of ints.
 */
public final class IntStack {

  // Number of values on the stack
  public int count;

  private final int[] values;

  public IntStack(final int capacity) {
    values = new int[capacity];
  }

  public final void push(final int value) {
    values[count++] = value;
  }

  public final int pop() {
    return values[--count];
  }

}
