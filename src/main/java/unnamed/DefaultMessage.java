package unnamed;

import java.io.OutputStream;

/**
 * Placeholder message that writes nothing (the marker constants of OutgoingMessage).
 */
public class DefaultMessage implements OutgoingMessage {

    public DefaultMessage() {
    }

    public void write(OutputStream out) {
    }
}
