/*
 * Holder for the condition text of a conditional request.
 */
package org.teldano.ocmg.wrappers;

public class ConditionalAction {
	private String items;

	ConditionalAction(String items) {
		this.items = items;
	}
	
	public String getItems() {
		return items;
	}
}
