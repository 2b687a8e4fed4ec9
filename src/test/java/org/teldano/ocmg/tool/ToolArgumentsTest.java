/*
 * Checks that the command-line tool rejects malformed arguments by running Tool.main on each bad
 * argument list and comparing what it writes to standard error, trimmed, against the expected
 * message.
 */
package org.teldano.ocmg.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ToolArgumentsTest {

	/**
	 * Swaps standard error for an in-memory buffer for one Tool.main call and restores it in
	 * finally, so an exception from the tool does not leave the redirect in place.
	 */
	private static String run(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			Tool.main(args);
		} finally {
			System.setErr(err);
		}
		return buffer.toString().trim();
	}

	@Test
	public void badArgumentsGetTheirMessage() {
		assertEquals("You must provide connection string using --ocmg-mainsm", run("--mci"));
		assertEquals("Connection string expected.", run("--ocmg-mainsm"));
		// Here the port part has two digits, while MainSM.getConnectionString always pads the port
		// to four hex digits; the next case puts a non-hex character in the address.
		assertEquals("Invalid connection string: \"7f000001:12\".", run("--ocmg-mainsm", "7f000001:12"));
		assertEquals("Invalid connection string: \"7f00000g:1234\".", run("--ocmg-mainsm", "7f00000g:1234"));
		assertEquals("Invalid option: --gsi", run("--mci", "--gsi", "--ocmg-mainsm", "7f000001:1234"));
		assertEquals("Invalid option: --ocmg-mainsm", run("--ocmg-mainsm", "7f000001:1234", "--ocmg-mainsm", "7f000001:1234"));
		assertEquals("Invalid option: -x", run("-x"));
	}
}
