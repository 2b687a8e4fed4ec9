/*
 * Sits between sites and processes; Timer attaches to lists of these.
 */
package org.teldano.ocmg.objects.features;

public interface NodeFeatures extends MonitorObjectFeatures, ProcessFeatures, Attachable
{
}
