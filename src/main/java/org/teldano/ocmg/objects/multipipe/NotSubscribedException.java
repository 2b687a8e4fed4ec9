/*
 * Checked exception that Subscriber.fetch throws after the subscriber has unsubscribed.
 */
package org.teldano.ocmg.objects.multipipe;

public class NotSubscribedException extends Exception {
	private static final long serialVersionUID = 6369574214242824185L;
	public NotSubscribedException() {
		super("Listener already unsubscribed.");
	}
}
