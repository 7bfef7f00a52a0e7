/*
 * Callback with a single method that receives the BaseScreen it should act on.
 */
package unnamed;

public interface Callback {
    void handle(BaseScreen screen);
}
