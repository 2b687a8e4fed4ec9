/*
 * Decides, per object, whether MonitorObject.select includes its token.
 */
package org.teldano.ocmg.objects;

import org.teldano.ocmg.objects.features.MonitorObjectFeatures;

public interface ObjectSelector<T extends MonitorObjectFeatures> {
	public boolean selectObject(T object);
}
