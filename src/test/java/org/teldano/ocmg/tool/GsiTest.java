/*
 * Tests the GSI connection against a MainSM started with --gsi. Once per class, a shell script
 * makes credentials in a temporary directory, and the proxy and certificate paths are set as
 * system properties before the server starts. The tests connect both the library and the tool
 * console over GSI, and check that a missing proxy file makes the connection fail.
 */
package org.teldano.ocmg.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.GSIConnection;
import org.teldano.ocmg.objects.Application;
import org.teldano.ocmg.objects.Monitor;

import standin.MainSM;

/** The GSI layer against the stand-in MainSM, with credentials made by stubs/make-credentials.sh. */
public class GsiTest {
	private static String proxy;
	private static MainSM mainSM;

	@BeforeClass
	public static void credentialsAndMainSM() throws Exception {
		File dir = Files.createTempDirectory("gsi").toFile();
		// The script's output is discarded; only its exit code is checked, and a code other than 0
		// fails setup.
		Process script = new ProcessBuilder("bash", "stubs/make-credentials.sh", dir.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, script.waitFor());
		proxy = new File(dir, "x509up").getPath();
		System.setProperty("X509_USER_PROXY", proxy);
		System.setProperty("X509_CERT_DIR", new File(dir, "certificates").getPath());
		mainSM = MainSM.start("--gsi", "jacobi:2:1");
	}

	@AfterClass
	public static void close() throws Exception {
		mainSM.close();
	}

	@Test(timeout = 30000)
	public void libraryConnectsOverGsi() throws Exception {
		GSIConnection connection = new GSIConnection("127.0.0.1", mainSM.getPort(), proxy);
		assertEquals(Arrays.asList("jacobi"), Application.getApplications(new Monitor(connection)));
		connection.close();
	}

	@Test(timeout = 30000)
	public void consoleConnectsOverGsi() throws Exception {
		for (String[] args : Arrays.asList(new String[] { "--gsi", "--ocmg-mainsm", mainSM.getConnectionString() },
				new String[] { "--ocmg-mainsm", mainSM.getConnectionString() })) {
			// The console runs with and without --gsi, and both runs must report connecting over
			// GSI.
			String output = ToolConsoleTest.console("| 0 | \"jacobi\"", ":mon_get_applist()\n", args);
			assertTrue(output, output.contains("Connecting to the MainSM using GSI layer..."));
		}
	}

	@Test(timeout = 30000)
	public void missingProxyFileIsAConnectionException() {
		try {
			new GSIConnection("127.0.0.1", mainSM.getPort(), proxy + ".missing");
			fail();
		} catch (ConnectionException e) {
			// The proxy path ends in .missing, a file the script never made.
			assertEquals("Problem with Globus proxy.", e.getMessage());
		}
	}
}
