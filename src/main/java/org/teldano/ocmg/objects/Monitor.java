package org.teldano.ocmg.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.teldano.ocmg.base.Connection;

/**
 * The monitor: the entry object of the library. It keeps the connection to MainSM, the cache of
 * the monitor objects, one lock per collection of objects, and the policy every object's policy
 * falls back to.
 */
public class Monitor {
	private Connection connection;
	private ObjectCache objectCache;
	private Policy policy;
	private Map<Class, ReentrantReadWriteLock> collectionLocks;

	public Monitor(Connection connection) {
		this.connection = connection;
		objectCache = new ObjectCache();
		policy = new Policy();
		collectionLocks = new HashMap<>();
	}

	public Connection getConnection() {
		return connection;
	}

	ObjectCache getObjectCache() {
		return objectCache;
	}

	synchronized ReentrantReadWriteLock getCollectionLock(Class clazz) {
		ReentrantReadWriteLock lock = collectionLocks.get(clazz);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			collectionLocks.put(clazz, lock);
		}
		return lock;
	}

	// A copy of the given policy (which may be null), falling back to the monitor's own policy
	Policy setupPolicy(Policy objectPolicy) {
		Policy result = new Policy(objectPolicy);
		result.setParent(policy);
		return result;
	}
}
