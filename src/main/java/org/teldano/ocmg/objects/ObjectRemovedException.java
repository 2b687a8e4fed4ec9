package org.teldano.ocmg.objects;

import org.teldano.ocmg.base.MonitorException;

/**
 * Monitor objects that have been removed can not be operated on. This should
 * indicate both: you need to recreate this object and try again, or that you
 * need the monitor to fix some problems before retrying.
 * <p>
 * If object was removed with {@link MonitorObject#remove},
 * remove() or similar methods, all existing variables
 * referencing the object should become unavailable, as no more operations should
 * be performed on them. If an object was removed automatically due to
 * {@link Policy}, an exception can be thrown instead.
 */
public class ObjectRemovedException extends MonitorException {
	private static final long serialVersionUID = -2359032406545182846L;
	// Status code associated with this exception
	public static final int STATUS_OBJECT_REMOVED = -2001;

	public ObjectRemovedException() {
		super("You can not perform operations on a removed object.",
				STATUS_OBJECT_REMOVED);
	}
}
