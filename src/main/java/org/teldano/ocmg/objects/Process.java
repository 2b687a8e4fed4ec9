/*
 * Models one monitored process as a subclass of the package's Thread. Each instance method locks
 * this object, wraps it in a one-element list and hands it to a static batch method taking a
 * Monitor and a list of ProcessFeatures. Each batch method locks the given objects through
 * LockInfo, checks that they are present, and filters them by attachment state or by what is
 * already cached. It then calls ProcessWrapper over the monitor connection and stores the results
 * in Process objects found by token through findProcess. Static info and function lists are cached
 * and fetched lazily, while dynamic info is fetched on every call.
 */
package org.teldano.ocmg.objects;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.features.ProcessFeatures;
import org.teldano.ocmg.wrappers.Function;
import org.teldano.ocmg.wrappers.ProcessDynamicInfo;
import org.teldano.ocmg.wrappers.ProcessStaticInfo;
import org.teldano.ocmg.wrappers.ProcessWrapper;

public class Process extends Thread implements ProcessFeatures {
	/**
	 * Collection in the object cache that findProcess registers new processes in, and which is
	 * passed to createChunk when building fetch batches.
	 */
	private static final String COLLECTION_NAME = MonitorObject.getCollectionName(Process.class);

	/**
	 * Lazily filled caches, where null means not fetched yet or cleared for a forced refetch.
	 * Being volatile, the getters' unlocked first read sees a value written under the lock by
	 * another thread.
	 */
	private volatile ProcessStaticInfo staticInfo;
	private volatile List<Function> functions;

	/**
	 * Read only when a Process is constructed, so a later setPolicy call affects only processes
	 * created after it.
	 */
	private static Policy sharedPolicy;

	private Process(Monitor monitor, Token token) {
		// The Thread constructor combines this policy with Thread's own shared policy through
		// Policy.union.
		super(sharedPolicy, monitor, token);

		// attach right away when the policy asks for thread status tracing
		if (getPolicy().getTraceThreadStatus()) {
			try {
				// Here the wrapper gets a raw list holding this process's token rather than the
				// Process object, and the tokens it returns are not examined.
				List lProc = new LinkedList();
				lProc.add(getToken());

				ProcessWrapper.attach(getConnection(), lProc);
				// Reached only if the wrapper call did not throw. On either exception the process
				// stays detached and no thread trace is set up.
				setAttached(true);
				setupThreadTrace();
			}
			catch (ConnectionException e) {
			}
			catch (MonitorException e) {
			}
		}
	}

	/**
	 * Returns the cached Process for the token, or creates and caches one. Holding the cache
	 * monitor makes lookup and insertion one step, so concurrent callers asking for the same token
	 * get the same instance. The constructor, which may attach over the connection, runs while the
	 * cache is locked.
	 */
	static Process findProcess(Monitor monitor, Token token) {
		Process proc;
		ObjectCache objectCache = monitor.getObjectCache();
		synchronized (objectCache) {
			proc = (Process) objectCache.get(token);
			if (proc == null) {
				proc = new Process(monitor, token);
				objectCache.putAndAddToCollection(COLLECTION_NAME, proc);
			}
		}
		return proc;
	}

	public static void setPolicy(Policy policy) {
		sharedPolicy = policy;
	}

	/**
	 * Attaches only this process by delegating to the static batch method with force false. That
	 * method skips the process if it is already attached.
	 */
	public void attach() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			List<Process> lProc = new LinkedList<Process>();

			lProc.add(this);
			attach(getMonitor(), lProc, false);
		}
		finally {
			unlock();
		}
	}

	public void detach() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			List<Process> lProc = new LinkedList<Process>();

			lProc.add(this);
			detach(getMonitor(), lProc, false);
		}
		finally {
			unlock();
		}
	}

	/**
	 * Terminates this process through the batch method, which acts only if the process is
	 * attached.
	 */
	public void terminate() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			List<Process> lProc = new LinkedList<Process>();

			lProc.add(this);
			terminate(getMonitor(), lProc, false);
		}
		finally {
			unlock();
		}
	}

	/**
	 * A Process acts as its own single thread, so the list holds just this object.
	 */
	public List<Thread> getThreads() {
		List<Thread> lThread = new LinkedList<Thread>();
		lThread.add(this);
		return lThread;
	}

	public List<Function> getFunctions() throws ConnectionException, MonitorException {
		return getFunctions(true, false);
	}

	/**
	 * Double-checked lazy load. The volatile field is read once without the lock, and only when it
	 * is null or force is set does the method lock, recheck and fetch.
	 */
	public List<Function> getFunctions(boolean fullVerbosity, boolean force) throws ConnectionException, MonitorException {
		List<Function> lFunct = functions;

		if (force || lFunct == null) {
			lock();
			try {
				checkPresence();
				if (force || functions == null) {
					// Clearing is needed because the batch selector skips Process objects whose
					// functions are already set. Without it, a forced call would not refetch this
					// process.
					functions = null;
					// The chunk is passed to the batch fetch with force false, and the fetch
					// stores a list in each Process whose token the wrapper returns, not only in
					// this one.
					List<Process> lProc = createChunk(COLLECTION_NAME, fullVerbosity);
					getFunctions(getMonitor(), lProc, false);
				}
				// If the wrapper returned no list for this token, this is null, and a later call
				// will try again.
				lFunct = functions;
			}
			finally {
				unlock();
			}
		}
		return lFunct;
	}

	private void setFunctions(List<Function> newFunctions) {
		functions = newFunctions;
	}

	public ProcessStaticInfo getStaticInfo() throws ConnectionException, MonitorException {
		return getStaticInfo(true, false);
	}

	/**
	 * Same double-checked, clear-then-fetch pattern as getFunctions, applied to the static info
	 * cache.
	 */
	public ProcessStaticInfo getStaticInfo(boolean fullVerbosity, boolean force) throws ConnectionException, MonitorException {
		ProcessStaticInfo pSt = staticInfo;

		if (force || pSt == null) {
			lock();
			try {
				checkPresence();
				if (force || staticInfo == null) {
					staticInfo = null;
					List<Process> lProc = createChunk(COLLECTION_NAME, fullVerbosity);
					getStaticInfo(getMonitor(), lProc, false);
				}
				pSt = staticInfo;
			}
			finally {
				unlock();
			}
		}
		return pSt;
	}

	private void setStaticInfo(ProcessStaticInfo newInfo) {
		staticInfo = newInfo;
	}

	/**
	 * Not cached. Returns null when this process is detached, because the batch method then
	 * returns an empty map, or when the reply has no entry for this token.
	 */
	public ProcessDynamicInfo getDynamicInfo() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			List<Process> lProc = new LinkedList<Process>();

			lProc.add(this);
			return getDynamicInfo(getMonitor(), lProc, false).get(getToken());
		}
		finally {
			unlock();
		}
	}

	/**
	 * Sends only the detached objects to the wrapper. Each token the wrapper reports back is
	 * marked attached through findProcess, so objects missing from the reply stay detached.
	 */
	public static <T extends ProcessFeatures> void attach(Monitor monitor, List<T> lProc, boolean force)
			throws ConnectionException, MonitorException {
		// Work is done on the objects LockInfo reports, and the finally block releases them even
		// if a presence check or wrapper call throws.
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			lpr = selectDetached(lpr);
			if (!lpr.isEmpty()) {
				List<Token> lToken = ProcessWrapper.attach(monitor.getConnection(), lpr);
				for (Token token : lToken)
					findProcess(monitor, token).setAttached(true);
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ProcessFeatures> void detach(Monitor monitor, List<T> lProc, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			// Only attached objects are detached, and only the tokens returned by the wrapper are
			// flagged as detached.
			lpr = selectAttached(lpr);
			if (!lpr.isEmpty()) {
				List<Token> lToken = ProcessWrapper.detach(monitor.getConnection(), lpr);
				for (Token token : lToken)
					findProcess(monitor, token).setAttached(false);
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ProcessFeatures> void terminate(Monitor monitor, List<T> lProc, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			// Only attached processes are terminated. Their attachment flags are not changed here.
			lpr = selectAttached(lpr);
			if (!lpr.isEmpty()) {
				ProcessWrapper.terminate(monitor.getConnection(), lpr);
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ProcessFeatures> void getFunctions(Monitor monitor, List<T> lProc, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			lpr = select(lpr, new ObjectSelector<T>() {
				// Skips detached objects. A Process is chosen only if it has no cached function
				// list, while any other ProcessFeatures implementation is always chosen.
				public boolean selectObject(T feat) {
					if (!feat.isAttached())
						return false;

					if (feat instanceof Process)
						return ((Process) feat).functions == null;
					return true;
				}
			});

			if (!lpr.isEmpty()) {
				Map<Token, List<Function>> mpFunct = ProcessWrapper.getFunctions(monitor.getConnection(), lpr);
				for (Token tkn : mpFunct.keySet()) {
					List<Function> lFunct = mpFunct.get(tkn);
					// Null entries leave the cache untouched. findProcess may create a new Process
					// for a token that was not cached yet.
					if (lFunct != null)
						findProcess(monitor, tkn).setFunctions(lFunct);
				}
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ProcessFeatures> void getStaticInfo(Monitor monitor, List<T> lProc, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			// Same selection as getFunctions, but keyed on a missing static info cache.
			lpr = select(lpr, new ObjectSelector<T>() {
				public boolean selectObject(T feat) {
					if (!feat.isAttached())
						return false;

					if (feat instanceof Process)
						return ((Process) feat).staticInfo == null;
					return true;
				}
			});

			if (!lpr.isEmpty()) {
				Map<Token, ProcessStaticInfo> mpSt = ProcessWrapper.getStaticInfo(monitor.getConnection(), lpr);
				for (Token tkn : mpSt.keySet()) {
					ProcessStaticInfo procInfo = mpSt.get(tkn);
					if (procInfo != null)
						findProcess(monitor, tkn).setStaticInfo(procInfo);
				}
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ProcessFeatures> Map<Token, ProcessDynamicInfo> getDynamicInfo(Monitor monitor,
			List<T> lProc, boolean force) throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lProc, force, Process.class);
		List lpr = lockInfo.getObjects();
		try {
			checkPresence(lpr);
			lpr = selectAttached(lpr);
			// Nothing is cached here. Detached objects are dropped, and an empty list yields a new
			// empty map instead of a wrapper call.
			if (!lpr.isEmpty())
				return ProcessWrapper.getDynamicInfo(monitor.getConnection(), lpr);
			return new HashMap<Token, ProcessDynamicInfo>();
		}
		finally {
			lockInfo.unlock();
		}
	}
}
