package org.teldano.ocmg.objects.context;

/**
 * An interface for defining positional parameters.
 */
public interface PositionalParameter extends ContextParameter
{
}
