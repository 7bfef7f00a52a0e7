/*
 * Typed message: one type byte, then a payload whose layout depends on the type. A record built
 * from a stream fills values through read. A record built from a type and inputs is written by
 * write, which reads the inputs vector by position. Types without a case carry only the type byte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MessageRecord implements OutgoingMessage {
    private byte type = 0;
    /**
     * Positional arguments for write. values holds parsed results and stays null unless read has
     * run.
     */
    private Vector inputs;

    private Vector values;

    public MessageRecord(byte type, Vector inputs) {
        this.type = type;
        this.inputs = inputs;
    }

    public MessageRecord(InputStream inputStream)
            throws IOException {
        read(inputStream);
    }

    public byte getType() {
        return type;
    }

    /**
     * Returns null for records built from a type and inputs.
     */
    public Vector getValues() {
        return values;
    }

    public void read(InputStream inputStream) throws IOException {
        type = (byte) inputStream.read();
        values = new Vector();
        switch (type) {
        case 0x02: // 02
        case 0x03: // 03
        case 0x06: // 06
        case 0x07: // 07
            // Chats are read until available() reports 0, so the count depends on how many bytes
            // the stream reports as available.
            while (inputStream.available() > 0)
                values.addElement(new Chat(inputStream));
            break;

        case 0x0a: // 10
            values.addElement(new BuddyContact(new Chat(inputStream)));
            values.addElement(new Byte((byte) inputStream.read()));
            break;

        case 0x01: // 01
            Chat chat = new Chat();
            chat.read(inputStream);
            values.addElement(chat);
            Chat accountEntry = new Chat();
            accountEntry.read(inputStream);
            values.addElement(accountEntry);
            // The third value is a string with a four-byte length prefix, matching what write
            // sends for type 1.
            values.addElement(StringUtil.fromBytes(StreamUtil.readIntBlock(inputStream)));
            break;

        case 0x04: // 04
        case 0x09 : // 9
            values.addElement(new Chat(inputStream));
            values.addElement(new Byte((byte) inputStream.read()));
            break;

        case 0x0c: // 12
        case 0x0d: // 13
            // The remaining available bytes are skipped, and values stays empty.
            inputStream.skip(inputStream.available());
            break;
        }
    }

    public void write(OutputStream outputStream)
            throws IOException {
        outputStream.write(type);
        String s;
        switch (type) {
        case 0x02: // 02
        case 0x03: // 03
        case 0x04: // 04
        case 0x05: // 05
        case 0x0b: // 11
            ((BuddyContact) inputs.elementAt(0)).getContactEntry().write(outputStream, null);
            break;

        case 0x0d: // 13
        case 0x0c: // 12
            ((BuddyContact) inputs.elementAt(0)).getContactEntry().write(outputStream, null);
            s = (String) inputs.elementAt(1);
            // The string follows with a one-byte length prefix.
            StreamUtil.writeByteBlock(outputStream, StringUtil.toBytes(s));
            break;

        case 0x09 : // 9
            ((BuddyContact) inputs.elementAt(0)).getContactEntry().write(outputStream, new byte[]{1});
            break;

        case 0x01: // 01
            ((Chat) inputs.elementAt(0)).write(outputStream, null);
            ((Chat) inputs.elementAt(1)).write(outputStream, null);
            s = (String) inputs.elementAt(2);
            StreamUtil.writeIntBlock(outputStream, StringUtil.toBytes(s));
            break;

        default:
            break;
        }
    }
}
