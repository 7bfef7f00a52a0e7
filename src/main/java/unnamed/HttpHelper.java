package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpHelper {
    
    /**
     * Applied in doRequest before the caller's headers, so caller headers with the same key are
     * set after these.
     */
    public static void applyHeaders(HttpConnection http) throws IOException {
        http.setRequestProperty("Accept", "*/*");
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("Connection", "Close");
    }
    
    /**
     * Form value encoding: letters, digits and "-_.*~@" stay as they are, every other UTF-8 byte
     * becomes %XX, so "a&b=c+d" goes out as "a%26b%3Dc%2Bd".
     */
    public static String urlEncode(String value) {
        byte[] bytes = StringUtil.toBytes(value);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*~@".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
    
    public static byte[] request(String connectHost, String address, String method, Hashtable headers, byte[] data, Hashtable responseHeaders) throws IOException {
        
        String prefix = "http://";
        
        // Only plain http URLs are handled; any other address returns null without a request.
        if (!address.startsWith(prefix)) {
            return null;
        }
        
        int pathStart = address.indexOf('/', prefix.length());
        if (pathStart < 0) {
            // A host without a path asks for "/".
            pathStart = address.length();
            address += "/";
        }
        return requestWithRetry(connectHost, address.substring(prefix.length(), pathStart), address.substring(pathStart), method, headers, data, responseHeaders);
    }
    
    public static byte[] requestWithRetry(String connectHost, String onlineHost, String path, String method, Hashtable headers, byte[] data, Hashtable responseHeaders) throws IOException {
        
        byte[] bytes = doRequest(connectHost, onlineHost, path, method, headers, data, responseHeaders);
        
        // Check for WAP response
        if (bytes != null && bytes.length >= 10) {
            // Only bodies of 10 bytes or more are checked, and only their first 4096 bytes are
            // searched. A match triggers exactly one more identical request, whose result is
            // returned as it is.
            String start = StringUtil.fromBytes(bytes, 0, Math.min(4096, bytes.length));
            if (StringUtil.indexOf(start, "<wml>", 0) >= 0) {
                bytes = doRequest(connectHost, onlineHost, path, method, headers, data, responseHeaders);
            }
        }

        return bytes;
    }
    
    private static byte[] doRequest(String connectHost, String onlineHost, String path, String method, Hashtable headers, byte[] data, Hashtable responseHeaders) throws IOException {
        // With connectHost set, the connection goes to connectHost and the intended host travels
        // in X-Online-Host.
        String url = "http://" + (StringUtil.isEmpty(connectHost) ? onlineHost : connectHost) + path;
        long startTime = System.currentTimeMillis();

        HttpConnection http = (HttpConnection) Connector.open(url);
        OutputStream out = null;
        DataInputStream in = null;
        try {
            http.setRequestMethod(method);
            applyHeaders(http);
            if (! StringUtil.isEmpty(connectHost))
                http.setRequestProperty("X-Online-Host", onlineHost);
            if (headers != null) {
                for (Enumeration enumeration = headers.keys(); enumeration.hasMoreElements();) {
                    String key = (String) enumeration.nextElement();
                    http.setRequestProperty(key, (String) headers.get(key));
                }
            }
        
            int dataLength = (data == null) ? 0 : data.length;
            // POST always carries Content-Length, with 0 when there is no body.
            if (method.equals("POST"))
                http.setRequestProperty("Content-Length", String.valueOf(dataLength));
            if (data != null)
                (out = http.openOutputStream()).write(data);

            if (responseHeaders != null) {
                String s;
                // Header fields are read by index until getHeaderField returns null.
                for (int i = 0; (s = http.getHeaderField(i)) != null; i++) {
                    responseHeaders.put(http.getHeaderFieldKey(i), s);
                }
            }

            // getLength gives -1 when the length is unknown, which readBody treats as "read until
            // end of stream".
            byte[] bytes = readBody(in = http.openDataInputStream(), http.getLength());

            int time = (int) (System.currentTimeMillis() - startTime);
        
            return bytes;
        } finally {
            // The streams and the connection are closed on every way out, errors included.
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } finally {
                http.close();
            }
        }
    }

    /**
     * With a known length, reads exactly that many bytes in chunks of up to 1024 and throws
     * EOFException if the stream ends early. With a negative length, reads until the stream ends.
     * A length of 0 returns an empty array without reading.
     */
    private static byte[] readBody(DataInputStream in, long length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        long remaining = length;
        while (length < 0 || remaining > 0) {
            int want = (length < 0 || remaining > buf.length) ? buf.length : (int) remaining;
            int n = in.read(buf, 0, want);
            if (n < 0) {
                if (length < 0)
                    break;
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
