/*
 * Lazily created singleton that sends ControlMessage payloads through the application's connection
 * manager. It registers itself as the message factory for tags 24 and 19. Incoming data on those
 * tags is parsed by readMessage, and outgoing calls go through send, which picks the tag from the
 * message type.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MessageDispatcher
        implements MessageFactory {
    private static MessageDispatcher instance;

    private ServerConnection hub;

    /**
     * The constructor stores itself in instance, which is how getInstance obtains the object.
     */
    private MessageDispatcher() {
        hub = MORANGE.instance.connectionManager;
        hub.getDispatcher().registerHandler(24, this);
        hub.getDispatcher().registerHandler(19, this);
        instance = this;
    }

    public static MessageDispatcher getInstance() {
        if (instance == null)
            new MessageDispatcher();
        return instance;
    }

    public OutgoingMessage readMessage(int tag, InputStream inputStream)
            throws IOException {
        return new ControlMessage(inputStream);
    }

    public void handleMessage(String requestId, OutgoingMessage outgoingMessage) {
    }

    public void send(byte type, Vector values, String requestId, int urgency) {
        ControlMessage controlMessage = new ControlMessage(type, values);
        // Type 0x32 goes out on tag 19 and every other type on tag 24.
        if (type == 0x32)
            hub.enqueue(requestId, 19, urgency, controlMessage, null);
        else
            hub.enqueue(requestId, 24, urgency, controlMessage, null);
    }
}
