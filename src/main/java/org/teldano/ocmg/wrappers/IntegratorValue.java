package org.teldano.ocmg.wrappers;

/**
 * The {@code IntegratorValue} class holds full
 * information about an integrator.
 */
public class IntegratorValue
{
    /**
     * No setters exist, so all three fields keep the values given to the constructor.
     */
    private double integral;
    private double value;
    private double time;

    /**
     * Creates an object from an integral and the current value.
     *
     * @param integral The integral counter, this holds.
     * @param value The current value the counter notes.
     */
    public IntegratorValue(double integral, double value)
    {
        this.integral = integral;
        this.value = value;
        // This form takes no timestamp, so the time reads as 0.0 rather than a real insertion
        // time.
        this.time = 0.0;
    }

    /**
     * Creates an object from an integral, the current value
     * and the time the last data were inserted into the counter.
     *
     * @param integral The integral counter, this holds.
     * @param value The current value the counter notes.
     * @param time The timestamp of the last data.
     */
    public IntegratorValue(double integral, double value, double time)
    {
        this.integral = integral;
        this.value = value;
        this.time = time;
    }

    /**
     * Returns the integral value.
     *
     * @return The integral value the counter holds.
     */
    public double getIntegral()
    {
        return integral;
    }

    /**
     * Returns the current value.
     *
     * @return The current value the counter notes.
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Returns the time the last data were inserted into the counter.
     *
     * @return The timestamp of the last data.
     */
    public double getTime()
    {
        return time;
    }

    /**
     * Converts the object into a simple informative string.
     *
     * @return The string containing the integral and the current value.
     */
    public String toString()
    {
        // The time field is left out of this text; only the integral and the current value appear.
        return Double.toString(integral) + " (current=" + Double.toString(value) + ")";
    }
}
