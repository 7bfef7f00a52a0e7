/*
 * Manages the client's link to the server, either over a raw socket (optionally SSL) or through
 * polled HTTP POSTs. A login thread started by start() authenticates through performLogin,
 * loginWithRetries and doAuth, and can follow a server redirect. A successful login moves the
 * state to 1, after which sendBytes queues packets for the wire instead of parking them in a
 * per-user record store. The same thread then runs runTcp or runHttp; both drain the shared
 * pending Vector through writeBytes, and runHttp also reads each response and passes its packets
 * to the dispatcher. The pending Vector is both the queue and the monitor that producers notify,
 * and clearing the running and connected flags through clearFlags ends the loops. testConnections
 * probes which transports are reachable and records them as a bit mask.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

public class ServerConnection implements Runnable {

    /**
     * Both flags are read by the send loops on the connection thread and cleared from other
     * threads through clearFlags, hence volatile. running keeps the outer run loop alive;
     * connected keeps the inner transport loop alive.
     */
    public volatile boolean running = false;
    public volatile boolean connected = false;

    /**
     * Created lazily by writeBytes and dropped by closeStreams, so each new HTTP request gets a
     * fresh output wrapper.
     */
    public ChunkedOutputStream outStream;
    /**
     * Created lazily by readPacket. For HTTP it is bounded by the response Content-Length, and
     * closeStreams nulls it so the next response is wrapped again.
     */
    public FilterStream inStream;
    public PacketDispatcher dispatcher = null; 
    /**
     * 0 when disconnected, 2 while performLogin runs, and 1 once doAuth sees a successful result;
     * sendBytes only queues live data in state 1.
     */
    private int state;
    
    /**
     * Serialized once at class load and reused: runHttp appends it to every poll, and
     * sendPingIfTcp writes it on sockets.
     */
    public static final byte[] PING_PACKET = 
        new Packet(1, new ByteContent("P".getBytes())).toByteArray();

    public MORANGE main;
    private String host;

    /**
     * 2 selects the socket transport and 1 the HTTP transport; the constructor maps the stored
     * default 3 to 2 and keeps any other stored code.
     */
    public byte connectionType = 3;
    /**
     * Queue of serialized packets waiting to be written; it is also the monitor the send loops
     * wait on and that sendBytes and clearFlags notify.
     */
    public Vector pending;
    /**
     * Session value taken from the Set-mrgkie response header and sent back as mrgkie; runHttp
     * treats a change during a poll as the server ending the session.
     */
    private String cookie;
    /**
     * host:port used as the HTTP target, and as X-Online-Host behind a proxy; a Host response
     * header can overwrite it for the next open.
     */
    private String hostHeader;
    public Thread thread;
    private static long INITIAL_WAIT = 15000;
    private static long RETRY_WAIT   = 4000;
    /**
     * Normal idle wait between HTTP polls; runHttp shortens single waits to RETRY_WAIT while
     * replies are outstanding.
     */
    private volatile long waitTime = INITIAL_WAIT;
    /**
     * Read once when the class loads; when non-empty, HTTP requests are addressed to this proxy
     * instead of to the server.
     */
    public static String wapProxy = ((MIDlet) MORANGE.instance).getAppProperty("WAPProxy");
    /**
     * Maps a request id to the caller's object until takePending removes it.
     */
    private Hashtable pendingObjects = new Hashtable();

    private boolean debug = false;
    /**
     * Bit mask written by testConnections: 1 SSL, 2 TCP, 4 HTTP; 0 means untested.
     */
    public int supportedConnections = 0;
    
    /**
     * Parallel to CONNECTION_CODES: index 0 is the socket choice (code 2) and index 1 the HTTP
     * choice (code 1).
     */
    private static final String[] CONNECTION_NAMES = {
        LangStrings.translate("CONNECTION_INTERNET"),
        LangStrings.translate("CONNECTION_WAP"),
    };

    private static final byte[] CONNECTION_CODES = {
        2,
        1,
    };

    /**
     * Serializes writeBytes so blocks written from different threads are never interleaved on the
     * output stream.
     */
    public Object writeLock = new Object();

    private String loginName, password;

    /**
     * Starts in state 0 with an empty queue and its own dispatcher. The configured transport is
     * read here.
     */
    public ServerConnection(MORANGE main) {
        this.main = main;
        state = 0;
        dispatcher = new PacketDispatcher(this);
        pending = new Vector();

        connectionType = Byte.parseByte(ConfigStore.getValueOrDefault("CONNECTION_TYPE", String.valueOf(3)));
        if (connectionType == 3) {
            connectionType = 2;
        }
        supportedConnections = Integer.parseInt(ConfigStore.getValueOrDefault("SUPPORTED_CONNECTIONS", "0"));
        if (debug)
            main.mainForm.appendLog("cfgSupportedConn = "+supportedConnections);

    }

    public PacketDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setState(int st) {
        state = st;
    } 
    
    public int getState() {
        return state;
    }
    
    /**
     * True only in state 2, which performLogin sets while a login is in progress; sendBytes uses
     * it to avoid starting a second login.
     */
    public boolean isTcpState() {
        return state == 2;
    }

    /**
     * Turns the stored code into an index into CONNECTION_NAMES: 2 and any unrecognised code give
     * 0, and 1 gives 1 when a second name exists. For example, a stored 1 returns 1 and the
     * default 3 returns 0.
     */
    public byte readConnectionChoiceIndex() {
        byte connectionType;
        switch (Byte.parseByte(ConfigStore.getValueOrDefault("CONNECTION_TYPE", String.valueOf(3)))) {
            case 2: 
                connectionType = 0;
                break;
            case 1: 
                connectionType = (byte)(CONNECTION_NAMES.length > 1 ? 1 : 0);
                break;
            default:
                connectionType = 0;
        }
        return connectionType;
    }

    /**
     * Discards whatever the input stream reports as available, so a short or unwanted record does
     * not leave bytes in front of the next one.
     */
    public void skipInput() throws IOException {
        if (inStream != null) inStream.skip(inStream.available());
    }

    /**
     * Registers toPending under requestId only when both are present, and does so before sending,
     * so a quick reply can find it through takePending. The packet carries the request id, then
     * the tag, then the payload. It goes through sendBytes, so while not logged in it may be
     * stored or dropped by urgency, while the pending object stays registered.
     */
    public void enqueue(String requestId, int tag, int urgency, Writable data, Object toPending) {
       
    	if ((!StringUtil.isEmpty(requestId)) && (toPending != null)) {
            pendingObjects.put(requestId, toPending);
        }

        Packet p = new Packet();
        p.add((byte)0, requestId);
        p.add((byte)0, tag);
        p.add(data);

        sendBytes(p.toByteArray(), urgency);
    }

    /**
     * Removes the entry as it returns it, so each registered object is handed out at most once; an
     * empty or null key yields null.
     */
    public Object takePending(String key) {
        if (StringUtil.isEmpty(key)) return null;
        return pendingObjects.remove(key);
  
    }

    /**
     * Storing 0 marks the transports as untested, the same value the constructor falls back to.
     */
    public void resetSupportedConnections() {
        ConfigStore.putValue("SUPPORTED_CONNECTIONS", "0");
    }

    /**
     * Pops one packet at a time under the Vector's lock and writes it outside the lock, so
     * producers can keep adding while I/O blocks. Returns when the Vector is empty. An IOException
     * propagates after the popped packet has already been removed.
     */
    public void drainQueue(Vector v) throws IOException {
        while (true){
            byte[] packet; 
            synchronized (v){
                if (v.isEmpty()) {
                    return;
                }
                packet = (byte[])v.elementAt(0);
                v.removeElementAt(0);
            }
            writeBytes(packet);
        }
    }
    
    /**
     * Returns true only when the data was queued for the live connection, which requires state 1.
     */
    public boolean sendBytes(byte[] data, int urgency) {
        if (data == null) return false; 
        if (getState() != 1) {
            // keep high-priority data in the record store while not logged in
            if (urgency == 1 || urgency == 2) {
                // Records are keyed by main.userName; processStoredPackets replays them after the
                // next successful login.
                RecordStoreHandle rs = new PendingDataStore(main.userName);
                try {
                    rs.addRecord(data);
                } catch (Exception e) {}
            }
            // Urgency 2 also asks main to log in, unless a login is already under way in state 2;
            // urgency 0 data is simply dropped.
            if (urgency == 2 && !isTcpState()) {
                main.testLogin();
            }
            return false;
        }
        // notifyAll wakes a send loop blocked in wait on the same Vector.
        synchronized (pending) {
            pending.addElement(data);
            pending.notifyAll();
        }
        return true;
    }

    /**
     * Returns null when no record is available or a record is below the minimum size, and callers
     * treat that as the end of a response. A record over the size cap causes an IOException after
     * the raw stream is drained.
     */
    public Packet readPacket() throws IOException {
        InputStream is = null;
        if (inStream == null) {
             // For HTTP the stream is bounded by the response Content-Length, so reading stops at
             // the end of the body.
             if (connection instanceof HttpConnection) {
                 HttpConnection conn = (HttpConnection)connection;
                 is = conn.openInputStream();
                 int len = (int)conn.getLength();
                 inStream = new LimitedInputStream(is, len);

             } else
                 inStream = new FilterStream( ((StreamConnection)connection).openInputStream() );
        }

        // Reading the header sets how much data the stream reports as available for this record.
        if (inStream.hasMoreRecords()) {
            inStream.readHeader();
            int size = inStream.available();
            if (size < 13) { // too short to hold a packet
                skipInput();
                return null;
            } else if (size <= 5000000) {
                return new Packet(inStream);
            } else {
                if ( is != null) StreamUtil.readAll(is);
                throw new IOException("!!!Invalid packet!!!");
            }
        }
        return null;
    }

    /**
     * Each stored record is resent with urgency 0 and then deleted, including unreadable ones. If
     * the state is not 1 at that moment, the records are deleted without being queued, since
     * urgency 0 is never stored again.
     */
    public void processStoredPackets(String key) {
        RecordStoreHandle rs = new PendingDataStore(key);
        if (rs.open()) {
            int[] ids = rs.getAllRecordIds();
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    int recId = ids[i];
                    byte[] data = rs.readRecord(recId);
                    if (data == null) {
                        rs.deleteRecord(recId);
                        continue;
                    }
                    sendBytes(data, 0);
                    rs.deleteRecord(recId);
                }
            }
            rs.close();
        }
    }

  
  
    /**
     * Any exception from the authentication exchange closes the streams before it propagates, so
     * loginWithRetries starts its next attempt with the connection fields cleared.
     */
    public byte login(String username, String password) throws Exception {
        try {
            return doAuth(username, password);
        } catch (Exception e) {
            closeStreams();
            throw e;
        }
    }

    /**
     * Returns a status: 0 for success (the state becomes 1), 1 for an HTTP error, 2, 3, 5 or 6
     * from the server's reply, or 4 when no recognised reply arrives within 120 seconds.
     */
    public byte doAuth(String username, String password) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
        if (debug) main.mainForm.appendLog("_doauth : enter");

        // Mode 1 sends an encoded password and mode 2 the plain one.
        int auth_mode = (!main.passwordSet ? 2 : 1);

        //compute & write password
        byte[] passwordBytes;
        if (main.passwordSet) {
        	PasswordEncoder enc = new PasswordEncoder();
            passwordBytes = enc.encode(password);
            baos.write(passwordBytes);
            
        } else {
            // Plain passwords are cut to 16 characters and zero padded to 16 bytes; for "abc" that
            // is 3 bytes followed by 13 zeros.
            if (password.length() > 16) {
                password = password.substring(0, 16);
            }
            passwordBytes = password.getBytes();
            baos.write(password.getBytes());
            for (int i = 0; i < 16 - passwordBytes.length; i++) {
                baos.write((byte)0);
            }
        }

        // write authmode
        StreamUtil.writeInt32(baos, auth_mode);

        //write status = 0
        baos.write(0);
        baos.write(0);
        baos.write(0);
        baos.write(0);

        //write username
        baos.write(username.getBytes());
        
        // The body is fixed at 128 bytes and zero filled after the fields. Example without a
        // stored password: 16 password bytes + 4 mode + 4 status + 3 bytes for "bob" makes 27
        // bytes, followed by 101 zeros. A longer body makes arraycopy throw, which login handles
        // by closing the streams.
        byte[] fullInfo = new byte[128];
        byte[] data = StreamUtil.toBytes(baos);
        System.arraycopy(data, 0, fullInfo, 0, data.length);
        
        if (debug) main.mainForm.appendLog("_doauth sfsg");    
        
        Packet p = new Packet(3, new ByteContent(fullInfo));
        byte[] b = p.toByteArray();
        // Content-Length must be set before the body is written; the extra 4 bytes are the same
        // per-packet amount that runHttp counts for its requests.
        if (connectionType == 1) {
            ((HttpConnection)connection).setRequestProperty("Content-Length", String.valueOf(4 + b.length));
        }
        
        if (debug) main.mainForm.appendLog("_doauth: b4 send");
        
        writeBytes(b);

        if (debug) main.mainForm.appendLog("_doauth: after send");

        HttpConnection conn = null;
        if (connectionType == 1) {
            conn = (HttpConnection)connection;
            // For HTTP the response code is checked first; any code other than 200 shows an alert
            // and ends with status 1.
            int code = readResponseCode(conn);
            if (code != HttpConnection.HTTP_OK) {
                MORANGE.instance.showAlert(LangStrings.translate("Login Failed"), new StringBuffer().append
                    (LangStrings.translate("Error code:")).append(code).toString(), 1000, null, MORANGE.instance.mainForm);
                closeStreams();
                return 1;
            }
        }
        // Stays 4 unless a recognised reply arrives, which performLogin reports as a timeout.
        int conn_status = 4;
        long startTime = System.currentTimeMillis();

        Packet pkt;
        // Polls for the reply for up to 120 seconds, sleeping 100 ms between attempts.
        while (System.currentTimeMillis() - startTime <= 120000L)
        {
        	 pkt = readPacket();
               if (pkt != null) {
            	   InputStream is = pkt.getDataStream();
                   // The reply holds six 32-bit values in order: login result, counter, status
                   // code, last error code, then start and end times in seconds, which are
                   // converted to milliseconds.
                   int loginResult = StreamUtil.readInt32(is);
                   main.counter = StreamUtil.readInt32(is);
                   main.statusCode = StreamUtil.readInt32(is);
                   main.lastErrorCode = StreamUtil.readInt32(is);


                   main.startTime = StreamUtil.readInt32(is) * 1000L;
                   main.endTime = StreamUtil.readInt32(is) * 1000L;
                   
                   // Bit 2 of the status code forces 6 whatever the login result. Otherwise
                   // results 0 to 4 map to 0, 2, 3, 5 and 6 in turn, and any other result keeps
                   // the loop polling.
                   if ((main.statusCode & 2) != 0) {
                	   conn_status = 6;
                  
                       break;
                   }

                   if (loginResult == 4) 
                   {
                	   conn_status = 6;
                       break;
                   }
                
                   if (loginResult == 1) 
                   {
                	   conn_status = 2;
                       break;
                   }
                   
                   if (loginResult == 2)
                   {
                	   conn_status = 3;
                        break;
                   }
                   
                   if (loginResult == 0) 
                   {
                	   conn_status = 0;
                       break;
                   }
                   
                   if (loginResult == 3)
                   {
                	   conn_status = 5;
                       break;
                   }
               }
               // With HTTP each poll closes the connection and opens a new one; connect(null)
               // keeps the current host.
               skipInput();
           	if(connectionType == 1) {
           		closeStreams();
           		connect(null);
           		}
           try {            Thread.sleep(100);        } catch (Exception e) {  }
        }

        // Leftover input is discarded and an HTTP connection closed so that runHttp opens its own;
        // a socket stays open for runTcp.
        skipInput();
           if (connectionType == 1) {
               closeStreams();
           }
        // Only success moves to state 1, which lets sendBytes queue data.
        if (conn_status == 0){
        	setState(1);
        }
           
          

        if (debug) main.mainForm.appendLog("_doauth complete");
        
        return (byte)conn_status;
    }

    /**
     * When dontsave is true only the stored code changes and the field keeps its current
     * transport; in both cases the new code is persisted.
     */
    public void setConnectionType(byte type, boolean dontsave) {
        if (!dontsave) {
            connectionType = type;
        }
        ConfigStore.putValue("CONNECTION_TYPE", String.valueOf(type));
    }


    public void setHost(String h) {
        host = h;
    }


    public Connection connection;

    
    /**
     * Always opens a fresh connection to the current host, unlike connect, which reuses an open
     * HTTP connection; runHttp calls it once per poll. SSL is chosen when USESSL is 1.
     */
    public void openConnection() throws Exception 
    {
        boolean ssl = ConfigStore.getValue("USESSL").equals("1");
        String baseUrl = "";

    	int port = 0;
        if (connectionType == 2)
        {           
            if (ssl) 
            	baseUrl = "ssl://" +host+ ":" +4019;
            else
            	baseUrl = "socket://" +host+ ":" +4018;
            try 
            {
            	connection = (StreamConnection)Connector.open(baseUrl);            	
            } 
            catch (Exception e)
            {
                throw e;
            }
        }
        if (connectionType == 1)
        {
        	port = 8080;
            // A Host value kept from the last response steers this URL only, because hostHeader is
            // reset to host:port right after the open.
            String hostString = StringUtil.isEmpty(hostHeader) ? new StringBuffer().append(host).append(":").append(port).toString() : hostHeader;
            baseUrl = new StringBuffer().append("http://").append(StringUtil.isEmpty(wapProxy) ? hostString : wapProxy).append("/").toString();
            
            try 
            {            
            	connection = (StreamConnection)Connector.open(baseUrl);
                hostHeader = new StringBuffer().append(host).append(":").append(port).toString();
            } 
            catch (Exception e)
            {
            	MORANGE.instance.mainForm.appendLog(new StringBuffer().append("ConnectionHttp: ").append(e).append("\n").toString());
                throw e;
            }
        }
        // HTTP requests get their method and headers right after opening, before any body is
        // written.
        if (connection != null)
        {           
            if (connectionType == 1)
            {
                setHeaders((HttpConnection)connection);
            }
        } 
        else
        {
            MORANGE.instance.mainForm.appendLog(new StringBuffer().append(LangStrings.translate("Could not connect to server.")).append("\n").toString());
            throw new Exception("Connection error.");
        }
    }


    /**
     * Clears both flags, so the run loop and the transport loop both end.
     */
    public void stopAll() {
        clearFlags(3);
    }

    // The next start runs the connection test (connectionType 0).
    public void runTestOnStart() {
        setConnectionType((byte) 0, true);
        resetSupportedConnections();
    }

    // Kicked by the server: end the login without the "Unable to connect" path.
    public void onKicked() {
        stopAll();
        main.isBusy = false;
        main.loginRequested = true;
    }

    // The login failed or the connection was lost: back to logged out.
    public void onConnectionDown() {
        stopAll();
        main.isBusy = false;
    }



    /**
     * Adds the stream byte counts to the totals before closing. LINGER 0 makes a socket close
     * without waiting on unsent data. If any step throws, the remaining references are dropped so
     * a later open starts fresh. The method is synchronized so two closers cannot race over the
     * fields.
     */
    private synchronized void closeStreams() {
        try {
            if (inStream != null) {
                readBytes += inStream.getBytesRead();
                inStream.close();
                inStream = null;
            }

            if (outStream != null) {
                writtenBytes += outStream.getBytesWritten();
                outStream.closeUnderlying();
                outStream = null;
            }

            if (connection != null) {
                if (connection instanceof SocketConnection) {
                        ((SocketConnection) connection).setSocketOption(SocketConnection.LINGER, 0);
                }
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            inStream = null;
            outStream = null;
            connection = null;
        }
    }

    /**
     * Stops the dispatcher and returns to state 0, so sendBytes stops queueing, then closes
     * everything.
     */
    public void disconnect() {
        dispatcher.stop();
        setState(0);
        closeStreams();
    }

    /**
     * Clears only connected: the transport loop ends but running stays set, so run goes on to its
     * wait and failure path.
     */
    public void stopRequests() {
        clearFlags(1);
    }

    /**
     * Bit 2 clears running and bit 1 clears connected. The notifyAll wakes a send loop blocked on
     * pending so it sees the cleared flag at once.
     */
    private void clearFlags(int flags) {
        if ((flags & 2) != 0) {
            running = false;
        }

        if ((flags & 1) != 0) {
            connected = false;
        }
        synchronized (pending) {
            pending.notifyAll();
        }
        dispatcher.stop();
    }

    /**
     * Refuses a second start while a thread exists; run sets thread back to null when it ends.
     */
    public boolean start() {
        if (thread != null) {
            return false;
        }
        running = true;
        thread = new Thread(this);
        thread.start();
        return true;
    }

    /**
     * Starts the dispatcher thread, then sleeps on pending until sendBytes or clearFlags notifies,
     * and writes everything queued. An IOException ends the loop, after which run disconnects.
     */
    private void runTcp() {
        dispatcher.startThread();
        while (connected && running) {
            synchronized (pending) {
                if (pending.isEmpty()) {
                    try {
                        pending.wait();
                    } catch (Exception ignored) {}
                }
            }
            try {
                drainQueue(pending);
            } catch (IOException e) {
                MORANGE.instance.mainForm.appendLog(new StringBuffer().append("runTcp: ").append(e).append("\n").toString());
                break;
            }
        }
    }

    /**
     * Polls the server with one POST per cycle. Each cycle waits for queued data or the poll
     * interval, opens a new connection, sends every queued packet plus a ping, then dispatches
     * each packet in the response.
     */
    private void runHttp() {
        // Five consecutive failed exchanges stop the loop: the count goes down through 4, 3, 2 and
        // 1, and the fifth failure sees 0 and calls stopRequests. A success resets the count.
        int retriesLeft = 4;
        // Number of upcoming waits to shorten to RETRY_WAIT; it is set when a response carried
        // fewer packets than were sent.
        int packetsPending = 0;
        Vector requestPackets = new Vector();
        // Copies of the packets sent in the current exchange, put back at the head of pending if
        // the exchange fails.
        Vector unconfirmed = new Vector();

        long lastAction = System.currentTimeMillis();
        while (connected&& running) {
            if (connected&& running) {
                long toWait = waitTime;
                // Example: 3 packets sent and 1 received sets packetsPending to 2, so the next two
                // waits last 4 s instead of 15 s.
                if (packetsPending > 0 && toWait != RETRY_WAIT) {
                    packetsPending--;
                    toWait = RETRY_WAIT;
                }
                synchronized (pending) {
                    if (pending.isEmpty()) {
                        if (!connected|| !running) {
                            break;
                        }
                        try {
                            pending.wait(toWait);
                        } catch (Exception e) {}
                    }
                }

                if (connected&& running) {
                    try {
                        // A failed open skips the cycle without using a retry, and the loop tries
                        // again after the next wait.
                        openConnection();
                    } catch (Exception e) {
                        continue;

                    }
                    // Every queued packet goes into this one request, and pending is emptied under
                    // its lock.
                    while (true) {
                        synchronized (pending) {
                            if (pending.isEmpty()) {
                                break;
                            }
                        }
                        synchronized (pending) {
                            requestPackets.addElement(pending.firstElement());
                            unconfirmed.addElement(pending.firstElement());
                            pending.removeElementAt(0);
                        }
                    }

                    int sentCount = requestPackets.size();
                    lastAction = System.currentTimeMillis();
                    // The ping is added after sentCount is taken, so it is not counted against the
                    // reply, and a poll with nothing queued still has a body.
                    requestPackets.addElement(PING_PACKET);

                    int totalLength = 0;
                    // Each packet counts as its length plus 4. Example: packets of 20 and 12 bytes
                    // give 24 + 16, plus 4 + the ping length.
                    for (int i = 0; i < requestPackets.size(); i++) {
                        totalLength += 4 + ((byte[])requestPackets.elementAt(i)).length;
                    }
                    HttpConnection conn = (HttpConnection)connection;

                    try {
                        conn.setRequestProperty("Content-Length", String.valueOf(totalLength));
                        drainQueue(requestPackets);
                        if (outStream!=null)
                            outStream.flush();

                        String oldCookie = cookie;
                        // Reading the response code also picks up a new cookie or Host header.
                        readResponseCode(conn);
                        // receivedCount counts the packets received in the response
                        int receivedCount = 0;

                        Packet pkt = null;
                        while ((pkt = readPacket()) != null) {
                        receivedCount++;
                        dispatcher.dispatch(pkt);
                        }

                        // A cookie changed by this response is taken as the server ending the
                        // session, and the loop is left.
                        if (!StringUtil.areEqual(cookie, oldCookie)) {
                            MORANGE.instance.mainForm.appendLog("Http: Disconnected by server.\n");
                            break;
                        }

                        if (receivedCount < sentCount) {
                            packetsPending = sentCount - receivedCount;
                        }

                        //sending successful..
                        closeStreams();
                        // The sent packets are forgotten only after the whole exchange has
                        // succeeded.
                        unconfirmed.removeAllElements();
                        retriesLeft = 4;

                    } catch (IOException e) {
                        MORANGE.instance.mainForm.appendLog(new StringBuffer().append("runHttp: ").append(e).append("\n").toString());
                        requestPackets.removeAllElements();
                        synchronized (pending) {
                            // Reinserting from the last element at index 0 restores the original
                            // order at the front of pending, ahead of anything queued in the
                            // meantime.
                            while (!unconfirmed.isEmpty()) {
                                pending.insertElementAt(unconfirmed.lastElement(), 0);
                                unconfirmed.removeElementAt(unconfirmed.size()-1);
                            }
                        }
                        closeStreams();

                        if (retriesLeft <=0) {
                            stopRequests();
                        }
                        retriesLeft--;
                    }
                }
            }
        }

    }

    /**
     * Logs in, then replays stored records and runs the chosen transport. If the transport ends
     * while running is still set, it waits up to 10 seconds, checking running each second, then
     * reports the failure and stops. Clearing running instead stops without a message.
     */
    public void run() {
        if (debug) main.mainForm.appendLog("comm: check 1");
        int second;
        if (! performLogin()) {
            thread = null;
            if (debug) main.mainForm.appendLog("login failed");
            return;
        }

        if (debug) main.mainForm.appendLog("login check complete");
        
        int retries = 100;
        while (running) {
            if (retries-- < 0) break;
            // Clearing the queue first drops anything left from an earlier session before the
            // stored records are replayed.
            synchronized (pending) {
                pending.removeAllElements();
            }
            try {
                processStoredPackets(loginName);
            } catch (Exception ignored) {}
            connected = true;
            main.mainForm.onConnected();


            main.createLoaders();
            main.isBusy=true;
            main.loadComponentsOnce();

            if (connectionType == 2) {
                runTcp();
            } else
                if (connectionType == 1) {
                    runHttp();
                }
            disconnect();

            if (!running) {
                break;
            }

            String message = LangStrings.translate("Unable to connect to server.") + " " + LangStrings.translate("Please check network connection.");

            // Setting second to 100 ends the wait early when running is cleared during a sleep.
            for (second = 0; second < 10; second++) {
                if (running) {
                    try { Thread.sleep(1000);
                    } catch (Exception e) { }
                    if (!running) {
                        second = 100;
                    }
                } else {
                    break;
                }
            }
            if (running && (!StringUtil.isEmpty(message))) {
                failLogin(message);
                break;
            }
        }
        thread = null;
    }

    /**
     * Every request is a POST that asks for the connection to close after the response, since
     * runHttp opens a new one per poll.
     */
    private void setHeaders(HttpConnection httpConnection) throws IOException {
        httpConnection.setRequestMethod(HttpConnection.POST);
        
        httpConnection.setRequestProperty("mrgkie", StringUtil.isEmpty(cookie) ? "00000000000000000000000000000000" : cookie);
        httpConnection.setRequestProperty("Accept", "*/*");
        httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        httpConnection.setRequestProperty("Cache-Control", "no-cache");
        httpConnection.setRequestProperty("Connection", "Close");

        if (!StringUtil.isEmpty(wapProxy)) {
            httpConnection.setRequestProperty("X-Online-Host", hostHeader);
        }
    }

    /**
     * Calling getHeaderField before getResponseCode sends the request, because an HttpConnection
     * moves to the connected state on first header access. An empty or unchanged Set-mrgkie leaves
     * the cookie alone, while any non-empty Host header replaces hostHeader.
     */
    private int readResponseCode(HttpConnection conn) throws IOException {
        
        String newCookie = conn.getHeaderField("Set-mrgkie");
        if (!StringUtil.isEmpty(newCookie) && !newCookie.equals(cookie)) {
            cookie = newCookie;
            MORANGE.instance.mainForm.appendLog("Cookie: (updated)\n");
        }
        
        String newHostHeader = conn.getHeaderField("Host");
        if (!StringUtil.isEmpty(newHostHeader)) {
            hostHeader = newHostHeader;
            MORANGE.instance.mainForm.appendLog(new StringBuffer().append("Host: ").append(newHostHeader).append("\n").toString());
        }
        
        return conn.getResponseCode();
    }


    /**
     * Running totals across closed streams, added up in closeStreams.
     */
    public int readBytes;
    public int writtenBytes;
    
    /**
     * Opens the output wrapper on first use and writes each packet as one block.
     */
    public void writeBytes(byte[] bytes) throws IOException {
        synchronized (writeLock) {
            if (outStream == null) {
                outStream = new ChunkedOutputStream(((StreamConnection) connection).openOutputStream(), connection);
            }
            if (bytes.length > 14) {
            }
            StreamUtil.writeShortBlock(outStream, bytes);
        }

    }

    /**
     * Only the socket transport sends standalone pings; HTTP polls already carry one.
     */
    public void sendPingIfTcp() throws IOException {
        if (connectionType == 2) {
            writeBytes(PING_PACKET);
        }
    }
    
    /**
     * The login name is stored in lower case. The server property chosen is SERVER_VIP when the
     * IS_VIP_ flag for the name is 1, and SERVER otherwise.
     */
    public void setCredentials(String username, String password) {
        loginName = username.toLowerCase();
        this.password = password;
        String vipKey = new StringBuffer().append("IS_VIP_").append(username).toString();
        boolean premium = ConfigStore.getValue(vipKey).equals("1");
        setHost(((MIDlet)main).getAppProperty(premium ? "SERVER_VIP" : "SERVER"));
    }

    /**
     * Clears lastLoginName, shows the message for 5 seconds, tells main's connection manager the
     * connection is down, and disconnects.
     */
    private void failLogin(String message){
        main.lastLoginName = null;
        main.showAlert("Login Status", message, 5000, null, main.mainForm);
        
        main.connectionManager.onConnectionDown();
        disconnect();
    }
    
    /**
     * Makes up to 3 attempts on sockets or 10 over HTTP. A failed connect waits 500 ms before the
     * next try, and a failed authentication moves straight to the next one. The first status
     * doAuth returns ends the loop; if every attempt fails, defStatus is returned. Example: ten
     * failed HTTP connects take about 5 seconds and return the default 4.
     */
    private byte loginWithRetries(String host, String username, String password, byte defStatus) throws Exception
    {
    	// The cookie is cleared so each login sequence starts without a session value.
    	cookie = null;
    	if (debug) main.mainForm.appendLog("_login enter");
    	
    	byte status = defStatus;
        int count = 3;
        int i;
        if (connectionType == 1) {
            count = 10;
        }
        boolean connfail = false;
        for (i = 0; i < count; i++) 
        {
            try 
            {
            	if (debug) main.mainForm.appendLog("_login b4 connect");
                connect(host);
            } 
            catch (Exception e) {
                try
                {  
                    Thread.sleep(500);
                } 
                catch (Exception ignored) 
                {
                }
                continue;
            }         
            try 
            {
            	if (debug) main.mainForm.appendLog("_login: b4 auth");
                status = login(username, password);
                break;
            } 
            catch (Exception e) 
            {
            	if (debug) main.mainForm.appendLog("_login: exception in auth");
            }
        }
        if (debug) main.mainForm.appendLog("done with the loop");
        if (connfail) {
            resetSupportedConnections();
        }
        return status;
    }
    
    /**
     * Returns the proxy only for the HTTP transport and null otherwise, so redirect lookups go
     * direct on sockets.
     */
    public String getWapProxy() {
    	String prox = null;
        if ((connectionType == 1) && !(StringUtil.isEmpty(wapProxy))) {
            prox = wapProxy;
        }
        return prox;
    }
    
    /**
     * Sets state 2, chooses a host and logs in. With redirect on, a host saved for the user under
     * USER_SERVER_ is used; otherwise the default server is tried, and status 2 triggers a lookup
     * of the user's server. Status 2 then clears saved credentials and asks for a new login.
     * Statuses 1, 3 and 4 become exceptions whose message the catch shows. Any other value stores
     * the credentials and returns true.
     */
    private boolean performLogin() 
    {
        byte status;
        String message = LangStrings.translate("Unable to connect to server.\nPlease check your network connection\n");
        main.lastLoginName = loginName;
        try 
        {
        	  setState(2);
        	  String redirectEnable = main.getAppPropertyOrDefault("Redirect", "1");
        	  if ("1".equals(redirectEnable)) 
        	  {
        		if (debug) main.mainForm.appendLog("redirect ON");
                String item = ConfigStore.getValue(new StringBuffer().append("USER_SERVER_").append(loginName).toString());
                if (StringUtil.isEmpty(item)) 
                {
                    String vipKey = new StringBuffer().append("IS_VIP_").append(loginName).toString();
                    boolean isVip = ConfigStore.getValue(vipKey).equals("1");
                    String host = ((MIDlet)main).getAppProperty(isVip ? "SERVER_VIP" : "SERVER");
                    status = loginWithRetries(host, loginName, password, (byte) 4);
                    if (debug) main.mainForm.appendLog(new StringBuffer().append("authstatus: ").append(status).toString());
                    if (status == 2) 
                    {
                        String wap = getWapProxy();
                        // The lookup first fetches an address from the default server's
                        // /getSvrAddr on port 8080, then asks that address about this user.
                        String addrPort = StringUtil.asString(HttpHelper.requestWithRetry(wap, new StringBuffer().append(((MIDlet)main).getAppProperty("SERVER")).append(":8080").toString(), "/getSvrAddr", "GET", null, null, null));
                        String resp = StringUtil.asString(HttpHelper.request(wap, new StringBuffer().append(addrPort).append("?user=").append(loginName).toString(), "GET", null, null, null));
                        // An empty reply or 255 is treated as no server being available.
                        if (StringUtil.isEmpty(resp) || "255".equals(resp)) 
                        {
                            failLogin(LangStrings.translate("Cannot get server address. Please try again later."));
                            main.loginRequested = true;
                            return false;
                        }
                        if (resp.startsWith("server=")) 
                        {
                            if (resp.length() > "server=".length()) 
                            {
                                // A server= reply saves the host for later logins and retries
                                // there, with the current status as the fallback.
                                String newHost = resp.substring("server=".length());
                                ConfigStore.putValue(new StringBuffer().append("USER_SERVER_").append(loginName).toString(), newHost);
                                closeStreams();
                                status = loginWithRetries(newHost, loginName, password, status);
                            }
                        } 
                        else if ("1".equals(resp)) 
                        {
                            // A reply of 1 only opens the credential form; the status stays 2, so
                            // the switch below still fails the login.
                            MORANGE.instance.showCredentialForm();
                        }
                    }
                } 
                else 
                {
                    status = loginWithRetries(item, loginName, password, (byte) 4);
                }
            } 
            else 
            {
            	if (debug) main.mainForm.appendLog("redirect OFF");
                String vipKey = new StringBuffer().append("IS_VIP_").append(loginName).toString();
                boolean isVip = ConfigStore.getValue(vipKey).equals("1");
                String host = ((MIDlet)main).getAppProperty(isVip ? "SERVER_VIP" : "SERVER");
                status = loginWithRetries(host, loginName, password, (byte) 4);
            }
            if (debug) main.mainForm.appendLog(new StringBuffer().append("authStatus2: ").append(status).toString());
            
            switch (status) {
                case 2: 
                {
                    // Names for which startsWithBang is true also lose UNREGISTERED_USERNAME; both
                    // branches clear the default user and the saved password.
                    if (MORANGE.startsWithBang(loginName)) 
                    {
                        ConfigStore.openStore();
                        ConfigStore.putValue("DEFAULT_USER", "");
                        ConfigStore.putValue(new StringBuffer().append("PASSWORD_").append(loginName).toString(), "");
                        ConfigStore.putValue("UNREGISTERED_USERNAME", "");
                        ConfigStore.closeStore();
                    } 
                    else 
                    {
                        ConfigStore.openStore();
                        ConfigStore.putValue("DEFAULT_USER", "");
                        ConfigStore.putValue(new StringBuffer().append("PASSWORD_").append(loginName).toString(), "");
                        ConfigStore.closeStore();
                    }
                    failLogin(LangStrings.translate("Unable to login. Please check username and password."));
                    main.loginRequested = true;
                    return false;
                }
                case 1: 
                {
                    // message is set before throwing so the generic catch shows this text.
                    message = LangStrings.translate("Unable to connect to server.\nPlease check your network settings\n");
                    throw new Exception("Connection failure.");
                }
                case 4: 
                {  
                    message = LangStrings.translate("Unable to connect to server.\nPlease check your network settings\n");
                    throw new Exception("Connection timeout.");
                }
                case 3: 
                {
                    message = LangStrings.translate("SERVER_UNDER_MAINTENANCE");
                    throw new Exception("Server maintenance.");	
            	}
            }   
        } 
        catch (SecurityException e) 
        {
        	// A SecurityException from the platform gets its own message about network permission.
        	failLogin(LangStrings.translate("Connection failed. Please restart MORANGE and give it permission to access network."));
            return false;
        } 
        catch (Exception e) 
        {
        	failLogin(message);
            return false;
        }
        
        // On success the credentials are kept in main and the password is saved under PASSWORD_
        // for this name.
        main.userName = loginName;
        main.password = password;
        ConfigStore.putValue(new StringBuffer().append("PASSWORD_").append(loginName).toString(), password);
        main.lastLoginName = null;
        return true;
    }

    /**
     * Sets the host when one is given and opens the configured transport. For HTTP an existing
     * connection is reused, so a new one opens only after closeStreams has cleared the old one.
     */
    private void connect(String hostStr) throws Exception {
        if (!StringUtil.isEmpty(hostStr)) {
                host = hostStr;
	    }
        int port;
        String baseUrl;
        
        boolean ssl = ConfigStore.getValue("USESSL").equals("1");
        if (debug) main.mainForm.appendLog(new StringBuffer().append("connect: type=").append(connectionType).toString());
        if (connectionType == 2) {
            if (ssl) {
            	port = 4019;
                baseUrl = new StringBuffer().append("ssl://").append(host).append(":").append(port).toString();
            } else {
            	port = 4018;
                baseUrl = new StringBuffer().append("socket://").append(host).append(":").append(port).toString();
            }
            try {
                connection = (StreamConnection)Connector.open(baseUrl);
            } catch (Exception e) {
                if (debug) main.mainForm.appendLog("connect exception");
                throw e;
            }
        }
        if (connectionType == 1) {
            port = 8080;
            String str = StringUtil.isEmpty(hostHeader) ? new StringBuffer().append(host).append(":").append(port).toString() : hostHeader;
            baseUrl = new StringBuffer().append("http://").append(StringUtil.isEmpty(wapProxy) ? str : wapProxy).append("/").toString();
            if (connection == null) {
                try {
                    connection = (StreamConnection)Connector.open(baseUrl);
                    hostHeader = new StringBuffer().append(host).append(":").append(port).toString();
                } catch (Exception e) {
                    if (debug) main.mainForm.appendLog("connect exception2");
                    throw e;
                }
            }
        }

        if (debug) main.mainForm.appendLog(new StringBuffer().append("connect sfsg : connection = ").append(connection).toString());       
        if (debug) main.mainForm.appendLog(new StringBuffer().append("connect : HOST_HEADER = ").append(hostHeader).toString());

        if (connection != null) {
            if (connectionType == 1) {
                setHeaders((HttpConnection) connection);
                if (debug) main.mainForm.appendLog("connect after writing headers");
            }
        } else {
            if (debug) main.mainForm.appendLog("connect exception 3");
            throw new Exception("Connection error.");
        }
    }

    /**
     * True when any bit of the mask is set; for example, supports(3) is true if either SSL or TCP
     * was found.
     */
    public boolean supports(int connection) {
        return ((supportedConnections & connection) != 0);
    }
    
    /**
     * Starts an AsyncPoster on the URL and waits on lockTemp while holding it, so the caller
     * resumes only once the lock is notified. It then checks finished every 500 ms until timeout
     * milliseconds pass, and returns isSuccess either way.
     */
    private boolean testConnection(String rurl, String host, int timeout) 
    {
        Object lockTemp = new Object();
        AsyncPoster target = new AsyncPoster(rurl, host, lockTemp);
        synchronized (lockTemp) {
            target.start();
            try {
                lockTemp.wait();
            } catch (Exception ignored) { }
        }

        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime <= timeout) 
        {
            if (target.finished) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (Exception ex) { }
        }        
        return target.isSuccess();
    }

    
    /**
     * Probes SSL, TCP and HTTP in turn on the SERVER host and stores the resulting mask. HTTP gets
     * 90 seconds instead of 30 when TCP failed. Example: if SSL fails and TCP and HTTP succeed,
     * the mask is 2 | 4 = 6 and connectionType becomes 2. If TCP fails, the transport field is
     * left unchanged.
     */
    public void testConnections() {
        String hostPort;
        String ssl;
        String tcp;
        String wap;
        String wh;
        int def = 0;
        hostPort = ((MIDlet)main).getAppProperty("SERVER");
        wh = new StringBuffer().append(hostPort).append(":8080").toString();
        ssl = new StringBuffer().append("ssl://").append(hostPort).append(":4019").toString();
        tcp = new StringBuffer().append("socket://").append(hostPort).append(":4018").toString();
        wap = new StringBuffer().append("http://").append(StringUtil.isEmpty(wapProxy) ? wh : wapProxy).append("/").toString();
        // The local mask is built up here and written to the field and ConfigStore only at the
        // end.
        int supportedConnections = def;
        if (testConnection(ssl, null, 30000)) {
            if (debug) {main.mainForm.appendLog("_testConn: SSL");} // SSL
            supportedConnections |= 1;
        }
        if (testConnection(tcp, null, 30000)) {
            if (debug) {main.mainForm.appendLog("_testConn: TCP");} // TCP
            supportedConnections |= 2;
        }
        int timeout = 30000;
        if ((supportedConnections & 2) == 0) {
            timeout = 90000;
        }
        if (testConnection(wap, wh, timeout)) {
            if (debug) {main.mainForm.appendLog("_testConn: WAP");} // WAP
            supportedConnections |= 4;
        }
        if ((supportedConnections & 2) != 0) {
                connectionType = 2;
        }
        
        this.supportedConnections = supportedConnections;
        ConfigStore.putValue("SUPPORTED_CONNECTIONS", String.valueOf(supportedConnections));
    }
}
