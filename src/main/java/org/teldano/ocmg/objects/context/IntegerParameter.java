package org.teldano.ocmg.objects.context;

/**
 * An interface for defining parameters that can represent an integer.
 */
public interface IntegerParameter extends DoubleParameter
{
}
