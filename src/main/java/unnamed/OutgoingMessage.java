/*
 * Writable message type, with two shared DefaultMessage instances kept as constants.
 */
package unnamed;

public interface OutgoingMessage extends Writable {
    public static final OutgoingMessage primary = new DefaultMessage();
    public static final OutgoingMessage secondary = new DefaultMessage();
}
