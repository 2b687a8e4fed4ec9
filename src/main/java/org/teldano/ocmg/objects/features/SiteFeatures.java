/*
 * Site-feature objects also count as node, process and thread objects.
 */
package org.teldano.ocmg.objects.features;

public interface SiteFeatures extends MonitorObjectFeatures, NodeFeatures, Attachable
{
}
