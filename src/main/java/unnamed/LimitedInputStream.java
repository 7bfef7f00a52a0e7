package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterStream {
   public int iteration;
   public int limit;

   public LimitedInputStream(InputStream in, int maxLength) {
      super(in);
      this.iteration = -1;
      this.limit = maxLength;
   }

   /**
    * The first call only checks the limit. Each later call also subtracts 4 bytes per iteration
    * and totalFrameLength.
    */
   public boolean hasMoreRecords() throws IOException {
      ++this.iteration;
      if (this.iteration == 0) {
         return this.limit > 0;
      } else {
         return this.limit - 4 * this.iteration - this.totalFrameLength > 0;
      }
   }

   public void close() throws IOException {
      this.limit = 0;
      super.close();
   }
}
