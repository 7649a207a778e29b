/*
 * Wraps one final value and owns the static counter IdSequence advances.
 */
package dom.replay;

public abstract class Holder {
  /**
   * IdSequence pre-increments this, so the first id returned is 5001.
   */
  public static int nextId = 5000;

  public final Object value;

  public Holder(Object value) {
    this.value = value;
  }
}
