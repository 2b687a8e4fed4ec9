/*
 * Query for enabled state; Timer sets it in enable and clears it in disable.
 */
package org.teldano.ocmg.objects.features;

public interface Enablable
{
    public boolean isEnabled();
}
