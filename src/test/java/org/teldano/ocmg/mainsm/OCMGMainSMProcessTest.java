/*
 * Starts a real MainSM process through OCMGMainSMProcess and queries it over MCI, then checks how
 * OCMGMainSMTool turns hex strings into an address and a port.
 */
package org.teldano.ocmg.mainsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.teldano.ocmg.base.MCIConnection;
import org.teldano.ocmg.objects.Application;
import org.teldano.ocmg.objects.Monitor;

public class OCMGMainSMProcessTest {

	@Test(timeout = 60000)
	public void startsAMainSMAndServesItsAddress() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		OCMGMainSMProcess mainSM = OCMGMainSMProcess.runMainSM("ce.example.org/jobmanager-fork", output,
				new ByteArrayOutputStream());
		try {
			assertEquals(InetAddress.getByName("127.0.0.1"), mainSM.getMainSMAddress());
			MCIConnection connection = new MCIConnection("127.0.0.1", mainSM.getMainSMPort());
			assertEquals(Arrays.asList("app"), Application.getApplications(new Monitor(connection)));
			connection.close();
		} finally {
			// destroy is in finally so that a failed assertion still stops the process; waitFor
			// then waits for it to exit.
			mainSM.getMainSMProcess().destroy();
		}
		mainSM.getMainSMProcess().waitFor();
	}

	@Test
	public void parsesShortAndValidAddresses() throws Exception {
		// A string too short for an address gives null, and one too short for a port gives 0, with
		// no exception thrown.
		assertNull(OCMGMainSMTool.parseAddress("7f0000"));
		assertEquals(InetAddress.getByName("192.168.1.10"), OCMGMainSMTool.parseAddress("c0a8010a"));
		assertEquals(0, OCMGMainSMTool.parsePort("1f9"));
		assertEquals(8080, OCMGMainSMTool.parsePort("1f90"));
	}
}
