package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message for a tag from a stream and registers each parsed message with its request id.
 */
public interface MessageFactory  {

    public OutgoingMessage readMessage(int tag, InputStream in) throws IOException ;

    public void registerMessage(String requestId, OutgoingMessage message );

}
