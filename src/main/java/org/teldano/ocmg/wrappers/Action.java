/*
 * Builds a space-separated list of action elements. A null items field means empty, so adding "a"
 * then "b" yields "a b" with no leading space.
 */
package org.teldano.ocmg.wrappers;

public class Action {
	private String items;

	public Action() {
		items = null;
	}

	public static Action createEmptyPrintAction() {
		Action action = new Action();
		action.addElement("print([])");
		return action;
	}
	
	public boolean isEmpty() {
		return items == null;
	}
	
	public String getItems() {
		if (items == null) {
			return "";
		}
		else {
			return items;
		}
	}

	public String toString() {
		return getItems();
	}
	
	public void addElement(String element) {
		if (items == null) {
			items = "";
		}
		else {
			items += " ";
		}
		items += element;
	}
}
