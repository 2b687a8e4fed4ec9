/*
 * Client-side handle for a monitor conditional service, which pairs a trigger with an action and
 * can be enabled, disabled, deleted and given a callback. The constructor sends a create request
 * with itself as reply handler, then blocks on a semaphore until handleReply delivers the reply
 * that holds its token. Later replies carry status changes: they set the enabled flag, detach the
 * object or pass trigger events to the handler. The static enable, disable and delete methods act
 * on many services in one request under a shared lock; the instance methods put themselves in a
 * one-element list and call them.
 */
package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.ReplyHandler;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.features.ConditionalServiceFeatures;
import org.teldano.ocmg.objects.features.Enablable;
import org.teldano.ocmg.wrappers.Action;
import org.teldano.ocmg.wrappers.ConditionalAction;
import org.teldano.ocmg.wrappers.ConditionalServiceWrapper;

public class ConditionalService extends MonitorObject implements ReplyHandler, ConditionalServiceHandler, ConditionalServiceFeatures, Enablable {

	private static Policy sharedPolicy;
	
	/**
	 * It starts with no permits, so acquire blocks until handleReply releases the first reply.
	 */
	private Semaphore semaphore = new Semaphore(0);
	private Reply reply;
	/**
	 * Changed only by enabled and disabled replies, not when a request is sent.
	 */
	private boolean enabled;
	
	private ConditionalServiceHandler handler;
	private Object handlerParam;
	
	public static void setPolicy(Policy policy) {
		sharedPolicy = new Policy(policy);
	}
	
	public ConditionalService(Monitor monitor, ConditionalServiceDesc descr) throws ConnectionException, MonitorException {
		this(monitor, descr.getConditionalAction(), descr.getAction());
	}
	
	public ConditionalService(Monitor monitor, ConditionalAction conditionalAction, Action action) 
	throws ConnectionException, MonitorException {
		super(sharedPolicy, monitor);
		
		try {
			// Replies are routed to this object's handleReply; the token is still null, so the
			// first reply is taken as the creation reply.
			ConditionalServiceWrapper.create(getConnection(), conditionalAction, action, this, null);
			
			// wait for the creation reply, retrying on interruption
			while (true) {
				try {
					// An interrupt is swallowed and the wait retried, since the constructor needs
					// the reply to go on.
					semaphore.acquire();
					break;
				} catch (InterruptedException e) {
				}
			}

			extractToken(reply);
			setAttached(true);
			
			// The stored reply is dropped once the token is read, as later replies are handled
			// directly.
			reply = null;
		} finally {
			// No token means creation failed, so the handler is unregistered and stops receiving
			// replies for an object that was never made.
			if (getToken() == null) {
				getMonitor().getConnection().getReplyManager().unregisterReplyHandler(this);
			}
		}
	}
	
	public void setHandler(ConditionalServiceHandler handler, Object handlerParam) {
		this.handler = handler;
		this.handlerParam = handlerParam;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void enable() throws ConnectionException, MonitorException {
		// The check reads the reply-driven flag, so a second call made before the enabled reply
		// arrives goes on; the static method then picks tokens with selectDisabled.
		if (isEnabled())
			return;
		
		lock();
		try {
			checkPresence();
			List<ConditionalService> list = new LinkedList<ConditionalService>();
			list.add(this);
			// Passes false because this object is already locked here; LibCallMeter passes true.
			enable(getMonitor(), list, false);
		} finally {
			unlock();
		}
	}
	
	public void disable() throws ConnectionException, MonitorException {
		if (!isEnabled())
			return;
		
		lock();
		try {
			checkPresence();
			List<ConditionalService> list = new LinkedList<ConditionalService>();
			list.add(this);
			disable(getMonitor(), list, false);
		} finally {
			unlock();
		}
	}
	
	public void delete() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			List<ConditionalService> list = new LinkedList<ConditionalService>();
			list.add(this);
			delete(getMonitor(), list, false);
			// The object is marked detached right after the request, without waiting for the
			// deleted reply, which sets the same state.
			setAttached(false);
		} finally {
			unlock();
		}
	}

	/**
	 * Only a reply whose first group begins with a fragment of the defined status is accepted;
	 * that fragment's first token becomes this object's token, and any other shape raises an
	 * invalid reply error.
	 */
	private void extractToken(Reply reply) throws MonitorException {
		List fragments;
		
		fragments = reply.getFragmentsList();
		if (fragments.size() < 1) {
			MonitorException.throwInvalidReply();
		}
			
		List l = (List) fragments.get(0);
		
		if (l.size() < 1)
			MonitorException.throwInvalidReply();
		
		ReplyFragment fr = (ReplyFragment) l.get(0);
		
		if (fr.getStatus() != ReplyFragment.STATUS_CSR_DEFINED)
			MonitorException.throwInvalidReply();
		
		try {
			setToken((Token) fr.getTokens().get(0));
		} catch (ClassCastException e) {
			MonitorException.throwInvalidReply();
		}
		
	}
	
	@Override
	public boolean handleReply(Reply reply, Object param) {
		// A null token means the constructor is still waiting, so the reply is stored and the
		// constructor woken.
		if (getToken() == null) {
			this.reply = reply;
			semaphore.release();
		} else {
			List fragments;
			
			fragments = reply.getFragmentsList();
			if (fragments.size() >= 1) {
				List l = (List) fragments.get(0);
				
				if (l.size() >= 1) {
					ReplyFragment fr = (ReplyFragment) l.get(0);
					
					// Only the first fragment of the first group is inspected; other statuses are
					// ignored.
					switch (fr.getStatus()) {
					case ReplyFragment.STATUS_CSR_ENABLED:
						csrEnabled();
						break;
					case ReplyFragment.STATUS_CSR_DISABLED:
						csrDisabled();
						break;
					case ReplyFragment.STATUS_CSR_DELETED:
						csrDeleted();
						break;
					case ReplyFragment.STATUS_CSR_TRIGGERED:
						csrTriggered(reply, fr);
						break;
					}
				}
			}
		}
		
		return false;
	}

	private void csrEnabled() {
		enabled = true;
	}
	
	private void csrDisabled() {
		enabled = false;
	}
	
	private void csrDeleted() {
		setAttached(false);
	}
	
	private void csrTriggered(Reply reply, ReplyFragment fr) {
		// Passes the parameter stored by setHandler, not the one handleReply received.
		serviceTriggered(reply, fr, handlerParam);
	}
	
	@Override
	public void serviceTriggered(Reply reply, ReplyFragment fr, Object param) {
		// With no handler set, trigger events are dropped.
		if (handler != null)
			handler.serviceTriggered(reply, fr, param);
	}
	
	public static <T extends ConditionalService> void enable(Monitor monitor, List<T> objects, boolean fromObject)
	throws ConnectionException, MonitorException {
		List<ConditionalService> list;
		
		// lock returns the objects typed as ConditionalService along with the way to release them,
		// which the finally block always uses.
		LockInfo info = lock(monitor, objects, fromObject, ConditionalService.class);
		
		list = info.getObjects();
		try {
			checkPresence(list);
			List<Token> tokens = selectDisabled(list);
			// If no token is selected, no request is sent.
			if (!tokens.isEmpty()) {
				ConditionalServiceWrapper.enable(monitor.getConnection(), tokens);
			}
		} finally {
			info.unlock();
		}
	}
	
	public static <T extends ConditionalService> void  disable(Monitor monitor, List<T> objects, boolean fromObject)
	throws ConnectionException, MonitorException {
		List<ConditionalService> list;
		
		LockInfo info = lock(monitor, objects, fromObject, ConditionalService.class);
		
		list = info.getObjects();
		try {
			checkPresence(list);
			List<Token> tokens = selectEnabled(list);
			if (!tokens.isEmpty()) {
				ConditionalServiceWrapper.disable(monitor.getConnection(), tokens);
			}
		} finally {
			info.unlock();
		}
	}
	
	public static <T extends ConditionalService> void  delete(Monitor monitor, List<T> objects, boolean fromObject)
	throws ConnectionException, MonitorException {
		List<ConditionalService> list;
		
		LockInfo info = lock(monitor, objects, fromObject, ConditionalService.class);
		
		list = info.getObjects();
		try {
			checkPresence(list);
			// Unlike enable and disable, delete selects with selectAll, whatever the services'
			// state.
			List<Token> tokens = selectAll(list);
			if (!tokens.isEmpty()) {
				ConditionalServiceWrapper.delete(monitor.getConnection(), tokens);
			}
		} finally {
			info.unlock();
		}
	}

}
