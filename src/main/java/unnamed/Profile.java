/*
 * A profile record with eight strings, five bytes, one int, one long and one bool, read from and
 * written to a binary stream. Both directions share one layout: a format byte, a 32-bit int, the
 * id string as a byte block in string slot 0, a field count byte, and then that many key-and-block
 * fields. readField and writeField map the same wire keys to the same slots, and writeTo sends
 * only the keys listed in the given mask. The remaining methods derive display data from the
 * filled slots.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Profile extends FieldSet {
	/**
	 * These names are translated once, when the class loads.
	 */
	public static final String[] genderNames = { LangStrings.translate("Not specified"), LangStrings.translate("Female"), LangStrings.translate("Male") };
	private int cachedIndex = -1;
	private int cachedCount = -1;
	private Object payload;
	
	public Profile(InputStream inputStream)	{
		this(inputStream, FriendsScreen.getInstance());
	}
	

	public Profile(InputStream in, ScreenController screen)
	{		
		readFrom(in);
	}
	public byte stringCount() { return 8; }
	public byte byteCount() { return 5; }
	public byte intCount() { return 1; }
	public byte longCount() { return 1; }
	public byte boolCount() { return 1; }
	
	public void readFrom(InputStream in) {
		// Any exception, such as a bad number in a field, ends the read silently; slots set before
		// it keep their values.
		try{ 
			in.read(); // skip the format byte
			setInt((byte) 0, StreamUtil.readInt32(in));
			setString((byte) 0, StringUtil.fromBytes(StreamUtil.readByteBlock(in)));

			// read returns -1 at the end of the stream, which makes the loop below run zero times.
			int fieldCount = in.read();

			for(int i = 0 ; i < fieldCount ; i++) {
				readField(in);
			}
		
	}
	catch (Exception e){
	}

}


	public void writeTo(OutputStream stream, byte[] dispMask) throws IOException {
		try {						
			// The format byte is written as 8; readFrom skips its first byte without checking it.
			stream.write(8); 

			StreamUtil.writeInt32(stream, getInt((byte) 0));

			StreamUtil.writeByteBlock(stream, StringUtil.toByteArray(getString((byte) 0)));
			
			// A null mask writes a field count of 0, so only the int and the id are stored.
			if ( dispMask == null ) {
				stream.write(0);
			} else {
				stream.write(dispMask.length); // field count
				// Each mask byte is written as a wire key, and dispMask.length goes out as a
				// single byte.
				for ( int i=0; i < dispMask.length; ++i)
					writeField(stream, dispMask[i]);
			}
		} catch (IOException ex) {
			throw ex; // a failed write reaches the caller
		} catch (Exception ex) {
		}
	}
	
	// Each field is a key byte followed by its value block.
	private void readField(InputStream stream) throws Exception {
		// The value block is read before the key is examined, so an unknown key is skipped without
		// losing the position in the stream.
		byte key = (byte)stream.read();
		byte[] data = StreamUtil.readShortBlock(stream);

		switch ( key ) {
		// Byte.parseByte accepts only -128..127, so text such as 200 throws and stops the whole
		// read.
		case  1: setByte((byte)1, Byte.parseByte(StringUtil.fromBytes(data))); break;
		case  3: setByte((byte)0, Byte.parseByte(StringUtil.fromBytes(data))); break;
		case  4: setString((byte)2, StringUtil.fromBytes(data)); break;
		case  5: setString((byte)4, StringUtil.fromBytes(data)); break;
		case  6: setString((byte)1, StringUtil.fromBytes(data)) ; break;
		case  8: setString((byte)3, StringUtil.fromBytes(data)); break;
		case  9: setString((byte)5, StringUtil.fromBytes(data)); break;
		case 10: setByte((byte)2, Byte.parseByte(StringUtil.fromBytes(data))); break;
		case 11: setLong((byte)0, DateUtil.parseDateTime(StringUtil.fromBytes(data))); break;
		case 14: setString((byte)6, StringUtil.fromBytes(data)); break;
		// The value is parsed as an int and cast, keeping the low eight bits, so 200 is stored as
		// -56; writeField passes it through StreamUtil.unsignedByte.
		case 21: setByte((byte)3, (byte)Integer.parseInt(StringUtil.fromBytes(data))); break;
		case 22: setByte((byte)4, (byte)Integer.parseInt(StringUtil.fromBytes(data))); break;
		case 23: setString((byte)7, StringUtil.fromBytes(data)); break;
		// Bool
		case 24: setBool((byte)0, StringUtil.fromBytes(data).equals("1")); break;
		}
	}
	private void writeField(OutputStream strm, byte mappedKey) throws Exception {
		strm.write(mappedKey);
		// Each case writes, as text, the same slot that readField fills for that key.
		switch ( mappedKey ) {
		case  1: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(String.valueOf(getByte((byte)1)))); break;
		case  3: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(String.valueOf(getByte((byte)0)))); break;
		case  4: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)2))); break;
		case  5: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)4))); break;
		case  6: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)1))); break;
		case  8: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)3))); break;
		case  9: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)5))); break;
		case 10: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(String.valueOf(getByte((byte)2)))); break;
		case 11: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(DateUtil.formatDateTime(getLong((byte)0)))); break;
		case 14: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)6))); break;
		case 21: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(String.valueOf(StreamUtil.unsignedByte(getByte((byte)3))))); break;
		case 22: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(String.valueOf(StreamUtil.unsignedByte(getByte((byte)4))))); break;
		case 23: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getString((byte)7))); break;
		case 24: StreamUtil.writeIntBlock(strm, StringUtil.toByteArray(getBool((byte)0) ? "1" : "0")); break;
		}
	}
	
	public boolean hasDetails(){
		// Returns true when any of string slots 1-5 or 7 is non-empty, any of byte slots 0, 3 or 4
		// was set, or the bool slot was set; string slots 0 and 6 do not count.
		return( !StringUtil.isEmpty(getString((byte)1)) ||
								!StringUtil.isEmpty(getString((byte)2)) ||
								!StringUtil.isEmpty(getString((byte)3)) ||
								!StringUtil.isEmpty(getString((byte)4)) ||
								!StringUtil.isEmpty(getString((byte)5)) ||
								!StringUtil.isEmpty(getString((byte)7)) ||
								hasByte((byte) 0) || hasByte((byte) 3) || hasByte((byte) 4) ||
								hasBool((byte) 0));
	}
	public String getIdWithoutDomain() {
		return StringUtil.stripDomain(getString((byte)0),LangStrings.defaultDomain);
	}
	
	public Object getPayload() {
		return payload;
	}
	public void setPayload(Object value) {
		payload = value;
	}

	public String getDisplayName() {
		// Prefers string slot 2, then slot 4, then the id with the default domain stripped, each
		// passed to StringUtil.valueOrDefault as the fallback.
		String str = StringUtil.valueOrDefault(getString((byte)2), StringUtil.valueOrDefault(getString((byte)4), StringUtil.stripDomain(getString((byte)0),LangStrings.defaultDomain)));
		// Only the first line is kept, so "Ann\nLee" shows as "Ann".
		int trimPos = str.indexOf("\n");
		if (trimPos != -1) {
			str = str.substring(0, trimPos);
		}
		return str;	
	}
	public boolean isOnline(){
		// A stored value of 0 counts as offline even when the slot is marked set.
		return getByte((byte) 0) != 0;
	}

}
