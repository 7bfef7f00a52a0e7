package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A payload that can write itself to a stream.
 */
public interface PayloadStream {
    void writeTo(OutputStream out) throws IOException;
}
