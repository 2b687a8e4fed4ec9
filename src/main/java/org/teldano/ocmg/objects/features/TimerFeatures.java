/*
 * Combines token, locking, attachment and enablement queries, all of which Timer provides.
 */
package org.teldano.ocmg.objects.features;

public interface TimerFeatures extends MonitorObjectFeatures, Attachable, Enablable
{
    
}
