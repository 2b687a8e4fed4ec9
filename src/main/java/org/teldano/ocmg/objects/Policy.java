package org.teldano.ocmg.objects;

/**
 * A class used by several objects to describe how certain objects should react.
 * Each property can have value {@code true} or {@code false}, or if value is
 * not provided, default value will be chosen.
 * <ul>
 * <li>{@link #setAutomaticRemove(boolean)}
 * <p>An object that is no longer used at a monitor can be automatically removed.
 * By default, value is set to {@code true}.</p>
 * <li>{@link #setTraceThreadStatus(boolean)}
 * <p>An object can create a separate thread that will continuously update status
 * of this object and perform actions defined in objects' code. By default,
 * value is set to {@code false}.</p>
 * <li>{@link #setTraceValue(boolean)}
 * <p>If a object is of certain type, it's value can be continuously read from the
 * monitor. By default, value is set to {@code false}.</p>
 * <li>{@link #setTraceInterval(int)}
 * <p>A time period in milliseconds during which thread associated with that object
 * is inactive. If negative, {@code 4000} is used.</p>
 * </ul>
 * <p>Policies are passed as arguments to objects as an instance of the object,
 * where certain policies are constrained to the single object. Policies for
 * some objects, like {@link Node}, are defined as static. Static polices
 * determine the initial policy given to any newly created object.</p>
 */
public class Policy {
	private static final int VALUE_UNKNOWN = 0;
	private static final int VALUE_TRUE = 1;
	private static final int VALUE_FALSE = 2;
	private Policy parent;
	private int automaticRemove;
	private int traceThreadStatus;
	private int traceValue;
	private int traceInterval = -1;

	public Policy() {
	}

	public Policy(Policy parent) {
		if (parent == null) {
			return;
		}
		automaticRemove = parent.automaticRemove;
		traceThreadStatus = parent.traceThreadStatus;
		traceValue = parent.traceValue;
		traceInterval = parent.traceInterval;
	}

	void setParent(Policy parent) {
		this.parent = parent;
	}

	static Policy union(Policy first, Policy second) {
		if (first == null) {
			return new Policy(second);
		}
		if (second == null) {
			return new Policy(first);
		}
		Policy result = new Policy(first);
		if (second.automaticRemove != VALUE_UNKNOWN) {
			result.automaticRemove = second.automaticRemove;
		}
		if (second.traceThreadStatus != VALUE_UNKNOWN) {
			result.traceThreadStatus = second.traceThreadStatus;
		}
		if (second.traceValue != VALUE_UNKNOWN) {
			result.traceValue = second.traceValue;
		}
		if (second.traceInterval >= 0) {
			result.traceInterval = second.traceInterval;
		}
		return result;
	}

	/**
	 * Indicates if object will be automatically removed when not used at the
	 * monitor.
	 */
	public void setAutomaticRemove(boolean value) {
		automaticRemove = convert(value);
	}

	/**
	 * Indicates if object will be automatically removed when not being used at
	 * the monitor. If it is not defined, but there is a
	 * {@link #setParent}, value from its parent is returned. Default
	 * value is {@code true}.
	 */
	public boolean getAutomaticRemove() {
		if (automaticRemove == VALUE_UNKNOWN && parent != null) {
			return parent.getAutomaticRemove();
		}
		return convert(automaticRemove, true);
	}

	/**
	 * Indicates if a separate thread will be created for an object that will
	 * continually update its status and optionally perform additional
	 * data-gathering actions.
	 */
	public void setTraceThreadStatus(boolean value) {
		traceThreadStatus = convert(value);
	}

	/**
	 * Indicates if a separate thread will be created for an object that will
	 * continually update its status and optionally perform additional
	 * data-gathering actions. If it is not defined, but there is a
	 * {@link #setParent}, value from its parent is returned. Default
	 * value is {@code false}.
	 */
	public boolean getTraceThreadStatus() {
		if (traceThreadStatus == VALUE_UNKNOWN && parent != null) {
			return parent.getTraceThreadStatus();
		}
		return convert(traceThreadStatus, false);
	}

	/**
	 * Indicates if application should download value of an object from the
	 * monitor. If object is not attached, it is ignored.
	 */
	public void setTraceValue(boolean value) {
		traceValue = convert(value);
	}

	/**
	 * Indicates if application should download value of an object from the
	 * monitor. If object is not attached, it is ignored. If it is not defined,
	 * but there is a {@link #setParent}, value from its parent is
	 * returned. Default value is {@code false}.
	 */
	public boolean getTraceValue() {
		if (traceValue == VALUE_UNKNOWN && parent != null) {
			return parent.getTraceValue();
		}
		return convert(traceValue, false);
	}

	/**
	 * Time period in milliseconds during which object's thread is inactive.
	 * Helps with balancing load between application and local computer or
	 * remote server.
	 */
	public void setTraceInterval(int value) {
		traceInterval = value;
	}

	/**
	 * Time period in milliseconds during which object's thread is inactive. If
	 * it is negative, but there is a {@link #setParent}, value from
	 * its parent is returned. Otherwise a negative value yields 4000 ms.
	 */
	public int getTraceInterval() {
		int result = traceInterval >= 0 || parent == null ? 
				traceInterval : 
				parent.getTraceInterval();
		return result < 0 ? 4000 : result;
	}

	private static int convert(boolean value) {
		return value ? VALUE_TRUE : VALUE_FALSE;
	}

	private static boolean convert(int value, boolean undef) {
		switch (value) {
		case VALUE_TRUE:
			return true;
		case VALUE_FALSE:
			return false;
		default:
			return undef;
		}
	}
}
