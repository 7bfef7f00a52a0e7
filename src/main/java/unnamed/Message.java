/*
 * Protocol message identified by a type byte. Outgoing messages are built from a type and an
 * argument vector and serialized by write. Incoming ones are parsed by readFrom into a values
 * vector read through getValues. Messages built from arguments never fill values, so getValues
 * returns null for them.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Message implements OutgoingMessage 
{
  private Vector values;
  private Vector args;
  
  private byte type = 0x00;
  public Message(InputStream in) throws IOException {
    this.readFrom(in);
  }
  public Message(byte type, Vector args) {
    this.type = type;
    this.args = args;
  }
  public void write(OutputStream out) 
      throws IOException {
    // Every message starts with the type byte and a zero byte, and types without a case below send
    // only these two bytes.
    out.write(type);
    out.write(0);
    switch(type) {
      case 1:
        // Type 1 expects args Integer, Byte and byte[], and is prefixed with the int taken from
        // field 0 of the own profile.
        StreamUtil.writeInt32(out, FriendsScreen.getInstance().getOwnProfile().getInt((byte) 0));
        StreamUtil.writeInt32(out, ((Integer)args.elementAt(0)).intValue());
        out.write(((Byte)args.elementAt(1)).byteValue());
        StreamUtil.writeIntBlock(out, (byte[]) args.elementAt(2));
        break;
     case 2:
        StreamUtil.writeInt32(out, Integer.parseInt("0"));
        break;
     case 12:
       ((SearchQuery)args.elementAt(0)).writeTo(out);
       break;
        
      case 3:
      case 5:
      case 8:
        StreamUtil.writeInt32(out, ((Integer)args.elementAt(0)).intValue());
        break;
      case 4:
        StreamUtil.writeInt32(out, StringUtil.hashOf((String)args.elementAt(0)));
        break;

      case 11:
        ((Profile)args.elementAt(0)).writeTo(out, new byte[] {
                4, 6, 8, 5, 9, 10, 11, 14, 21, 22, 23
        });
        
        break;
      
    }
  }
  
  
  public void readFrom(InputStream in)
      throws IOException
  {
    // The type byte is read before StreamUtil.readMaybeCompressed wraps the stream, so only the
    // body may be compressed.
    this.type = (byte)in.read();
    in = StreamUtil.readMaybeCompressed(in);
    values = new Vector();
    switch(this.type) {
      case 1:
        values.addElement(new Integer(StreamUtil.readInt32(in)));
        // The second int of a type 1 message is read and discarded.
        StreamUtil.readInt32(in);
        values.addElement(new Byte((byte) in.read()));
        values.addElement(StreamUtil.readIntBlock(in));
        break;
      case 2:
        // Type 2 saves its leading number per user in ConfigStore, then reads a 16-bit count of
        // profiles.
        ConfigStore.putValue("CNTCVER_" + MORANGE.instance.userName,
            String.valueOf(StreamUtil.readInt32(in)));
        int count = StreamUtil.readInt16(in);
        for(int n = 0; n < count; n++) {
          values.addElement(new Profile(in)); 
        }
        break;
      case 6:
      case 7:
      case 9:
        values.addElement(new Profile(in));
        break;
      case 8:
        values.addElement(new Integer(StreamUtil.readInt32(in)));
        break;
      case 12:
        values.addElement(new Integer(StreamUtil.readInt32(in)));
        values.addElement(new Integer(StreamUtil.readInt32(in)));
        count = StreamUtil.readInt16(in);
        for(int n = 0; n < count; n++) {
          values.addElement(new Profile(in)); 
        }
        break;
    }
  }
  public byte getType() {
    return this.type;
  }
  public Vector getValues() {
    return this.values;
  }
}
