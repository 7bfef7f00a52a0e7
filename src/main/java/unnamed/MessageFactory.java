package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message for a tag from a stream and registers messages by type name.
 */
public interface MessageFactory  {

    public OutgoingMessage readMessage(int tag, InputStream in) throws IOException ;

    public void registerMessage(String type, OutgoingMessage message );

}
