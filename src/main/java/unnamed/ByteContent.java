/*
 * Holds a byte array and writes all of it, unchanged, to a given output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ByteContent implements Writable {
	
	private byte[] data;

	public ByteContent( byte[] data ) {
		this.data = data;
	}

	public void write(OutputStream out) throws IOException {
		out.write( this.data );
	}

}
