/*
 * Holds monitor objects keyed by their token value string and groups them into named lists; every
 * method synchronizes on the cache, so callers such as Node.findNode can hold the same lock to
 * make a lookup and an insert one step.
 */
package org.teldano.ocmg.objects;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.Token;

/**
 * An object which keeps all monitor objects that were already attached to
 * monitor. This ensures that a monitor object is constrained to only one
 * instance.
 */
public class ObjectCache {
	private HashMap<String, MonitorObject> objects;
	private HashMap<String, List<Object>> collections;

	ObjectCache() {
		objects = new HashMap<>();
		collections = new HashMap<>();
	}

	synchronized void put(MonitorObject object) {
		objects.put(object.getToken().getValue(), object);
	}

	synchronized MonitorObject get(String value) {
		return objects.get(value);
	}

	synchronized MonitorObject get(Token token) {
		return objects.get(token.getValue());
	}

	synchronized void remove(MonitorObject object) {
		objects.remove(object.getToken().getValue());
	}

	/**
	 * Creates and stores an empty list the first time a name is asked for, so the result is never
	 * null; the live list is returned, so callers iterate it while holding the cache lock.
	 */
	synchronized List<Object> getCollection(String name) {
		List<Object> result = collections.get(name);
		if (result == null) {
			result = new LinkedList<>();
			collections.put(name, result);
		}
		return result;
	}

	synchronized void addToCollection(String name, MonitorObject object) {
		getCollection(name).add(object);
	}

	synchronized void removeFromCollection(String name, MonitorObject object) {
		getCollection(name).remove(object);
	}

	synchronized void putAndAddToCollection(String name, MonitorObject object) {
		put(object);
		addToCollection(name, object);
	}

	synchronized void removeAndRemoveFromCollection(String name, MonitorObject object) {
		remove(object);
		removeFromCollection(name, object);
	}
}
