/*
 * Runs a background loop that reads packets from a ServerConnection and routes them: control
 * packets handle kicks, while data packets go to the MessageFactory registered for their tag,
 * which parses the payload and then handles the message. Between reads the loop sleeps 200 ms and
 * sends a ping once keepAliveInterval has passed since the last ping. An IOException disconnects
 * and ends the loop; stop ends it after the current pass.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class PacketDispatcher implements Runnable {
	
	private ServerConnection connection;
	private Hashtable handlers;
	private long lastActivity;
	private Hashtable pendingRequests;
	private Hashtable sentRequests;
	public volatile boolean running;
	
	public PacketDispatcher(ServerConnection connection){
		this.connection = connection;
		this.handlers = new Hashtable();
		this.pendingRequests = new Hashtable();
		this.sentRequests = new Hashtable();
		this.running = false;
	}
	
	/**
	 * A later registration for the same tag replaces the earlier one.
	 */
	public void registerHandler(int tag, MessageFactory mf){
		this.handlers.put(new Integer(tag), mf);
	}
	
	public void stop(){
		this.running = false;
	}
	
	/**
	 * running becomes true only inside run, so it stays false until the new thread starts.
	 */
	public void startThread(){
		this.running = false;
		new Thread(this).start();
	}
	
	public void run(){
		this.running = true;
		this.lastActivity = System.currentTimeMillis();
		while(this.running){
			try {
				long now = System.currentTimeMillis();
				// lastActivity changes only when a ping is sent, so pings go out at that interval
				// whatever other traffic arrives.
				if(now - this.lastActivity > MORANGE.instance.keepAliveInterval){
					this.lastActivity = now;
					this.connection.sendPingIfTcp();
				}
				Packet in = this.connection.readPacket();
				dispatch(in);
			} catch (IOException e){
				this.connection.disconnect();
				break;
			}
			try {
				Thread.sleep(200L);
			}catch(Exception ex){}
			
		}
	}
	
	private void dispatchControl(Packet in) throws IOException {
		switch(in.getControlType()){
		case 0x05:
			handleKick(in);
			break;
		}
	}
	
	public void dispatch(Packet in) throws IOException {
		if(in == null) return;		
		if(in.isControl()) {
			dispatchControl(in);
		} else {
			dispatchPacket(in);
		}
		// Whatever input of the packet is left after handling is skipped.
		this.connection.skipInput();
	}
	
	private void dispatchPacket(Packet in) throws IOException {
		int tag = in.getInt((byte) 0);
		Integer handlerTag = new Integer(tag);
		InputStream is = in.getStream();
		String requestId = in.getString((byte) 0);
		// Tags 0x10 and 0x11 are wrappers: the handler is chosen by the inner tag and given the
		// inner stream, while readMessage still receives the outer tag.
		if(handlerTag.intValue() == 0x10) {
			StreamBlock sb = new StreamBlock(is);
			handlerTag = new Integer(sb.getTag());
			is = sb.getStream();
		} else if(handlerTag.intValue() == 0x11) {
			TypedRecord tr = new TypedRecord(is);
			handlerTag = new Integer(tr.getHandlerTag());
			is = tr.getPayloadStream();
		}		
		MessageFactory mf = (MessageFactory) this.handlers.get(handlerTag);
		if(mf == null) {
			MORANGE.instance.mainForm.appendLog(new StringBuffer().append("Dispatch: no processor for type ").append(handlerTag).append(".\n").toString());
			return;
		} else {
			processPacket(tag, requestId, is, mf);
		}
	}
	
	/**
	 * Parse failures still reach handleMessage with the request id: an IOException substitutes
	 * OutgoingMessage.secondary and an Error OutgoingMessage.primary, after logging and skipping
	 * input. Only a null result from readMessage is dropped.
	 */
	private void processPacket(int tag, String requestId, InputStream is, MessageFactory mf) throws IOException{
		OutgoingMessage msg = null;
		try {
			msg = mf.readMessage(tag, is);
		} catch (IOException e) {
			msg = OutgoingMessage.secondary;
			MORANGE.instance.mainForm.appendLog(new StringBuffer().append("Parse: ").append(e).append("\n").toString());
			this.connection.skipInput();
		} catch (Error e) {
			msg = OutgoingMessage.primary;
			MORANGE.instance.mainForm.appendLog(new StringBuffer().append("Parse: ").append(e).append("\n").toString());
			this.connection.skipInput();
		}
		if(msg == null){
			MORANGE.instance.mainForm.appendLog("Dispatch: packet not parsed.\n");
			return;
		}
		mf.handleMessage(requestId, msg);
	}
	
	/**
	 * The kick reason is an int read from the packet: 1 ends the session, 2 ends it and starts a
	 * new login after a wait on its own thread, leaving the reading thread free, and any other
	 * value disconnects. A null packet counts as 1.
	 */
	private void handleKick(Packet in) throws IOException {
		final int type = in == null ? 1 : StreamUtil.readInt32(in.getStream());
		if(type == 1){
			MORANGE.instance.mainForm.appendLog("Kicked off by another login.\n");
			this.connection.onKicked();
		} else if(type == 2){
			MORANGE.instance.mainForm.appendLog("Kicked off by server maintenance.\n");
			Thread t = new Thread(){
				public void run(){
					connection.onKicked();
					LangStrings.translate("DISCONNECTED_BY_MAINTENANCE");
					long waitTime = 300000;
					long waitStart = System.currentTimeMillis();
					// Wait five minutes before logging in again
					while(System.currentTimeMillis() - waitStart < waitTime) {
						int dialogWaitTimeLeft = (int)((waitTime - (int)(System.currentTimeMillis() - waitStart)) / 1000);
						try{
							Thread.sleep(1000L);
						}catch(Exception e){}
					}
					MORANGE.instance.testLogin();
				}
			};
			t.start();
		} else {
			this.connection.disconnect();
		}
	}
	
}
