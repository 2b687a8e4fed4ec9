/*
 * Unit tests of reply parsing. A ReplyFragment takes an object list, a status and text, and parses
 * the text into nested lists, strings, numbers and tokens, or into null on a syntax error.
 * Reply.getFragment checks the reply's shape, and checkStatus turns a status other than OK into a
 * MonitorException that carries it.
 */
package org.teldano.ocmg.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class ReplyTest {

	@Test
	public void parsesNestedListsStringsNumbersAndTokens() {
		// Per the assertions, 1 and -3 parse as Integer and 2.5 as Double, the quoted string loses
		// its quotes and escapes, and the bare name p_1 becomes a Token.
		ReplyFragment fragment = new ReplyFragment("a_1,b_2", 0, "1, [p_1,\"x\\\"y\",[2.5]],-3");
		assertEquals(Arrays.asList(new Token("a_1"), new Token("b_2")), fragment.getObjects());
		List<Object> tokens = fragment.getTokens();
		assertEquals(3, tokens.size());
		assertEquals(1, tokens.get(0));
		assertEquals(Arrays.asList(new Token("p_1"), "x\"y", Arrays.asList(2.5)), tokens.get(1));
		assertEquals(-3, tokens.get(2));
	}

	@Test
	public void syntaxErrorsGiveNoTokens() {
		assertNull(new ReplyFragment("", 0, "[1,2").getTokens());
		assertNull(new ReplyFragment("", 0, "1]").getTokens());
		assertNull(new ReplyFragment("", 0, "\"open").getTokens());
		// An empty list also counts as a syntax error.
		assertNull(new ReplyFragment("", 0, "[]").getTokens());
	}

	@Test
	public void getFragmentChecksTheShapeAndCheckStatusTheCode() throws MonitorException {
		Reply reply = new Reply(1);
		reply.addFragments(new LinkedList<ReplyFragment>());
		List<ReplyFragment> second = new LinkedList<ReplyFragment>();
		second.add(new ReplyFragment("p_1", ReplyFragment.STATUS_UNKNOWN_OBJECT, "no such object"));
		reply.addFragments(second);
		try {
			// The reply holds two fragment lists, the first empty and the second with one
			// fragment, so shapes that do not match raise the invalid-reply code -1001.
			reply.getFragment(1, 0, 1, 0);
			fail();
		} catch (MonitorException e) {
			assertEquals(-1001, e.getCode());
		}
		try {
			reply.getFragment(2, 1, 2, 0);
			fail();
		} catch (MonitorException e) {
			assertEquals(-1001, e.getCode());
		}
		try {
			reply.getFragment(2, 1, 1, 0).checkStatus();
			fail();
		} catch (MonitorException e) {
			assertEquals(ReplyFragment.STATUS_UNKNOWN_OBJECT, e.getCode());
			assertEquals("no such object", e.getMessage());
		}
		new ReplyFragment("", ReplyFragment.STATUS_OK, "").checkStatus();
	}
}
