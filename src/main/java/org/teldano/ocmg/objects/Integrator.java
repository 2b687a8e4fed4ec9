/*
 * Wraps a global integrator at the monitor. The constructor creates the integrator through
 * GlobalIntegratorWrapper, marks it attached and registers it in the monitor's object cache.
 * getValue and delete take the object's lock and call checkPresence before they call the wrapper.
 * actionIncrementPotential only writes an increment into a service's action, using the parameter
 * values of that service's context.
 */
package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.context.DoubleParameter;
import org.teldano.ocmg.objects.context.IntegerParameter;
import org.teldano.ocmg.objects.features.IntegratorFeatures;
import org.teldano.ocmg.wrappers.GlobalIntegratorWrapper;
import org.teldano.ocmg.wrappers.IntegratorValue;

/**
 * A global integrator at the monitor.
 */
public class Integrator extends MonitorObject implements IntegratorFeatures {

	public Integrator(Monitor monitor) throws ConnectionException, MonitorException {
		super(null, monitor);
		setToken(GlobalIntegratorWrapper.create(monitor.getConnection()));
		setAttached(true);
		getMonitor().getObjectCache().put(this);
	}

	/** Adds incrementing this integrator by value at time, with potential, to the actions of the service. */
	public void actionIncrementPotential(ConditionalServiceDesc desc, DoubleParameter value,
			DoubleParameter time, IntegerParameter potential) {
		// The value, time and potential are the text of parameters from the service's context, so
		// they must be created from desc's own context.
		GlobalIntegratorWrapper.actionIncrementPotential(desc.getAction(), getToken(), value.getValue(),
				time.getValue(), potential.getValue());
	}

	public IntegratorValue getValue() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			// With false the integral is kept; the tests show a true flag zeroes it after reading.
			return GlobalIntegratorWrapper.getValue(getConnection(), getToken(), false);
		} finally {
			unlock();
		}
	}

	public void delete() throws ConnectionException, MonitorException {
		// Deleting an integrator that is already detached returns at once.
		if (!isAttached())
			return;
		lock();
		try {
			checkPresence();
			List<Token> tokens = new LinkedList<Token>();
			tokens.add(getToken());
			GlobalIntegratorWrapper.delete(getConnection(), tokens);
			// Reached only when the wrapper's delete succeeds; an exception leaves the integrator
			// attached.
			setAttached(false);
		} finally {
			unlock();
		}
	}
}
