/*
 * Holds the filters of one paged search and writes them with writeTo in the layout given below.
 * Only filled or enabled filters become fields, each written through writeField.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request layout: a four-byte offset, a two-byte page size, then tagged fields, each a tag byte
 * followed by a string with a two-byte length.
 */
public class SearchQuery {
    /**
     * Copied into pageSize by the constructor, so a change affects only queries created
     * afterwards.
     */
    public static short defaultPageSize = 20;
    public static byte pageDirection = 1;
    public String locationCode;
    public String nick;
    public boolean onlineOnly;
    public boolean withPicture;
    public int offset;
    public byte gender;
    public byte minAge;
    public byte maxAge;
    /**
     * Not written by writeTo.
     */
    public int totalCount;
    public short pageSize;

    public SearchQuery() {
        pageSize = defaultPageSize;
    }

    /**
     * Writes nothing when StringUtil.isEmpty holds for the string.
     */
    private void writeField(OutputStream outputStream, byte tag, String s) throws IOException {
        if (!StringUtil.isEmpty(s)) {
            outputStream.write(tag);
            byte bytes[] = StringUtil.toBytes(s);
            StreamUtil.writeShortBlock(outputStream, bytes);
        }
    }

    /**
     * Fields go out in the fixed tag order 8, 5, 9, 3, 4, 1, 2.
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        StreamUtil.writeInt32(outputStream, offset);
        StreamUtil.writeInt16(outputStream, pageSize);
        if (!StringUtil.isEmpty(locationCode))
            writeField(outputStream, (byte) 8, locationCode);
        if (!StringUtil.isEmpty(nick))
            writeField(outputStream, (byte) 5, nick);
        // Flags are sent as the text 1 and omitted when false.
        if (withPicture)
            writeField(outputStream, (byte) 9, "1");
        // Ages default to 0 and are sent unless set negative. They go out as decimal text, so 18
        // becomes the two characters 1 and 8.
        if (minAge >= 0)
            writeField(outputStream, (byte) 3, String.valueOf(minAge));
        if (maxAge >= 0)
            writeField(outputStream, (byte) 4, String.valueOf(maxAge));
        // The gender is sent only when it is positive.
        if (gender > 0)
            writeField(outputStream, (byte) 1, String.valueOf(gender));
        if (onlineOnly)
            writeField(outputStream, (byte) 2, "1");
    }
}
