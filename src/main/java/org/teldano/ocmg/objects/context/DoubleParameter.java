package org.teldano.ocmg.objects.context;

/**
 * An interface to represent double parameter.
 * All parameters implement this type of parameter.
 */
public interface DoubleParameter extends BasicParameter
{
}
