package org.teldano.ocmg.base;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Reader thread that parses messages from MainSM and hands each reply to the handler registered
 * for its request id.
 */
public class ReplyManager extends Thread {

	/** Data input stream */
	private DataInputStream input;
	
	/** Hash table mapping requestId to ReplyHandler */
	private HashMap<Integer, ReplyHandler> handlers;
	
	/** Hash table mapping requestId to object which are passed to ReplyHandler*/
	private HashMap<Integer, Object> params;
	
	/** Hash table mapping ReplyHandler to requestId */
	private HashMap<ReplyHandler,Integer> ids;
	
	ReplyManager(DataInputStream input) {
		this.input = input;
		handlers = new HashMap<Integer, ReplyHandler>();
		params=new HashMap<Integer, Object>();
		ids=new HashMap<ReplyHandler,Integer>();
	}
	
	/**
	 * Registers reply handler for given request, transfering given object as 
	 * the parameter.
	 */
	public void registerReplyHandler(int requestId,ReplyHandler replyHandler,Object p){
		Integer key = new Integer(requestId);
		synchronized (handlers){
			handlers.put(key,replyHandler);
			params.put(key,p);
			ids.put(replyHandler,key);
		}
	}
	
	void unregisterReplyHandler(int requestId){
		Integer key = new Integer(requestId);
		synchronized (handlers) {
			ReplyHandler handler=handlers.get(key);
			handlers.remove(key);
			params.remove(key);
			if (handler!=null)
				ids.remove(handler);
		}
	}
	
	/**
	 * Unregisters reply handler.
	 */
	public void unregisterReplyHandler(ReplyHandler handler){
		synchronized(handlers) {
			Integer key=ids.get(handler);
			ids.remove(handler);
			if (key!=null){
				handlers.remove(key);
				params.remove(key);
			}
		}
	}
	
	/** Processes replies. */
	public void run(){
		while(!interrupted()){
			try{
				Reply reply=recvMessage();
				// messages other than replies are skipped
				if (reply==null)
					continue;
				Integer key=new Integer(reply.getRequestId());
				ReplyHandler handler;
				Object param;
				synchronized(this){
					// The maps are guarded by the handlers lock, as in register and unregister;
					// the handler itself runs outside that lock.
					synchronized(handlers){
						handler=handlers.get(key);
						param=params.get(key);
					}
					if (handler!=null){
						// A handler returning false stays registered and receives later replies
						// with the same id.
						if(handler.handleReply(reply,param)){
							synchronized(handlers){
								handlers.remove(key);
								params.remove(key);
								ids.remove(handler,key);
							}
						}
					}
				}
				
			} catch (EOFException e) { // connection closed
				break;
			} catch (IOException e) {
				break;
			}
		}
	}
	
	/**
	 * The loop checks the interrupt flag only between messages. A read already blocked stays
	 * blocked until the stream fails.
	 */
	void close(){
		interrupt();
	}
	
	/** Reads incoming message. */
	private Reply recvMessage() throws IOException{
		Reply reply=null;
		// Every message starts with three ints. The size is used only to skip messages that are
		// not replies, while a reply body is read by its structure.
		int tag1=input.readInt();
		int tag2=input.readInt();
		int size=input.readInt();
		if (tag1 == Connection.GSI_SENDREQ && tag2 == Connection.TAG_REPLY)
		{
			// The reply body is two ignored ints, the request id and the outer count. Each inner
			// list has its own count, then (string, status int, string) per fragment.
			input.readInt();
			input.readInt();
			int requestId = input.readInt();
			int listSize1 = input.readInt();
			reply=new Reply(requestId);
			for (int i = 0; i < listSize1; i++)
			{
				int listSize2 = input.readInt();
				List<ReplyFragment> fragments = new LinkedList<ReplyFragment>();
				for (int j = 0; j < listSize2; j++)
				{
					String objList = recvString();
					int status = input.readInt();
					String result = recvString();
					fragments.add(new ReplyFragment(objList, status, result));
				}

				reply.addFragments(fragments);
			}

		} else
			for (; size > 0; size--)
				input.readByte();
		return reply;
			
	}
	
	/** Reads incoming string. */
	private String recvString() throws IOException{
		// The length includes a trailing zero byte, so 4 means 3 chars followed by a zero byte
		// that is discarded. A length of zero or less reads nothing and gives "".
		int s = input.readInt();
		boolean additionalZero = false;
		if (s > 0)
		{
			s--;
			additionalZero = true;
		}
		String text = "";
		for (; s > 0; s--){
			text = text + (char) input.readUnsignedByte();
		}

		if (additionalZero)
			input.readByte();
		return text;
	}
	
}
