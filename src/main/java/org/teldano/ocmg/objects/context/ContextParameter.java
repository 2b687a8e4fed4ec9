package org.teldano.ocmg.objects.context;

/**
 * An interface for defining parameters that are part of context.
 */
public interface ContextParameter extends IntegerParameter
{
}
