/*
 * Reads a MultiPipe independently: each subscriber keeps its own chunk and an index into it, and
 * fetch copies items out from there. On reaching the end of a chunk, fetch hands the chunk back
 * through finalizeChunk so the pipe can count it as finished and recycle it. After unsubscribe,
 * fetch throws NotSubscribedException.
 */
package org.teldano.ocmg.objects.multipipe;

public class Subscriber<T> {
	private MultiPipe<T> pipe;
	private DataChunk chunk;
	private int index;
	private boolean active;
	
	Subscriber(MultiPipe<T> pipe, DataChunk chunk) {
		this.pipe = pipe;
		this.chunk = chunk;
		this.index = 0;
		active = true;
	}
	
	/**
	 * Unsubscribes from the pipe.
	 */
	public void unsubscribe() {
		if (active) {
			pipe.unsubscribe(this);
			active = false;
		}
	}
	
	DataChunk getChunk() {
		return chunk;
	}

	private void checkActive() throws NotSubscribedException {
		if (!active) {
			throw new NotSubscribedException();
		}
	}
	
	private int fetchOneChunk(T[] data, int outPos) {
		int count = chunk.getCount();
		int res = 0;
		if (index < count) {
			Object[] src = chunk.getBuffer();
			int num = data.length - outPos;
			if (num > count - index) {
				num = count - index;
			}
			for (int i = 0; i < num; i++) {
				data[outPos + i] = (T) src[index + i];
			}
			index += num;
			res = num;
		}
		return res;
	}

	/**
	 * Copies available items into the output array.
	 * @param data - Output array
	 * @return Number of collected items.
	 * @throws NotSubscribedException
	 */
	@SuppressWarnings("unchecked")
	public synchronized int fetch(T[] data) throws NotSubscribedException {
		checkActive();
		int total = 0;
		while (index < chunk.getCount()) {
			int num = fetchOneChunk(data, total);
			total += num;
			
			// Only a completely filled chunk is left. A partly filled tail chunk keeps its index,
			// so items put into it later are read on the next fetch.
			if (index >= chunk.getBuffer().length) {
				chunk = pipe.finalizeChunk(chunk);
				index = 0;
			}
			
			if (num <= 0) {
				break;
			}
		}
		return total;
	}
}
