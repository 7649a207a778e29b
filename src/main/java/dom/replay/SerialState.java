/*
 * Holds the serial counter that SerialCounter pre-increments before each return.
 */
package dom.replay;

public abstract class SerialState {
  public static int next = 500;
}
