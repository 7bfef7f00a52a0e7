package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One IM party: an IM account of the user, a buddy of such an account (and the chat with it), or a
 * Friends chat whose associated object is a Profile. Slots: string 0 id, 1 password, 2 status
 * text, 3 display name; byte 0 protocol type, byte 1 online.
 */
public class Chat extends FieldSet {

    public boolean hasNewMessage = false;
    public boolean archived = false;

    private Vector messages = null;
    private BuddyContact contact = null;
    private Object associatedObject = null;

    public Chat() {
    }

    public Chat(InputStream in) throws IOException {
        this();
        read(in);
    }

    public byte stringCount() { return 4; }
    public byte byteCount()   { return 2; }

    /**
     * Reads one record: protocol byte, byte-block id, then a count of tagged short-block fields.
     */
    public void read(InputStream in) throws IOException {
        setByte((byte) 0, (byte) in.read());
        setString((byte) 0, StringUtil.fromBytes(StreamUtil.readByteBlock(in)));
        int n = in.read();
        for (int i = 0; i < n; i++) {
            int key = in.read();
            String value = StringUtil.fromBytes(StreamUtil.readShortBlock(in));
            switch (key) {
            case 1:
                setByte((byte) 1, (byte) StringUtil.parseIntOrDefault(value, 10, 0));
                break;
            case 2:
            case 3:
            case 4:
                setString((byte) (key - 1), value);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes one record. A null mask writes every optional field whose slot is set; a mask writes
     * exactly the keys listed.
     */
    public void write(OutputStream out, byte[] mask) throws IOException {
        out.write(getByte((byte) 0));
        StreamUtil.writeByteBlock(out, StringUtil.toBytes(getString((byte) 0)));
        if (mask == null) {
            int n = 0;
            byte[] keys = new byte[4];
            for (byte key = 1; key <= 4; key++) {
                if (key == 1 ? hasByte((byte) 1) : (stringSet & (1 << (key - 1))) != 0) {
                    keys[n++] = key;
                }
            }
            mask = new byte[n];
            System.arraycopy(keys, 0, mask, 0, n);
        }
        out.write(mask.length);
        for (int i = 0; i < mask.length; i++) {
            out.write(mask[i]);
            String value = mask[i] == 1 ? String.valueOf(getByte((byte) 1)) : getString((byte) (mask[i] - 1));
            StreamUtil.writeShortBlock(out, StringUtil.toBytes(value));
        }
    }

    /**
     * Mode 2 compares protocol and id; other modes as FieldSet (mode 3 id only, else identity).
     */
    public boolean matches(FieldSet other, int mode) {
        if (mode == 2) {
            return other.getByte((byte) 0) == getByte((byte) 0)
                    && StringUtil.stringsMatch(other.getString((byte) 0), getString((byte) 0));
        }
        return super.matches(other, mode);
    }

    public String getDisplayName() {
        String name = getString((byte) 3);
        return name.length() > 0 ? name : getString((byte) 0);
    }

    public String getTitle() {
        return getDisplayName();
    }

    public String getLabel() {
        return getDisplayName();
    }

    public boolean isLoggedIn() {
        return getByte((byte) 1) == 1;
    }

    /**
     * True when the entry lacks what a login needs: an id and a protocol.
     */
    public boolean isIncomplete() {
        return getString((byte) 0).length() == 0 || getByte((byte) 0) == 0;
    }

    /**
     * Sent lines start with '>', which ChatScreen uses to style them.
     */
    public void addMessage(boolean sent, String text) {
        if (messages == null) {
            messages = new Vector();
        }
        messages.addElement(sent ? "> " + text : getDisplayName() + ": " + text);
    }

    public Vector getMessages() {
        return messages;
    }

    public void clearHistory() {
        messages = null;
        hasNewMessage = false;
    }

    public BuddyContact getContact() {
        return contact;
    }

    public void setContact(BuddyContact contact) {
        this.contact = contact;
    }

    public Object getAssociatedObject() {
        return associatedObject;
    }

    public void setAssociatedObject(Object associatedObject) {
        this.associatedObject = associatedObject;
    }
}
