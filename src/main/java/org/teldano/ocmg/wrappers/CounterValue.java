/*
 * Result of a counter read: the value together with the two times the reply supplies. toString
 * shows only the value.
 */
package org.teldano.ocmg.wrappers;

public class CounterValue {
	private double value;
	private double time;
	private double startTime;
	public CounterValue(double value, double time, double startTime) {
		this.value = value;
		this.time = time;
		this.startTime = startTime;
	}
	public double getValue() {
		return value;
	}
	public double getTime() {
		return time;
	}
	public double getStartTime() {
		return startTime;
	}

	public String toString() {
		return Double.toString(value);
	}
}
