/*
 * Root parameter type; every parameter renders itself as text via getValue.
 */
package org.teldano.ocmg.objects.context;

public interface BasicParameter
{
    public String getValue();
}
