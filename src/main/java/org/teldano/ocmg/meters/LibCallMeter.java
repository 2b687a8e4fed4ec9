/*
 * Measures calls to a named library function in given threads by tying a monitor counter and
 * integrator to conditional services that fire when a call starts and ends. The constructor builds
 * every object at once, as Type selects. enable and disable switch all services together, and
 * getCount and getTime read the accumulated values. delete releases the remote objects, after
 * which both getters throw.
 */
package org.teldano.ocmg.meters;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.objects.ConditionalService;
import org.teldano.ocmg.objects.ConditionalServiceDesc;
import org.teldano.ocmg.objects.Counter;
import org.teldano.ocmg.objects.Integrator;
import org.teldano.ocmg.objects.Monitor;
import org.teldano.ocmg.objects.context.Context;
import org.teldano.ocmg.objects.context.InvalidParameterException;
import org.teldano.ocmg.objects.features.ThreadFeatures;
import org.teldano.ocmg.wrappers.CounterValue;
import org.teldano.ocmg.wrappers.Function;
import org.teldano.ocmg.wrappers.IntegratorValue;

public class LibCallMeter {
	
	private Monitor monitor;
	private Counter counter;
	private Integrator integrator;
	private ConditionalService serviceStart;
	private ConditionalService serviceEnd;
	/**
	 * Holds every service created here, so that enable and disable act on all of them in one call.
	 */
	private List<ConditionalService> services;
	private Type type;

	/**
	 * TYPE_COUNT uses only the counter, TYPE_TIME only the integrator, and TYPE_COUNT_TIME both.
	 */
	public enum Type {
		TYPE_COUNT,
		TYPE_TIME,
		TYPE_COUNT_TIME,
	}
	
	public <T extends ThreadFeatures> LibCallMeter(Monitor monitor,
			List<T> threads, String libName, List<Integer> args,
			List<Function> returnValue, Type type) throws ConnectionException, MonitorException, InvalidParameterException {
		this.type = type;
		this.monitor = monitor;
		
		services = new LinkedList<ConditionalService>();
		createServices(threads, libName, args, returnValue);
	}

	private <T extends ThreadFeatures> void createServices(List<T> threads, String libName,
			List<Integer> args, List<Function> returnValue) throws ConnectionException, MonitorException, InvalidParameterException {
		// The flags are set by exclusion: TYPE_COUNT_TIME sets both, and so would a null type.
		boolean doCount = (type != Type.TYPE_TIME);
		boolean doTime = (type != Type.TYPE_COUNT);
		
		if (doCount)
			counter = new Counter(monitor);
		if (doTime)
			integrator = new Integrator(monitor);
		
		if (!doCount && !doTime)
			return;
		
		// The start event always gets a service, since both counting and timing hook into it.
		ConditionalServiceDesc csd = org.teldano.ocmg.objects.Thread.serviceLibCallStarted(threads, libName, args, returnValue);
		Context context = csd.getContext();
		
		// Each call start adds 1 to the counter.
		if (doCount)
			counter.actionIncrement(csd, context.createIntegerParameter(1));
		// At call start the integrator gets weight -1 with the event's time and potential context
		// values; the end service below adds weight +1 with the time, so the two events act in
		// opposite directions.
		if (doTime)
			integrator.actionIncrementPotential(csd, context.createIntegerParameter(-1), context.createContextParameter("time"), context.createContextParameter("potential"));
		
		
		serviceStart = new ConditionalService(monitor, csd);
		services.add(serviceStart);
		
		
		// The end service exists only for timing; a count-only meter watches just the start.
		if (doTime) {
			csd = org.teldano.ocmg.objects.Thread.serviceLibCallEnded(threads, libName, args, returnValue);
			context = csd.getContext();
			
			integrator.actionIncrementPotential(csd, context.createIntegerParameter(1), context.createContextParameter("time"), context.createIntegerParameter(1));
		    
			serviceEnd = new ConditionalService(monitor, csd);
		    services.add(serviceEnd);
		}


	    
	}
	
	public void enable() throws ConnectionException, MonitorException {
		ConditionalService.enable(monitor, services, true);
	}
	
	public void disable() throws ConnectionException, MonitorException {
		ConditionalService.disable(monitor, services, true);
	}
	
	public void delete() throws ConnectionException, MonitorException {
		// The list is emptied first, so enable or disable after delete sends nothing.
		services.clear();
		if (counter != null) {
			counter.delete();
			// Setting the fields to null makes getCount and getTime throw afterwards, and keeps a
			// repeated delete from reaching the same remote objects again.
			counter = null;
		}
		if (integrator != null) {
			integrator.delete();
			integrator = null;
		}
		if (serviceStart != null) {
			serviceStart.delete();
			serviceStart = null;
		}
		if (serviceEnd != null) {
			serviceEnd.delete();
			serviceEnd = null;
		}
	}
	
	public CounterValue getCount() throws ConnectionException, MonitorException, UnsupportedOperationException {
		// counter is null when the type excludes counting, or after delete.
		if (counter == null)
			throw new UnsupportedOperationException("Meter was not configured to provide count value.");
		
		return counter.getValue();
	}
	
	public IntegratorValue getTime() throws ConnectionException, MonitorException, UnsupportedOperationException {
		if (integrator == null)
			throw new UnsupportedOperationException("Meter was not configured to provide time value.");
		
		return integrator.getValue();
	}
}
