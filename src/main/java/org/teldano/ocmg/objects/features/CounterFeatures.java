/*
 * Marker type with no members beyond MonitorObjectFeatures.
 */
package org.teldano.ocmg.objects.features;

public interface CounterFeatures extends MonitorObjectFeatures
{

}
