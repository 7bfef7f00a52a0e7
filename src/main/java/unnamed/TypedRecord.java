/*
 * A record read as a type byte, a 32-bit length and a payload stream from
 * StreamUtil.readMaybeCompressed. getHandlerTag maps types 1, 2 and 3 to tags 9, 10 and 11, and
 * every other type to 0. write re-emits the type and length, then reads the whole payload stream
 * and writes its bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TypedRecord implements OutgoingMessage {
   public byte type;
   public int length;
   public Object payload;

   public TypedRecord(InputStream stream) throws IOException {
      this.readFrom(stream);
   }

   public InputStream getPayloadStream() {
      // The payload is always set by readFrom, and the cast requires it to be an InputStream.
      return (InputStream)this.payload;
   }

   public int getHandlerTag() {
      switch(this.type) {
         case 1:
            return 9;
         case 2:
            return 10;
         case 3:
            return 11;
         default:
            return 0;
      }
   }

   public void readFrom(InputStream stream) throws IOException {
      // At end of stream, read returns -1, which becomes type -1 and tag 0.
      this.type = (byte)stream.read();
      this.length = StreamUtil.readInt32(stream);
      this.payload = StreamUtil.readMaybeCompressed(stream);
   }

   /**
    * A zero byte is written between the length and the payload: the payload read is written
    * out plain.
    */
   public void write(OutputStream stream) throws IOException {
      stream.write(this.type);
      StreamUtil.writeInt32(stream, this.length);
      stream.write(0);
      stream.write(StreamUtil.readAll(this.getPayloadStream()));
   }
}
