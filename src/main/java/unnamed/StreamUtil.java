/*
 * Static helpers for a binary wire format: big-endian 16- and 32-bit integers, blocks with one-,
 * two- or four-byte length prefixes, and an optional gzip wrapper. It also has id, memory and
 * array helpers. Each write block method writes a null or empty array as length 0. The matching
 * read method returns null for length 0, so empty payloads come back as null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * Shared by every nextId call and never reset.
     */
    private static int counter = 0;

    /**
     * Appends a running counter to the current time in milliseconds. Example: time 12345 and
     * counter 7 give 123457.
     */
    public static String nextId() {counter++;
        String s = String.valueOf(System.currentTimeMillis());
        return s + counter;
    }

    /**
     * Reads 512-byte chunks until read returns 0 or end of stream.
     */
    public static byte[] readAll(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte dataChunk[] = new byte[512];
        for (int i = -1; (i = inputStream.read(dataChunk)) > 0; )
            buffer.write(dataChunk, 0, i);

        return toBytes(buffer);
    }

    /**
     * A flag byte of 0 returns the same stream positioned after the flag. Any other value inflates
     * the rest with GzipInflater and returns it as an in-memory stream.
     */
    public static InputStream readMaybeCompressed(InputStream inputStream) throws IOException {
        byte flag = (byte) inputStream.read();
        if (flag == 0) {
            return inputStream;
        } else {
            inputStream.available();
            ByteBuffer byteBuffer = GzipInflater.inflate(inputStream);
            return new ByteArrayInputStream(byteBuffer.getData(), 0, byteBuffer.getSize());
        }
    }

    /**
     * Uses a one-byte length prefix. A zero length or end of stream gives null.
     */
    public static byte[] readByteBlock(InputStream inputStream)
            throws IOException {
        int i = inputStream.read();
        if (i > 0) {
            return readBlock(inputStream, i);
        } else {
            return null;
        }
    }

    /**
     * The length goes out as one byte, because write(int) keeps only the low eight bits, so blocks
     * must be at most 255 bytes.
     */
    public static void writeByteBlock(OutputStream outputStream, byte data[])
            throws IOException {
        if (data == null || data.length == 0) {
            outputStream.write(0);
        } else {
            outputStream.write(data.length);
            outputStream.write(data);
        }
    }

    /**
     * A length with the top bit set reads as negative and gives null, just like 0.
     */
    public static byte[] readIntBlock(InputStream inputStream)
            throws IOException {
        int i = readInt32(inputStream);
        if (i > 0) {
            return readBlock(inputStream, i);
        } else {
            return null;
        }
    }

    /**
     * Reads until length bytes arrive or the stream ends, so the result can be shorter than
     * length. Example: length 1200 reads 512, 512 and 176 bytes.
     */
    private static byte[] readBlock(InputStream inputStream, int length)
            throws IOException {
        int chunkSize = Math.min(length, 512);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte dataChunk[] = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = inputStream.read(dataChunk, 0, Math.min(remaining, dataChunk.length));
            if (n <= 0)
                break;
            buffer.write(dataChunk, 0, n);
            remaining -= n;
        }
        return toBytes(buffer);
    }

    public static void writeIntBlock(OutputStream outputStream, byte data[])
            throws IOException {
        if (data == null || data.length == 0) {
            writeInt32(outputStream, 0);
        } else {
            writeInt32(outputStream, data.length);
            outputStream.write(data);
        }
    }

    public static byte[] readShortBlock(InputStream inputStream)
            throws IOException {
        int i = readInt16(inputStream);
        if (i > 0) {
            return readBlock(inputStream, i);
        } else {
            return null;
        }
    }

    /**
     * The length must fit in 16 bits, since writeInt16 keeps only the low two bytes.
     */
    public static void writeShortBlock(OutputStream outputStream, byte data[])
            throws IOException {
        if (data == null || data.length == 0) {
            writeInt16(outputStream, 0);
        } else {
            writeInt16(outputStream, data.length);
            outputStream.write(data);
        }
    }

    /**
     * Big-endian. Each read waits for its byte, and bytes missing at the end of the stream count
     * as 0. For example, 00 00 01 02 gives 258.
     */
    public static int readInt32(InputStream inputStream)
            throws IOException {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        l = Math.max(0, inputStream.read());
        k = Math.max(0, inputStream.read());
        j = Math.max(0, inputStream.read());
        i = Math.max(0, inputStream.read());
        return (l & 0xff) << 24 | (k & 0xff) << 16 | (j & 0xff) << 8 | i & 0xff;
    }

    /**
     * Most significant byte first. Example: 258 writes 00 00 01 02.
     */
    public static void writeInt32(OutputStream outputStream, int i) throws IOException {
        outputStream.write((byte) (0xff & i >> 24));
        outputStream.write((byte) (0xff & i >> 16));
        outputStream.write((byte) (0xff & i >> 8));
        outputStream.write((byte) (0xff & i));
    }

    /**
     * Big-endian, so 01 02 gives 258. The result is 0 to 65535, and missing bytes count as 0.
     */
    public static int readInt16(InputStream inputStream)
            throws IOException {
        int i = 0;
        int j = 0;
        j = Math.max(0, inputStream.read());
        i = Math.max(0, inputStream.read());
        return (j & 0xff) << 8 | i & 0xff;
    }

    public static void writeInt16(OutputStream outputStream, int i)
            throws IOException {
        outputStream.write((byte) (0xff & i >> 8));
        outputStream.write((byte) (0xff & i));
    }

    /**
     * Closing has no effect on a ByteArrayOutputStream, so the copied array stays valid.
     */
    public static byte[] toBytes(ByteArrayOutputStream buffer)
            throws IOException {
        byte bytes[] = buffer.toByteArray();
        buffer.close();
        return bytes;
    }

    /**
     * Requests a garbage collection when i exceeds the current free memory in bytes, and returns i
     * unchanged.
     */
    public static int gcIfBelow(int i) {
        if (i > Runtime.getRuntime().freeMemory())
            System.gc();
        return i;
    }

    /**
     * False for null and for the two shared markers OutgoingMessage.primary and
     * OutgoingMessage.secondary.
     */
    public static boolean isRealValue(OutgoingMessage outgoingMessage) {
        if (outgoingMessage == OutgoingMessage.primary)
            return false;
        if (outgoingMessage == OutgoingMessage.secondary)
            return false;
        return outgoingMessage != null;
    }

    /**
     * An out-of-range index gives null instead of an exception.
     */
    public static Object getOrNull(Object items[], int index) {
        if (index < 0 || index >= items.length)
            return null;
        else
            return items[index];
    }

    /**
     * Passes the element, or null when the index is out of range, through StringUtil.orEmpty.
     */
    public static String getStringAt(String strings[], int index) {
        return StringUtil.orEmpty((String) getOrNull(strings, index));
    }

    /**
     * Reads a signed byte as 0 to 255. Example: -1 gives 255 and -128 gives 128.
     */
    public static int unsignedByte(byte value) {
        int i = value;
        if (i < 0)
            i += 256;
        return i;
    }
}
