/*
 * Fixed-size buffer node of a linked chunk list: items are appended at count, and
 * subscribersFinished tallies the readers that are done with the chunk; reset clears both so the
 * chunk can be reused.
 */
package org.teldano.ocmg.objects.multipipe;

/**
 * After extracting data from the DataChunk for all the subscribers then the chunk is removed.
 */
class DataChunk {
	private DataChunk next;
	private Object data[];
	private int count;
	private int subscribersFinished;
	private static final int SIZE = 32;
	
	DataChunk() {
		this(SIZE);
	}
	
	DataChunk(int size) {
		this.next = null;
		this.data = new Object[size];
		this.count = 0;
		this.subscribersFinished = 0;
	}
	
	int getCount() {
		return count;
	}
	
	Object[] getBuffer() {
		return data;
	}
	
	DataChunk getNext() {
		return next;
	}
	
	void setNext(DataChunk chunk) {
		next = chunk;
	}

	void put(Object object) {
		// Precondition: count must be below the buffer length, which MultiPipe.put checks before
		// calling this.
		data[count++] = object;
	}

	void reset() {
		count = 0;
		subscribersFinished = 0;
	}

	int getSubscribersFinished() {
		return subscribersFinished;
	}
	
	void addSubscribersFinished(int num) {
		subscribersFinished += num;
	}
}
