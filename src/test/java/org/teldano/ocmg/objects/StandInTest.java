/*
 * Base class for tests that need a running MainSM. Before each test it starts one serving jacobi
 * and ring with functions main and solve, connects to it over MCI and builds a Monitor; after each
 * test it closes both. A rule fails any test that runs longer than 20 seconds.
 */
package org.teldano.ocmg.objects;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.MCIConnection;

import standin.MainSM;

/** Starts the stand-in MainSM on a free port and connects a Monitor to it over MCI. */
public abstract class StandInTest {
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	protected MainSM mainSM;
	protected Connection connection;
	protected Monitor monitor;

	@Before
	public void connect() throws Exception {
		mainSM = MainSM.start("--functions", "main,solve", "jacobi:4:2", "ring:1:1");
		connection = new MCIConnection("127.0.0.1", mainSM.getPort());
		monitor = new Monitor(connection);
	}

	@After
	public void close() throws IOException {
		connection.close();
		mainSM.close();
	}

	protected Application jacobi() throws Exception {
		return Application.attach(monitor, "jacobi");
	}
}
