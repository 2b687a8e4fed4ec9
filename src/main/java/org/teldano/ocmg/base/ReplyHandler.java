package org.teldano.ocmg.base;

/**
 * Called on the ReplyManager thread while the manager's monitor is held, so a handler must not
 * block waiting on that thread.
 */
public interface ReplyHandler {
	/** 
	 * Handles reply from request. This method should return true in case when 
	 * has nothing more to do with this reply. For example this can occur if the 
	 * reply handler was used for waiting for some specific request, but the 
	 * MainSM sent information about something else. If this method returns true,
	 * handler is discarded.
	 */
	public boolean handleReply(Reply reply,Object p);
}
