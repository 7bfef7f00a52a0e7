/*
 * Callback invoked with the Item that raised an event.
 */
package unnamed;

public interface EventHandler {
  public void handle(Item source);
}
