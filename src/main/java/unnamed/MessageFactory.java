package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message for a tag from a stream and hands each parsed message on with its request id.
 */
public interface MessageFactory  {

    public OutgoingMessage readMessage(int tag, InputStream in) throws IOException ;

    public void handleMessage(String requestId, OutgoingMessage message );

}
