/*
 * Issues rising ids by pre-incrementing Holder's shared static counter, one per call.
 */
package dom.replay;

public abstract class IdSequence {
  public static int nextId() {
    return ++Holder.nextId;
  }
}
