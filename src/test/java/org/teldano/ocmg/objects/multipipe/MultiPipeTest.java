package org.teldano.ocmg.objects.multipipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MultiPipeTest {

	@Test
	public void eachSubscriberGetsEveryItemPutAfterItSubscribed() throws Exception {
		MultiPipe<Integer> pipe = new MultiPipe<Integer>();
		Subscriber<Integer> first = pipe.subscribe();
		for (int i = 0; i < 40; i++)
			pipe.put(i);
		Integer[] out = new Integer[100];
		assertEquals(40, pipe.fetch(first, out));
		assertEquals(39, out[39].intValue());
		Subscriber<Integer> second = pipe.subscribe();
		// the second subscriber starts at the head chunk, which the first has read past
		assertEquals(8, second.fetch(out));
		assertEquals(32, out[0].intValue());
		for (int i = 40; i < 100; i++)
			pipe.put(i);
		Integer[] small = new Integer[50];
		assertEquals(50, first.fetch(small));
		assertEquals(40, small[0].intValue());
		assertEquals(10, first.fetch(small));
		assertEquals(99, small[9].intValue());
		second.unsubscribe();
		assertEquals(0, first.fetch(small));
		try {
			second.fetch(out);
			fail();
		} catch (NotSubscribedException e) {
		}
		// chunks left by both subscribers are recycled
		pipe.put(100);
		assertEquals(1, first.fetch(small));
		assertEquals(100, small[0].intValue());
	}

	@Test(timeout = 5000)
	public void unsubscribingTheLastSubscriberReturnsAndThePipeStaysUsable() throws Exception {
		MultiPipe<String> pipe = new MultiPipe<String>();
		Subscriber<String> only = pipe.subscribe();
		pipe.put("a");
		pipe.put("b");
		String[] out = new String[4];
		assertEquals(2, pipe.fetch(only, out));
		only.unsubscribe();
		Subscriber<String> next = pipe.subscribe();
		pipe.put("c");
		// the new subscriber starts at the head chunk, which still holds a and b
		assertEquals(3, next.fetch(out));
		assertEquals("c", out[2]);
	}
}
