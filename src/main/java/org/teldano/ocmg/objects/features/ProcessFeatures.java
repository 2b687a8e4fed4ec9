/*
 * Any process-feature object is also a thread-feature object.
 */
package org.teldano.ocmg.objects.features;

public interface ProcessFeatures extends MonitorObjectFeatures, ThreadFeatures, Attachable
{
}
