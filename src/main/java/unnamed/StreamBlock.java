package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamBlock implements  OutgoingMessage {
    public int version;
    public Object payload;
    public StreamBlock(InputStream in) throws IOException  {
      readFrom(in);
    }
    public int getVersion() { return version; }
    public InputStream getStream() { return (InputStream)payload; }
    public void readFrom(InputStream in) 
        throws IOException {
      version = StreamUtil.readInt32(in);
      this.payload = in;
    }
    
    public void write(OutputStream out) 
        throws IOException {
      StreamUtil.writeInt32(out, version);
      out.write(StreamUtil.readAll(getStream()));
    }
  }
