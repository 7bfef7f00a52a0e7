/*
 * Represents one framed packet both ways: the InputStream constructor parses a received frame, and
 * toByteArray writes the same layout back, with a Writable payload taking precedence over a raw
 * body. For types 0 and 2 the header adds string slot 0 and int slot 0 of the FieldSet, so
 * stringCount and intCount each report one slot. getStream and getDataStream both expose only the
 * bytes after the header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One packet on the wire: type int32; data (0) and control (2) packets then carry the request id
 * (string slot 0, idLen int32 + bytes), an int (int slot 0: handler id / control type) and the
 * payload; other types carry a raw body.
 */
public class Packet extends FieldSet {

    private int type;
    private Writable payload;
    private byte[] body;

    public byte stringCount() { return 1; }
    public byte intCount()    { return 1; }

    public Packet() {
        this.type = 0;
    }

    public Packet(int type, Writable body) {
        this.type = type;
        this.payload = body;
    }

    /**
     * Reads one packet from the current frame of in, consuming the whole frame.
     */
    public Packet(InputStream in) throws IOException {
        // available() is taken as the size of the current frame, so the stream must report exactly
        // one frame's bytes; a read returning 0 or -1 before then throws.
        int size = in.available();
        byte[] frame = new byte[size];
        int n = 0;
        while (n < size) {
            int r = in.read(frame, n, size - n);
            if (r <= 0) {
                throw new IOException("short frame");
            }
            n += r;
        }
        InputStream is = new ByteArrayInputStream(frame);
        this.type = StreamUtil.readInt32(is);
        if (type == 0 || type == 2) {
            int idLen = StreamUtil.readInt32(is);
            byte[] id = new byte[idLen];
            is.read(id, 0, idLen);
            setString((byte) 0, StringUtil.fromBytes(id));
            setInt((byte) 0, StreamUtil.readInt32(is));
        }
        // Whatever follows the header, or everything after the type for other types, becomes the
        // body.
        this.body = new byte[is.available()];
        is.read(this.body, 0, this.body.length);
    }

    public void add(byte key, String value) {
        setString(key, value);
    }

    public void add(byte key, int value) {
        setInt(key, value);
    }

    public void add(Writable data) {
        this.payload = data;
    }

    public boolean isControl() {
        return type == 2;
    }

    public int getControlType() {
        return getInt((byte) 0);
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(body == null ? new byte[0] : body);
    }

    public InputStream getDataStream() {
        return getStream();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtil.writeInt32(out, type);
            if (type == 0 || type == 2) {
                // The id goes out as a length-prefixed block, matching the idLen plus bytes that
                // the reading constructor expects.
                StreamUtil.writeIntBlock(out, StringUtil.toBytes(getString((byte) 0)));
                StreamUtil.writeInt32(out, getInt((byte) 0));
            }
            if (payload != null) {
                payload.write(out);
            } else if (body != null) {
                out.write(body);
            }
        } catch (IOException e) {
        }
        // An IOException from the payload ends writing, and the bytes written so far are returned.
        return out.toByteArray();
    }
}
