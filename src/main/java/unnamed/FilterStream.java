package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Framed input: each frame is an int32 big-endian length followed by that many bytes.
 * available() is the number of bytes left in the current frame.
 */
public class FilterStream extends InputStream {

    protected InputStream in;
    protected int remaining;
    protected int totalFrameLength;
    protected int bytesRead;

    public FilterStream(InputStream in) {
        this.in = in;
    }

    /**
     * A frame is waiting (or the current one is not finished). Never blocks.
     */
    public boolean hasMoreRecords() throws IOException {
        return remaining > 0 || in.available() > 0;
    }

    /**
     * Skips what is left of the current frame and starts the next one.
     */
    public void readHeader() throws IOException {
        skip(remaining);
        int len = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of stream");
            }
            len = (len << 8) | b;
        }
        bytesRead += 4;
        remaining = len;
        totalFrameLength += len;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
            bytesRead++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        if (len > remaining) {
            len = remaining;
        }
        int n = 0;
        while (n < len) {
            int r = in.read(b, off + n, len - n);
            if (r < 0) {
                break;
            }
            n += r;
            remaining -= r;
            bytesRead += r;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    public long skip(long n) throws IOException {
        if (n > remaining) {
            n = remaining;
        }
        byte[] buf = new byte[512];
        long done = 0;
        while (done < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (r <= 0) {
                break;
            }
            done += r;
        }
        return done;
    }

    public int available() {
        return remaining;
    }

    public int getBytesRead() {
        return bytesRead;
    }

    public void close() throws IOException {
        in.close();
    }
}
