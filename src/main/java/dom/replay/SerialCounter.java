/*
 * Issues rising serial numbers from SerialState's counter; the first call returns 501.
 */
package dom.replay;

public abstract class SerialCounter {
  public static int nextSerial() {
    return ++SerialState.next;
  }
}
