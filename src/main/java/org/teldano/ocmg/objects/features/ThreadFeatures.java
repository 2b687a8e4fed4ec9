/*
 * Base of the site, node, process, thread chain; adds attachment only.
 */
package org.teldano.ocmg.objects.features;

public interface ThreadFeatures extends MonitorObjectFeatures, Attachable
{
}
