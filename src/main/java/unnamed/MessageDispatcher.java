package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Registers itself as the factory for ids 24 and 19 on the shared connection, so every message
 * arriving under either id is parsed as a ControlMessage.
 */
public class MessageDispatcher
        implements MessageFactory {
    private static MessageDispatcher instance;

    private ServerConnection hub;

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

    public OutgoingMessage readMessage(int i, InputStream inputStream)
            throws IOException {
        return new ControlMessage(inputStream);
    }

    public void registerMessage(String s, OutgoingMessage outgoingMessage) {
    }

    public void send(byte byte0, Vector vector, String s, int j) {
        ControlMessage controlMessage = new ControlMessage(byte0, vector);
        // Type 0x32 goes out under id 19, and every other type under id 24.
        if (byte0 == 0x32)
            hub.enqueue(s, 19, j, controlMessage, null);
        else
            hub.enqueue(s, 24, j, controlMessage, null);
    }
}
