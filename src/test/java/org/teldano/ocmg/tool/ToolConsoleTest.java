package org.teldano.ocmg.tool;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.MainSM;

public class ToolConsoleTest {

	/** Runs the console on typed lines until its output holds the expected text. */
	static String console(String expected, String input, String... args) throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try {
			java.lang.Thread tool = new java.lang.Thread(() -> Tool.main(args));
			// A daemon thread, so a console still blocked on input after the test ends does not
			// keep the JVM alive.
			tool.setDaemon(true);
			tool.start();
			// The only exit is the expected text appearing; the test's timeout stops a run that
			// never prints it.
			while (!buffer.toString().contains(expected))
				java.lang.Thread.sleep(50);
			return buffer.toString();
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
	}

	@Test(timeout = 20000)
	public void consoleOverMciPrintsEachReply() throws Exception {
		MainSM mainSM = MainSM.start("jacobi:2:1");
		try {
			// Waiting for reply #2 means both typed requests have been answered before reply #1 is
			// checked.
			String output = console("Reply for request #2:", ":mon_get_applist()\n:app_attach2(\"jacobi\")\n",
					"--mci", "--ocmg-mainsm", mainSM.getConnectionString());
			assertTrue(output, output.contains("Connecting to the MainSM using MCI layer..."));
			assertTrue(output, output.contains("Reply for request #1:\n    Element 1:0\n        | 0 | \"jacobi\""));
		} finally {
			mainSM.close();
		}
	}
}
