/*
 * Models a monitored thread and is the base class of Process. The stop, cont, suspend and resume
 * methods lock this object and delegate to static methods, which lock the objects, keep only the
 * attached ones and call ThreadWrapper. The service methods build ConditionalServiceDesc objects
 * that pair a ThreadWrapper event description with a context description for that kind of event.
 * When setupThreadTrace succeeds, three conditional services report stop, continue and termination
 * events to serviceTriggered, which keeps the flags that isRunning and isTerminated read.
 */
package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.context.ContextDescription;
import org.teldano.ocmg.objects.features.ThreadFeatures;
import org.teldano.ocmg.wrappers.Action;
import org.teldano.ocmg.wrappers.Function;
import org.teldano.ocmg.wrappers.ThreadWrapper;

public class Thread extends MonitorObject implements ThreadFeatures, ConditionalServiceHandler {
	/**
	 * Thread-level shared policy, combined with a subclass's policy in the constructor.
	 */
	private static Policy sharedPolicy;

	/**
	 * Built once in the static initializer. The probe description enables positional parameters,
	 * while the new_proc and potential descriptions each add one named parameter. Each is paired
	 * with a service kind below.
	 */
	private static ContextDescription contextDescriptionProbe;
	private static ContextDescription contextDescriptionNewProc;
	private static ContextDescription contextDescriptionPotential;

	/**
	 * Set only after setupThreadTrace has enabled all three services, and cleared again on detach.
	 */
	private boolean traceEnabled;
	/**
	 * Changed only by serviceTriggered. Because it starts false, isRunning reports false until a
	 * continue event arrives.
	 */
	private boolean running = false;
	private boolean terminated = false;

	/**
	 * Services created by setupThreadTrace, and null whenever tracing is off.
	 */
	private ConditionalService csStopped;
	private ConditionalService csContinued;
	private ConditionalService csTerminated;

	/**
	 * Handler info passed to each service so serviceTriggered can tell which event fired. The
	 * values are compared with equals, not by reference.
	 */
	private static final Integer ACTION_STOPPED;
	private static final Integer ACTION_CONTINUED;
	private static final Integer ACTION_TERMINATED;
	static {
		contextDescriptionProbe = ContextDescription.createDefault();
		contextDescriptionProbe.enablePositionalParameter(true);

		contextDescriptionNewProc = ContextDescription.createDefault();
		contextDescriptionNewProc.addParameter("new_proc");

		contextDescriptionPotential = ContextDescription.createDefault();
		contextDescriptionPotential.addParameter("potential");

		ACTION_STOPPED = new Integer(1);
		ACTION_CONTINUED = new Integer(2);
		ACTION_TERMINATED = new Integer(3);
	}

	public static void setPolicy(Policy newPolicy) {
		sharedPolicy = newPolicy;
	}

	protected Thread(Policy policy, Monitor monitor, Token token) {
		// The effective policy is the union of Thread's shared policy and the policy given by the
		// subclass.
		super(Policy.union(sharedPolicy, policy), monitor, token);
		traceEnabled = false;
	}

	/**
	 * Creates the three services with an empty print action, with this object as handler, and
	 * enables them in one call. Only if every step succeeds is traceEnabled set. Both exception
	 * types are caught here, so callers never see a failure.
	 */
	protected void setupThreadTrace() {
		try {
			List<ConditionalService> lService = new LinkedList<ConditionalService>();
			Action printAction = Action.createEmptyPrintAction();

			csStopped = new ConditionalService(getMonitor(), serviceHasBeenStopped().getConditionalAction(),
					printAction);
			csStopped.setHandler(this, ACTION_STOPPED);
			lService.add(csStopped);

			csContinued = new ConditionalService(getMonitor(), serviceHasBeenContinued().getConditionalAction(),
					printAction);
			csContinued.setHandler(this, ACTION_CONTINUED);
			lService.add(csContinued);

			csTerminated = new ConditionalService(getMonitor(), serviceHasTerminated().getConditionalAction(),
					printAction);
			csTerminated.setHandler(this, ACTION_TERMINATED);
			lService.add(csTerminated);

			// All three services are enabled together. If this throws, all three exist and are
			// deleted below.
			ConditionalService.enable(getMonitor(), lService, true);
			traceEnabled = true;
		}
		catch (ConnectionException e) {
		}
		catch (MonitorException e) {
		}
		// Deletes whichever services were created before a failure, and resets their fields to
		// null.
		if (!traceEnabled) {
			try {
				if (csStopped != null) {
					csStopped.delete();
					csStopped = null;
				}
				if (csContinued != null) {
					csContinued.delete();
					csContinued = null;
				}
				if (csTerminated != null) {
					csTerminated.delete();
					csTerminated = null;
				}
			}
			catch (ConnectionException e) {
			}
			catch (MonitorException e) {
			}
		}
	}

	@Override
	void setAttached(boolean newValue) {
		if (!newValue && traceEnabled) {
			removeCS(csStopped);
			removeCS(csContinued);
			removeCS(csTerminated);
			csStopped = null;
			csContinued = null;
			csTerminated = null;
			traceEnabled = false;
		}
		super.setAttached(newValue);
	}

	private void removeCS(ConditionalService cs) {
		if (cs != null) {
			try {
				cs.delete();
			}
			catch (ConnectionException e) {
			}
			catch (MonitorException e) {
			}
		}
	}

	/**
	 * Locks this thread and delegates with force false. The static call does nothing if the thread
	 * is detached.
	 */
	public void stop() throws ConnectionException, MonitorException {
		lock();
		try {
			List<Thread> lThr = new LinkedList<Thread>();

			lThr.add(this);
			stop(getMonitor(), lThr, false);
		}
		finally {
			unlock();
		}
	}

	public void cont() throws ConnectionException, MonitorException {
		lock();

		try {
			List<Thread> lThr = new LinkedList<Thread>();

			lThr.add(this);
			cont(getMonitor(), lThr, false);
		}
		finally {
			unlock();
		}
	}

	public void suspend() throws ConnectionException, MonitorException {
		lock();
		try {
			List<Thread> lThr = new LinkedList<Thread>();

			lThr.add(this);
			suspend(getMonitor(), lThr, false);
		}
		finally {
			unlock();
		}
	}

	public void resume() throws ConnectionException, MonitorException {
		lock();
		try {
			List<Thread> lThr = new LinkedList<Thread>();

			lThr.add(this);
			resume(getMonitor(), lThr, false);
		}
		finally {
			unlock();
		}
	}

	/**
	 * Fresh one-element list used by the per-instance service methods.
	 */
	private List<Thread> thisList() {
		List<Thread> lThr = new LinkedList<Thread>();
		lThr.add(this);
		return lThr;
	}

	public ConditionalServiceDesc serviceCreatesProcess() {
		return serviceCreatesProcess(thisList());
	}

	public ConditionalServiceDesc serviceHasTerminated() {
		return serviceHasTerminated(thisList());
	}

	public ConditionalServiceDesc serviceHasBeenStopped() {
		return serviceHasBeenStopped(thisList());
	}

	public ConditionalServiceDesc serviceHasBeenContinued() {
		return serviceHasBeenContinued(thisList());
	}

	public ConditionalServiceDesc serviceExecutesProbe(String name) {
		return serviceExecutesProbe(thisList(), name);
	}

	public ConditionalServiceDesc serviceLibCallStarted(String name, List<Integer> pids, List<Function> processes) {
		return serviceLibCallStarted(thisList(), name, pids, processes);
	}

	public ConditionalServiceDesc serviceLibCallEnded(String name, List<Integer> pids, List<Function> processes) {
		return serviceLibCallEnded(thisList(), name, pids, processes);
	}

	public static <T extends ThreadFeatures> void stop(Monitor monitor, List<T> lThr, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lThr, force, Thread.class);
		List ltr = lockInfo.getObjects();
		try {
			// Detached threads are dropped silently, and an empty result avoids a wrapper call.
			// The same filter is used by cont, suspend and resume.
			ltr = selectAttached(ltr);
			if (!ltr.isEmpty())
				ThreadWrapper.stop(monitor.getConnection(), ltr);
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ThreadFeatures> void cont(Monitor monitor, List<T> lThr, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lThr, force, Thread.class);
		List ltr = lockInfo.getObjects();
		try {
			ltr = selectAttached(ltr);
			if (!ltr.isEmpty())
				ThreadWrapper.cont(monitor.getConnection(), ltr);
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ThreadFeatures> void suspend(Monitor monitor, List<T> lThr, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lThr, force, Thread.class);
		List ltr = lockInfo.getObjects();
		try {
			ltr = selectAttached(ltr);
			if (!ltr.isEmpty())
				ThreadWrapper.suspend(monitor.getConnection(), ltr);
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ThreadFeatures> void resume(Monitor monitor, List<T> lThr, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lThr, force, Thread.class);
		List ltr = lockInfo.getObjects();
		try {
			ltr = selectAttached(ltr);
			if (!ltr.isEmpty())
				ThreadWrapper.resume(monitor.getConnection(), ltr);
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceCreatesProcess(List<T> lThr) {
		// Process creation events use the new_proc context description.
		return new ConditionalServiceDesc(ThreadWrapper.serviceCreatesProcess(selectAll(lThr)),
				contextDescriptionNewProc);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceHasTerminated(List<T> lThr) {
		// Stop, continue, termination and library-call-end events use contextDescriptionBase,
		// inherited from the superclass.
		return new ConditionalServiceDesc(ThreadWrapper.serviceHasTerminated(selectAll(lThr)),
				contextDescriptionBase);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceHasBeenStopped(List<T> lThr) {
		return new ConditionalServiceDesc(ThreadWrapper.serviceHasBeenStopped(selectAll(lThr)),
				contextDescriptionBase);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceHasBeenContinued(List<T> lThr) {
		return new ConditionalServiceDesc(ThreadWrapper.serviceHasBeenContinued(selectAll(lThr)),
				contextDescriptionBase);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceExecutesProbe(List<T> lThr, String name) {
		// Probe events use the description with positional parameters enabled.
		return new ConditionalServiceDesc(ThreadWrapper.serviceExecutesProbe(selectAll(lThr), name),
				contextDescriptionProbe);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceLibCallStarted(List<T> lThr, String name,
			List<Integer> pids, List<Function> processes) {
		// Library-call-start events use the potential context description.
		return new ConditionalServiceDesc(ThreadWrapper.serviceLibCallStarted(selectAll(lThr), name, pids, processes),
				contextDescriptionPotential);
	}

	public static <T extends ThreadFeatures> ConditionalServiceDesc serviceLibCallEnded(List<T> lThr, String name,
			List<Integer> pids, List<Function> processes) {
		return new ConditionalServiceDesc(ThreadWrapper.serviceLibCallEnded(selectAll(lThr), name, pids, processes),
				contextDescriptionBase);
	}

	public void serviceTriggered(Reply reply, ReplyFragment rf, Object handlerInfo) {
		// Maps handler info to a flag update and ignores any other value. Nothing resets
		// terminated once it is set.
		if (ACTION_STOPPED.equals(handlerInfo))
			running = false;
		else if (ACTION_CONTINUED.equals(handlerInfo))
			running = true;
		else if (ACTION_TERMINATED.equals(handlerInfo))
			terminated = true;
	}

	private void checkTraceEnabled() throws UnsupportedOperationException {
		// Thrown when tracing was not requested by the policy, when setup failed, or after a
		// detach turned it off.
		if (!traceEnabled)
			throw new UnsupportedOperationException("Operation requires thread trace to be enabled.");
	}

	public boolean isRunning() throws UnsupportedOperationException {
		checkTraceEnabled();
		// A termination event takes precedence over the last stop or continue state.
		if (terminated)
			return false;
		return running;
	}

	public boolean isTerminated() throws UnsupportedOperationException {
		checkTraceEnabled();
		return terminated;
	}
}
