/*
 * Holds a 32-bit tag and leaves the rest of the stream unread as payload; write sends the tag and
 * then everything remaining in that stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamBlock implements  OutgoingMessage {
    public int tag;
    public Object payload;
    public StreamBlock(InputStream in) throws IOException  {
      readFrom(in);
    }
    public int getTag() { return tag; }
    public InputStream getStream() { return (InputStream)payload; }
    public void readFrom(InputStream in) 
        throws IOException {
      tag = StreamUtil.readInt32(in);
      // The payload is the same stream object, so reading it advances the source.
      this.payload = in;
    }
    
    public void write(OutputStream out) 
        throws IOException {
      StreamUtil.writeInt32(out, tag);
      out.write(StreamUtil.readAll(getStream()));
    }
  }
