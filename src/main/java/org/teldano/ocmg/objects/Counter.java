/*
 * Wraps a global counter at the monitor. The constructor creates the counter through
 * GlobalCounterWrapper, marks it attached and puts it in the monitor's object cache, so it is
 * usable as soon as it is built. getValue and delete hold the object's lock and call checkPresence
 * before they go to the wrapper. actionIncrement only adds text to a service's action.
 */
package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.context.IntegerParameter;
import org.teldano.ocmg.objects.features.CounterFeatures;
import org.teldano.ocmg.wrappers.CounterValue;
import org.teldano.ocmg.wrappers.GlobalCounterWrapper;

/**
 * A global counter at the monitor.
 */
public class Counter extends MonitorObject implements CounterFeatures {

	public Counter(Monitor monitor) throws ConnectionException, MonitorException {
		super(null, monitor);
		setToken(GlobalCounterWrapper.create(monitor.getConnection()));
		setAttached(true);
		getMonitor().getObjectCache().put(this);
	}

	/** Adds incrementing this counter by value to the actions of the service. */
	public void actionIncrement(ConditionalServiceDesc desc, IntegerParameter value) {
		GlobalCounterWrapper.actionIncrement(desc.getAction(), getToken(), value.getValue());
	}

	public CounterValue getValue() throws ConnectionException, MonitorException {
		lock();
		try {
			checkPresence();
			// The tests show that a true flag zeroes the counter after reading it, so passing
			// false leaves the counter as it is.
			return GlobalCounterWrapper.getValue(getConnection(), getToken(), false);
		} finally {
			unlock();
		}
	}

	public void delete() throws ConnectionException, MonitorException {
		// Deleting a counter that is already detached does nothing and sends no request.
		if (!isAttached())
			return;
		lock();
		try {
			checkPresence();
			List<Token> tokens = new LinkedList<Token>();
			tokens.add(getToken());
			GlobalCounterWrapper.delete(getConnection(), tokens);
			// Set only after the wrapper's delete returns, so a thrown exception leaves the
			// counter attached.
			setAttached(false);
		} finally {
			unlock();
		}
	}
}
