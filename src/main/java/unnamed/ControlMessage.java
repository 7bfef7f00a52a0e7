/*
 * Handles a control message in either direction. Reading takes a type byte and acts on
 * CallController at once: type 2 sets talk time, type 1 shows a result from an error byte and a
 * minute count, type 10 resets status, and type 50 sets the balance. Other types read nothing
 * more. Writing emits the type byte only for 1, 2 or 50, and for every type except 50 writes the
 * first two params as string byte blocks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ControlMessage implements OutgoingMessage {
    private byte type= 0;
    private Vector params;
    
    public ControlMessage(InputStream in) throws IOException {
        readFrom(in);
    }
    
    public ControlMessage(byte type,  Vector params) {
        this.type = type;
        this.params = params;
    }
    
    public void readFrom(InputStream in) throws IOException {
        try {
        // A stream end gives -1, which becomes type byte -1 and matches no branch.
        type = (byte) in.read();
        if (type == 2) {
            CallController.getInstance().setTalkTime(StreamUtil.readInt32(in));
        } else if (type == 1) {
            byte errorCode = (byte) in.read();
            int minutes = StreamUtil.readInt32(in);
            
            CallController.getInstance().showResultMessage(errorCode, minutes);
         } else if (type == 10) {
             CallController.getInstance().resetStatus();
        } else if (type == 50) {
            CallController.getInstance().setBalance(StreamUtil.readInt32(in));
        }
        } catch (IOException e) {
            // IO errors are printed and then rethrown to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    public void write(OutputStream out) throws IOException {
        if (type == 1) {
            out.write(1);
        } else if (type == 2) {
            out.write(2);
        } else if (type == 50) {
            out.write(50);
        }
        
        if (type != 50) {
            StreamUtil.writeByteBlock(out, StringUtil.toBytes((String) params.elementAt(0)));
            StreamUtil.writeByteBlock(out, StringUtil.toBytes((String) params.elementAt(1)));
        }
    
    }
}
