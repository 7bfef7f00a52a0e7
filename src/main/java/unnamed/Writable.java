package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A interface indicating that an object can be written to the specified output stream. A typical implementation might be:
 * 
 * <code><pre>
 * public void write(OutputStream out){
 *    out.write(this.property1);
 *    StreamUtil.writeByteBlock(out, this.property2);
 * }
 * </pre></code>
 */
public interface Writable {
    /**
     * Writes this object to out and may throw IOException.
     */
    public void write(OutputStream out) throws IOException;
}
