/*
 * Object that reports the name it is stored under in a cache.
 */
package org.teldano.ocmg.objects;

public interface Cacheable {
	public String getCacheName();
}
