package org.teldano.ocmg.base;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Class representing connection to MainSM.
 */
public class Connection {
	
	/** Socket for current connection. */
	private Socket socket;
	
	/** Input stream. */
	private DataInputStream input;
	
	/** Output stream. */
	private DataOutputStream output;
	
	/** Reply manager for current connection. */
	private ReplyManager replyManager;
	
	/** ID number for next request sent from this connection. */
	private int requestId;
	
	/**
	 * Request ids start at 1; each request sent through sendToolRequest takes the current value
	 * and then increments it.
	 */
	public Connection() {
		requestId = 1;
		myMid = 0;
	}
	
	/**
	 * The order is fixed. The request, acknowledgement and TAG_CONNECT exchange runs on the
	 * caller's thread before ReplyManager starts reading input, so the acknowledgement bytes are
	 * never consumed by the reader thread. Any IOException closes the socket and is wrapped.
	 */
	protected void setupConnection(Socket socket)
	throws ConnectionException{
		try{
			this.socket=socket;
			input=new DataInputStream(
					new BufferedInputStream(socket.getInputStream()));
			output=new DataOutputStream(socket.getOutputStream());
			requestConnection();
			waitForEstablishment();
			sendToolConnect();
			replyManager=new ReplyManager(input);
			// As a daemon thread, the reader does not keep the JVM alive.
			replyManager.setDaemon(true);
			replyManager.start();
		} catch (IOException e) {
			closeConnection();
			throw new ConnectionException("Input/output exception.",e);
		}
		
	}

	public ReplyManager getReplyManager(){
		return replyManager;
	}
	
	/**
	 * Closes connection.
	 */
	public void close(){
		closeConnection();
	}
	
	/** 
	 * Sends request, and do not wait for reply. 
	 */
	public void sendRequestNoWait(String request) throws ConnectionException{
		sendToolRequest(request);
	}
	
	/** 
	 * Sends request, and registers reply handler - a class which will receive reply 
	 * data. 
	 */
	public synchronized void sendRequestNoWait(String request,
			final ReplyHandler handler,
			final Object p) throws ConnectionException
	{
		int id=requestId;
		try{
			// The handler must be registered before sending: a fast reply would find no handler.
			// The key must also be the current requestId, which sendToolRequest writes and then
			// increments; holding the connection's lock keeps another request from taking it.
			replyManager.registerReplyHandler(id,handler,p);
			sendToolRequest(request);
		} catch (ConnectionException e) {
			replyManager.unregisterReplyHandler(id);
			throw e;
		}
	}
	
	/**
	 * Sends request, and waits for reply. 
	 */
	public Reply sendRequest(String request) throws ConnectionException {
		final Semaphore sem=new Semaphore(0);
		final ReplyHolder replyHolder=new ReplyHolder();
		
		sendRequestNoWait(request,new ReplyHandler() {
			public boolean handleReply(Reply reply,Object p) {
				replyHolder.setReply(reply);
				sem.release();
				return true;
			}
		},null);
		
		// An interrupt is swallowed and the wait retried, so this only returns once a reply
		// arrives. If none comes, it blocks forever.
		for (;;){
			try{
				sem.acquire();
				break;
			} catch (InterruptedException e) {}
		}
		
		return replyHolder.getReply();
	}
	
	/**
	 * Container for a reply to be reported to a different class.
	 */
	class ReplyHolder{
		Reply reply;
		
		public ReplyHolder(){}
		
		public void setReply(Reply reply){
			this.reply=reply;
		}
		
		public Reply getReply(){
			return reply;
		}
	}
	
	/**
	 * Closes socket for current connection.
	 */
	private synchronized void closeConnection(){
		if (socket!=null){
			if (replyManager==null){
				// handshake failed before the reply manager was started
				try{
					socket.close();
					socket=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			// Interrupting alone does not end a read blocked on the socket. Closing the socket
			// below makes that read fail and ends the reader loop.
			replyManager.close();
			try{
				sendToolDisconnect();
			} catch (IOException e) {}
			// ReplyManager.run dispatches while holding the manager's monitor. Locking it here
			// makes the socket close wait for any handler that is running.
			synchronized (replyManager) {
				try{
					socket.close();
					socket=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/** Master mid */
	private static final int GSI_MASTERMID = 0;
	
	/** GSI shared memory request block size (bytes). */
	private static final int GSI_SHMREQSIZE = 12; 
	
	/** GSI name length (bytes). */
	private static final int GSI_NAMELEN = 256;
	
	/** GSI address block length (bytes). */
	private static final int GSI_ADDRLEN = 16;
	
	/** GSI TCP request block (bytes). */
	private static final int GSI_TCPREQSIZE = 
		GSI_SHMREQSIZE+GSI_NAMELEN+GSI_ADDRLEN;
	
	/** GSI shared memory block acknowledge block (bytes). */
	private static final int GSI_SHMACKSIZE = 28;
	
	/** GSI TCP acknowledge block (bytes). */
	private static final int GSI_TCPACKSIZE = GSI_SHMACKSIZE+GSI_NAMELEN;
	
	/** GSI acknowledge keyword. */
	private static final int GSI_TCPACK = 5;
	
	/** GSI send request keyword. */
	static final int GSI_SENDREQ = 11;
		
	/** Tag for new tool connection. */
	private static final int TAG_CONNECT = 14;
	
	/** Tag for tool disconnection. */
	private static final int TAG_DISCONNECT = 15;
	
	/** Tag for sending request from tool. */
	private static final int TAG_REQUEST = 0;
	
	/** Tag for receiving reply from MainSM. */
	static final int TAG_REPLY = 2;

	/** Request connection establishment. */
	private synchronized void requestConnection() throws IOException {
		ByteBuffer buffer=ByteBuffer.allocate(GSI_TCPREQSIZE);
		int p=0;
		
		buffer.putInt(p,TAG_REPLY);
		p+=4;
		
		buffer.putInt(p,myMid);
		p+=4;
		
		buffer.putInt(p,GSI_MASTERMID);
		p+=4;
		
		// empty name, followed by the hex-encoded IPv4 address
		buffer.put(p,(byte)0);
		p+=GSI_NAMELEN;
		InetAddress inet=socket.getLocalAddress();
		if (!(inet instanceof Inet4Address))
			throw new IOException("Local address must be from IPv4 pool.");
		byte b[]=inet.getAddress();
		int hex[]={
				'0','1','2','3','4','5','6','7',
				'8','9','A','B','C','D','E','F',
		};
		for (int i=0;i<4;i++){
			int ib=b[i];
			// This turns the signed byte into 0..255. For example, -64 becomes 192, which is
			// written as 'C','0'.
			if (ib<0) ib+=256;
			buffer.put(p,(byte)hex[ib/16]);
			p++;
			buffer.put(p,(byte)hex[ib%16]);
			p++;
		}
		for (int i=0;i<8;i++){
			buffer.put(p,(byte)0);
			p++;
		}
		
		output.write(buffer.array(),0,GSI_TCPREQSIZE);
		output.flush();
	}
	
	private int myMid = 0;
	
	/** Waits for the connection acknowledgement from MainSM. */
	private synchronized void waitForEstablishment() throws IOException {
		// The acknowledgement is 28 + 256 = 284 bytes. The four ints read here cover 16 of them,
		// and the remaining 268 are skipped. The fourth int becomes myMid, which every later
		// message carries.
		int t=input.readInt();
		if (t!=GSI_TCPACK)
			throw new IOException("Connection refused from the MainSM.");
		
		input.readInt();
		input.readInt();
		
		myMid=input.readInt();
		
		for(int i=0;i<GSI_TCPACKSIZE-16;i++)
			input.readByte();
		
	}
	
	/** Sends GSI header to MainSM. */
	private synchronized void sendHeader(int tag1, int tag2) throws IOException {		
		// The third header word is the payload byte count. For example, TAG_CONNECT sends 4 for
		// its single int.
		output.writeInt(GSI_SENDREQ);
		output.writeInt(tag1);
		output.writeInt(tag2);
	}

	/** Sends TAG_CONNECT message to MainSM. */
	private synchronized void sendToolConnect() throws IOException {
		sendHeader(TAG_CONNECT,4);
		output.writeInt(myMid);
	}
	
	/** Sends TAG_DISCONNECT message to MainSM. */
	private synchronized void sendToolDisconnect() throws IOException {
		sendHeader(TAG_DISCONNECT,8);
		output.writeInt(myMid);
		output.writeInt(0);
	}
	
	/** Sends request to MainSM. */
	private synchronized void sendToolRequest(String request) 
	throws ConnectionException {
		try{
		// The size is eight ints (32 bytes), plus one byte per char, plus a terminating zero. For
		// example, "abc" gives 36. Each char is written as its low 8 bits.
		sendHeader(TAG_REQUEST, 8 * 4 + request.length() + 1);
		output.writeInt(myMid);
		output.writeInt(1);
		output.writeInt(0);
		output.writeInt(0);
		
		output.writeInt(myMid);
		output.writeInt(requestId++);
		output.writeInt(0);
		output.writeInt(request.length() + 1);
		for (int i = 0; i < request.length(); i++)
			output.writeByte((byte)request.charAt(i));
		output.writeByte(0);
		output.flush();
		} catch(IOException e){
			throw new ConnectionException("Input/output exception.",e);
		}
	}
}
