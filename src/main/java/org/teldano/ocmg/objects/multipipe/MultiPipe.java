package org.teldano.ocmg.objects.multipipe;

/**
 * All the shared data put into the pipe can be received by each Subscriber.
 */
public class MultiPipe<T> {

	// Put item adds it to the chunk and if the chunk is full, a new chunk is created or
	// taken from the free chunk list. The new chunk is added at the end of the list of chunks.
	// Chunk head is the next chunk, which will be finished for some subscriber.
	// Once the head chunk items are fetched by all the subscribers, the head chunk is released.

	// The pipe stores items in chunks. After sending the content of a chunk it moves to the
	// next chunk. If there are no further chunks it creates a new chunk and add it to
	// the chunk list.

	private DataChunk chunkHead;
	/**
	 * chunkTail takes new items. chunkFree is a stack of recycled chunks linked through next.
	 */
	private DataChunk chunkTail;
	private DataChunk chunkFree;
	private int subscribersCount;

	public MultiPipe() {
		chunkHead = new DataChunk();
		chunkTail = chunkHead;
		chunkFree = null;
		subscribersCount = 0;
	}

	/**
	 * Subscribes a listener to the pipe, so from that moment the listener will get
	 * the items kept from the head chunk on and all the new added items.
	 * @return Subscriber object
	 */
	public synchronized Subscriber<T> subscribe() {
		// A new subscriber starts at index 0 of the head chunk, so it also gets the items still
		// held there.
		++subscribersCount;
		return new Subscriber<T>(this, chunkHead);
	}

	/**
	 * Unsubscribes a listener from the multi-pipe.
	 * @param subscriber Subscriber object to unsubscribe.
	 */
	public synchronized void unsubscribe(Subscriber<T> subscriber) {
		// Holds the subscriber's lock so its chunk cannot move while the finished counts are
		// rolled back.
		synchronized (subscriber) {
			--subscribersCount;
			DataChunk chunk = subscriber.getChunk();
			DataChunk chunkP = chunkHead;
			// Every chunk before the subscriber's current one was counted as finished by it. Undo
			// that so only the remaining subscribers are counted.
			while (chunkP != chunk) {
				chunkP.addSubscribersFinished(-1);
				chunkP = chunkP.getNext();
			}

			// With one subscriber fewer, the head may now be fully consumed and can be released.
			shiftChunks();
		}
	}

	/**
	 * Copies available items into the output array.
	 * @param subscriber - Subscriber object
	 * @param data - Output array
	 * @return Number of collected items.
	 * @throws NotSubscribedException
	 */
	public int fetch(Subscriber<T> subscriber, T[] data) throws NotSubscribedException {
		return subscriber.fetch(data);
	}

	/**
	 * Puts an item to the pipe.
	 * @param object - The item to put.
	 */
	public synchronized void put(T object) {

		// When the tail buffer is full, chain a recycled or new chunk and make it the tail.
		while (chunkTail.getCount() >= chunkTail.getBuffer().length) {
			DataChunk newChunk = createChunk();
			chunkTail.setNext(newChunk);
			chunkTail = newChunk;
		}

		chunkTail.put(object);
	}

	public synchronized void show() {
		System.out.println("subscribersCount=" + subscribersCount);
		System.out.println("chunkHead=" + chunkHead + ", chunkTail=" + chunkTail);
		System.out.println("chunkList:");
		showChunks(chunkHead);
		System.out.println("freeList:");
		showChunks(chunkFree);
	}

	public synchronized void showChunks(DataChunk chunk) {
		while (chunk != null) {
			System.out.println(chunk + " count=" + chunk.getCount() +
					", finished=" + chunk.getSubscribersFinished());
			chunk = chunk.getNext();
		}
	}

	/**
	 * Prefers a chunk from the free list, detached and reset, and allocates only when the free
	 * list is empty.
	 */
	synchronized DataChunk createChunk() {
		DataChunk chunk;
		if (chunkFree != null) {
			chunk = chunkFree;
			chunkFree = chunkFree.getNext();
			chunk.reset();
			chunk.setNext(null);
		}
		else {
			chunk = new DataChunk();
		}
		return chunk;
	}

	synchronized boolean shiftChunkHead() {
		// The head is released only once every current subscriber has finished it. With no
		// subscriber left it stays, for the next subscriber to start at.
		if (subscribersCount > 0 && chunkHead.getSubscribersFinished() >= subscribersCount) {
			DataChunk chunk = chunkHead.getNext();
			// A next chunk is appended first, so the list never becomes empty when the head goes
			// to the free list.
			if (chunk == null) {
				chunk = createChunk();
				chunkTail.setNext(chunk);
				chunkTail = chunk;
			}
			
			chunkHead.reset();
			chunkHead.setNext(chunkFree);
			chunkFree = chunkHead;
			
			// Keeps chunkTail from pointing into the free list.
			if (chunkTail == chunkHead) {
				chunkTail = chunk;
			}
			
			chunkHead = chunk;
			return true;
		}
		else {
			return false;
		}
	}

	synchronized void shiftChunks() {
		while (shiftChunkHead()) {
		}
	}

	synchronized DataChunk finalizeChunk(DataChunk chunk) {
		// Called by a subscriber that has read a full chunk. A next chunk is made even before any
		// item has been put, so the subscriber always has somewhere to move.
		chunk.addSubscribersFinished(1);
		DataChunk nextChunk = chunk.getNext();
		if (nextChunk == null) {
			nextChunk = createChunk();
			chunk.setNext(nextChunk);
			if (chunkTail == chunk) {
				chunkTail = nextChunk;
			}
		}
		shiftChunks();
		return nextChunk;
	}
}
