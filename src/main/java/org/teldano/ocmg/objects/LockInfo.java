package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.teldano.ocmg.objects.features.MonitorObjectFeatures;

/**
 * Locks a list of objects together with a shared read lock on their collection. With required
 * set, it waits for every object; otherwise it takes only the objects that can be locked at once.
 */
class LockInfo<T extends MonitorObjectFeatures> {
	private Lock collectionLock;
	private List<T> objects;

	LockInfo(ReentrantReadWriteLock lock, List<T> objects, boolean required, Class clazz) {
		collectionLock = lock.readLock();
		collectionLock.lock();
		this.objects = new LinkedList<>();
		for (T object : objects) {
			if (required)
				object.singleLock();
			else if (!object.singleTryLock())
				continue;
			this.objects.add(object);
		}
	}

	/** The objects that locked. */
	List<T> getObjects() {
		return objects;
	}

	void unlock() {
		for (T object : objects)
			object.singleUnlock();
		collectionLock.unlock();
	}
}
