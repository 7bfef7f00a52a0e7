/*
 * An OutputStream wrapper that counts every byte written and, for socket connections, splits array
 * writes into pieces no larger than the socket send buffer, flushing after each piece. For any
 * other connection, maxChunkSize stays 0 and writes pass straight through. close only flushes, and
 * closeUnderlying is what actually closes the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public class ChunkedOutputStream extends OutputStream {
   public OutputStream out;
   public int maxChunkSize;
   public int bytesWritten;

   public ChunkedOutputStream(OutputStream stream, Connection conn) throws IOException {
      this.out = stream;
      this.bytesWritten = 0;
      if (conn instanceof SocketConnection) {
         SocketConnection sock = (SocketConnection)conn;
         // SNDBUF is the socket's send buffer size option.
         int sendBufferSize = sock.getSocketOption(SocketConnection.SNDBUF);
         // A non-positive send buffer size falls back to 1400.
         this.maxChunkSize = sendBufferSize > 0 ? sendBufferSize : 1400;
      }
   }

   public int getBytesWritten() {
      return this.bytesWritten;
   }

   public void write(int b) throws IOException {
      this.out.write(b);
      // Single bytes are never chunked or flushed.
      ++this.bytesWritten;
   }

   public void write(byte[] buffer) throws IOException {
      this.write(buffer, 0, buffer.length);
   }

   public void write(byte[] buffer, int offset, int count) throws IOException {
      if (this.maxChunkSize > 0) {
         // Write and flush in pieces no larger than the socket send buffer
         int sent = 0;

         while(sent < count) {
            // Example: with a 1400-byte limit, a 3000-byte write goes out as 1400, 1400 and 200
            // bytes, with three flushes.
            int chunk = Math.min(count - sent, this.maxChunkSize);
            this.out.write(buffer, offset + sent, chunk);
            sent += chunk;
            this.out.flush();
         }
      } else {
         this.out.write(buffer, offset, count);
      }

      // The count is only updated after the whole write succeeds, so a failed write adds nothing.
      this.bytesWritten += count;
   }

   public void flush() throws IOException {
      this.out.flush();
   }

   public void close() throws IOException {
      // Leaves the wrapped stream open.
      this.out.flush();
   }

   public void closeUnderlying() throws IOException {
      this.out.close();
   }
}
