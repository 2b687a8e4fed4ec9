/*
 * Tests conditional services, timers, counters, integrators, thread-status tracing and
 * LibCallMeter against the MainSM from StandInTest. A service is built from a
 * ConditionalServiceDesc whose context hands out parameter placeholders, and these are spliced
 * into the action text. The handler receives the triggered reply, and the tests read what the
 * print action sent from that reply's second fragment list. Events are injected through the MainSM
 * model to trigger probes, forks and library calls.
 */
package org.teldano.ocmg.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.meters.LibCallMeter;
import org.teldano.ocmg.objects.context.Context;
import org.teldano.ocmg.objects.context.InvalidParameterException;
import org.teldano.ocmg.wrappers.CounterValue;
import org.teldano.ocmg.wrappers.GlobalCounterWrapper;
import org.teldano.ocmg.wrappers.GlobalIntegratorWrapper;
import org.teldano.ocmg.wrappers.LocalCounterWrapper;
import org.teldano.ocmg.wrappers.LocalIntegratorWrapper;

public class ServiceJobsTest extends StandInTest {

	/** Collects what a conditional service's handler is told. */
	private static ConditionalServiceHandler collect(BlockingQueue<List<Object>> told) {
		// Checks that the status is the triggered one and queues the tokens of the first fragment
		// in the second fragment list; the test thread polls the queue with a timeout.
		return (reply, fragment, param) -> {
			assertEquals(ReplyFragment.STATUS_CSR_TRIGGERED, fragment.getStatus());
			told.add(reply.getFragmentsList().get(1).get(0).getTokens());
		};
	}

	@Test
	public void conditionalServiceOnThreadStop() throws Exception {
		Process process = jacobi().getProcessList().get(0);
		process.attach();
		ConditionalServiceDesc desc = process.serviceHasBeenStopped();
		Context context = desc.getContext();
		// Splices the thread context parameter and an integer parameter of 7 into a print action,
		// so the handler gets a list holding the stopped thread's token, followed by 7.
		desc.getAction().addElement("print([" + context.createContextParameter("thread").getValue() + "],"
				+ context.createIntegerParameter(7).getValue() + ")");
		ConditionalService service = new ConditionalService(monitor, desc);
		BlockingQueue<List<Object>> told = new LinkedBlockingQueue<>();
		service.setHandler(collect(told), null);
		// A new service starts disabled.
		assertFalse(service.isEnabled());
		service.enable();
		assertTrue(service.isEnabled());
		process.stop();
		assertEquals(Arrays.asList(Arrays.asList(new Token("p_0_0")), 7), told.poll(5, TimeUnit.SECONDS));
		service.disable();
		assertFalse(service.isEnabled());
		process.cont();
		process.stop();
		// After disable a second stop prints nothing, and the short poll returns null.
		assertNull(told.poll(300, TimeUnit.MILLISECONDS));
		service.delete();
		assertTrue(service.isRemoved());
	}

	@Test
	public void probeAndProcessCreationServicesCarryTheirContext() throws Exception {
		Process process = jacobi().getProcessList().get(0);
		BlockingQueue<List<Object>> told = new LinkedBlockingQueue<>();
		ConditionalServiceDesc probe = process.serviceExecutesProbe("checkpoint");
		probe.getAction().addElement("print(" + probe.getContext().createPositionalParameter(1).getValue() + ")");
		ConditionalServiceDesc fork = process.serviceCreatesProcess();
		fork.getAction().addElement("print(" + fork.getContext().createContextParameter("new_proc").getValue() + ")");
		List<ConditionalService> services = Arrays.asList(new ConditionalService(monitor, probe),
				new ConditionalService(monitor, fork));
		services.get(0).setHandler(collect(told), null);
		services.get(1).setHandler(collect(told), null);
		ConditionalService.enable(monitor, services, true);
		// A probe with another name does not trigger; only checkpoint with positional argument 42
		// does, and print sends that argument.
		mainSM.getModel().event("probe p_0_0 other 1");
		mainSM.getModel().event("probe p_0_0 checkpoint 42");
		assertEquals(Arrays.asList(42), told.poll(5, TimeUnit.SECONDS));
		mainSM.getModel().event("fork p_0_0");
		// The fork makes a new process, p_0_4, after jacobi's four; the context's new_proc
		// parameter carries its token.
		assertEquals(Arrays.asList(new Token("p_0_4")), told.poll(5, TimeUnit.SECONDS));
		ConditionalService.delete(monitor, services, true);
	}

	@Test
	public void timerExpiryDrivesACounter() throws Exception {
		Timer timer = new Timer(monitor, 100, Node.getNodes(monitor));
		Counter counter = new Counter(monitor);
		ConditionalServiceDesc desc = timer.serviceHasExpired();
		counter.actionIncrement(desc, desc.getContext().createIntegerParameter(2));
		new ConditionalService(monitor, desc).enable();
		timer.enable();
		assertTrue(timer.isEnabled());
		CounterValue value;
		// Polls until the timer's expiry service has added 2; if it never does, the 20-second rule
		// of StandInTest ends the test.
		while ((value = counter.getValue()).getValue() != 2)
			java.lang.Thread.sleep(20);
		assertTrue(value.getTime() > value.getStartTime());
		timer.disable();
		timer.delete();
		assertTrue(timer.isRemoved());
		counter.delete();
		// After delete, getValue is refused with ObjectRemovedException.
		try {
			counter.getValue();
			fail();
		} catch (ObjectRemovedException e) {
		}
	}

	@Test
	public void countersAndIntegratorsThroughTheirWrappers() throws Exception {
		Token global = GlobalCounterWrapper.create(connection);
		GlobalCounterWrapper.increment(connection, global, 3);
		GlobalCounterWrapper.increment(connection, global, 4);
		// The true read returns 7 from the two increments and zeroes the counter, so the next read
		// with false gives 0.
		assertEquals(7.0, GlobalCounterWrapper.getValue(connection, global, true).getValue(), 0);
		assertEquals(0.0, GlobalCounterWrapper.getValue(connection, global, false).getValue(), 0);
		GlobalCounterWrapper.delete(connection, Arrays.asList(global));
		try {
			// A deleted token is unknown to MainSM and gives the unknown-object status.
			GlobalCounterWrapper.getValue(connection, global, false);
			fail();
		} catch (MonitorException e) {
			assertEquals(ReplyFragment.STATUS_UNKNOWN_OBJECT, e.getCode());
		}
		Token local = LocalCounterWrapper.create(connection, new Token("line_12"));
		LocalCounterWrapper.increment(connection, local, 5);
		assertEquals(5.0, LocalCounterWrapper.getValue(connection, local, true).getStartTime(), 0);
		assertEquals(0.0, LocalCounterWrapper.getValue(connection, local, false).getStartTime(), 0);
		LocalCounterWrapper.delete(connection, Arrays.asList(local));

		Token integrator = GlobalIntegratorWrapper.create(connection);
		GlobalIntegratorWrapper.increment(connection, integrator, 2.5);
		assertEquals(2.5, GlobalIntegratorWrapper.getValue(connection, integrator, false).getValue(), 0);
		GlobalIntegratorWrapper.delete(connection, Arrays.asList(integrator));
		Token localIntegrator = LocalIntegratorWrapper.create(connection, new Token("line_12"));
		// Sent as raw request text with 2 and 1.5; the integral read back is 3.0, which is 2 times
		// 1.5, and the true read then resets it.
		connection.sendRequest(":pa_integrator_local_increment(" + localIntegrator + ",2,1.5)");
		assertEquals(3.0, LocalIntegratorWrapper.getValue(connection, localIntegrator, true).getIntegral(), 0);
		assertEquals(0.0, LocalIntegratorWrapper.getValue(connection, localIntegrator, false).getIntegral(), 0);
		LocalIntegratorWrapper.delete(connection, Arrays.asList(localIntegrator));
	}

	@Test
	public void threadStatusTraceFollowsTheMonitor() throws Exception {
		Policy policy = new Policy();
		policy.setTraceThreadStatus(true);
		assertEquals(4000, policy.getTraceInterval());
		Policy parent = new Policy();
		parent.setTraceInterval(100);
		// A new Policy's interval is 4000, but the union with a parent set to 100 gives 100.
		assertEquals(100, Policy.union(parent, policy).getTraceInterval());
		// Process.setPolicy is a static setting, so finally resets it to null for the tests that
		// follow.
		Process.setPolicy(policy);
		try {
			Process process = jacobi().getProcessList().get(2);
			// Under this policy the process is already attached when it is fetched, and isRunning
			// starts out false.
			assertTrue(process.isAttached());
			assertFalse(process.isRunning());
			process.cont();
			assertTrue(process.isRunning());
			process.stop();
			assertFalse(process.isRunning());
			process.cont();
			process.terminate();
			assertTrue(process.isTerminated());
			assertFalse(process.isRunning());
		} finally {
			Process.setPolicy(null);
		}
	}

	@Test
	public void libCallMeterCountsAndTimesCalls() throws Exception {
		List<Process> threads = jacobi().getProcessList().subList(0, 1);
		LibCallMeter meter = new LibCallMeter(monitor, threads, "libmpi", null, null, LibCallMeter.Type.TYPE_COUNT_TIME);
		meter.enable();
		mainSM.getModel().event("libcall p_0_0 libmpi 1.5");
		mainSM.getModel().event("libcall p_0_1 libmpi 7");
		mainSM.getModel().event("libcall p_0_0 libc 9");
		mainSM.getModel().event("libcall p_0_0 libmpi 2");
		// Only the two libmpi calls of p_0_0 count, because p_0_1 is not metered and libc is
		// another library: a count of 2 and a time of 1.5 + 2 = 3.5.
		assertEquals(2.0, meter.getCount().getValue(), 0);
		assertEquals(3.5, meter.getTime().getIntegral(), 1e-6);
		meter.disable();
		mainSM.getModel().event("libcall p_0_0 libmpi 2");
		// After disable a further call is not counted.
		assertEquals(2.0, meter.getCount().getValue(), 0);
		meter.delete();

		LibCallMeter timeOnly = new LibCallMeter(monitor, threads, "libmpi", null, null, LibCallMeter.Type.TYPE_TIME);
		try {
			// A time-only meter refuses getCount.
			timeOnly.getCount();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		timeOnly.delete();
	}

	@Test
	public void contextsRefuseParametersTheyDoNotHave() throws Exception {
		Process process = jacobi().getProcessList().get(0);
		try {
			// The stop context has no positional parameters and no potential, so both throw
			// InvalidParameterException; the library-call context does have potential, which
			// renders as $potential.
			process.serviceHasBeenStopped().getContext().createPositionalParameter(1);
			fail();
		} catch (InvalidParameterException e) {
		}
		try {
			process.serviceHasBeenStopped().getContext().createContextParameter("potential");
			fail();
		} catch (InvalidParameterException e) {
		}
		assertEquals("$potential", process.serviceLibCallStarted("libmpi", null, null).getContext()
				.createContextParameter("potential").getValue());
	}
}
