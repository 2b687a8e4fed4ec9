/*
 * Query for attached state, which Timer sets on creation and clears on deletion.
 */
package org.teldano.ocmg.objects.features;

public interface Attachable
{
    public boolean isAttached();
}
