/*
 * Tests applications, sites, nodes and processes against the MainSM started by StandInTest. They
 * cover listing and attaching, cached and forced info, the hierarchy tree, thread control seen
 * through scheduling states, error statuses that become MonitorException codes, and many threads
 * sharing one connection. Each test gets a new MainSM and Monitor, so no state carries from one
 * test to the next.
 */
package org.teldano.ocmg.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.apphierarchy.ApplicationTree;
import org.teldano.ocmg.objects.apphierarchy.NodeTree;
import org.teldano.ocmg.objects.apphierarchy.SiteTree;
import org.teldano.ocmg.wrappers.ApplicationWrapper;
import org.teldano.ocmg.wrappers.Function;
import org.teldano.ocmg.wrappers.NodeInfo;
import org.teldano.ocmg.wrappers.ProcessDynamicInfo;
import org.teldano.ocmg.wrappers.ProcessStaticInfo;
import org.teldano.ocmg.wrappers.SiteInfo;

public class ApplicationJobsTest extends StandInTest {

	@Test
	public void applicationsListAttachProcessesAndHierarchy() throws Exception {
		assertEquals(Arrays.asList("jacobi", "ring"), Application.getApplications(monitor));
		Application app = jacobi();
		// attach returns the cached Application, so attaching the same name again gives the same
		// object.
		assertSame(app, Application.attach(monitor, "jacobi"));
		List<Process> processes = app.getProcessList();
		assertEquals(4, processes.size());
		ApplicationTree tree = app.getHierarchy();
		assertEquals(1, tree.getSiteTree().size());
		List<NodeTree> nodes = tree.getSiteTree().get(0).getNodeTree();
		assertEquals(2, nodes.size());
		// Processes alternate between the nodes: even indices on node_0 and odd ones on node_1,
		// which the tree string below also shows.
		assertEquals(Arrays.asList(processes.get(0), processes.get(2)), nodes.get(0).getProcessList());
		assertEquals(Arrays.asList(processes.get(1), processes.get(3)), nodes.get(1).getProcessList());
		assertEquals("app_0( site_0( node_0( p_0_0, p_0_2 ), node_1( p_0_1, p_0_3 ) ) )", tree.toString());
		app.detach();
		// Under the default policy, detaching an application removes it.
		assertTrue(app.isRemoved());
	}

	@Test
	public void sitesAttachInfoCachedAndForced() throws Exception {
		SiteTree siteTree = jacobi().getHierarchy().getSiteTree().get(0);
		Site site = siteTree.getSite();
		site.attach();
		assertTrue(site.isAttached());
		SiteInfo info = site.getInfo();
		assertEquals("local", info.getName());
		// getInfo with no arguments returns the cached object, while getInfo(false, true) queries
		// again and gives a new object with the same name.
		assertSame(info, site.getInfo());
		SiteInfo forced = site.getInfo(false, true);
		assertNotSame(info, forced);
		assertEquals("local", forced.getName());
		site.detach();
		assertFalse(site.isAttached());
	}

	@Test
	public void nodesListAttachInfoDetach() throws Exception {
		List<Node> nodes = Node.getNodes(monitor);
		assertEquals(2, nodes.size());
		// A node's info is null until the node is attached.
		assertEquals(null, nodes.get(0).getInfo());
		Node.attach(monitor, nodes, true);
		NodeInfo info = nodes.get(1).getInfo();
		// The info holds this JVM's OS name and the local host name, because the MainSM runs on
		// this machine.
		assertEquals(System.getProperty("os.name"), info.getOsName());
		assertEquals(java.net.InetAddress.getLocalHost().getHostName(), info.getName());
		nodes.get(0).detach();
		assertFalse(nodes.get(0).isAttached());
		// a detached node is removed by the default policy: operations on it are refused
		try {
			nodes.get(0).attach();
			fail();
		} catch (ObjectRemovedException e) {
			assertEquals(ObjectRemovedException.STATUS_OBJECT_REMOVED, e.getCode());
		}
		assertTrue(nodes.get(1).isAttached());
	}

	@Test
	public void processesAttachInfoFunctionsTerminate() throws Exception {
		Process process = jacobi().getProcessList().get(1);
		assertEquals(null, process.getStaticInfo());
		process.attach();
		ProcessStaticInfo staticInfo = process.getStaticInfo();
		assertEquals(1, staticInfo.getGlobalId());
		assertEquals(Arrays.asList("jacobi", "1"), staticInfo.getArguments());
		ProcessDynamicInfo dynamic = process.getDynamicInfo();
		assertEquals(new Token("node_1"), dynamic.getNode());
		assertEquals(0, dynamic.getSchedulingState());
		List<Function> functions = process.getFunctions();
		assertEquals(2, functions.size());
		assertEquals("solve", functions.get(1).getFunctionName());
		assertEquals("jacobi", functions.get(1).getFileName());
		assertTrue(functions.get(1).getStartAddress() < functions.get(1).getEndAddress());
		process.terminate();
		assertEquals(2, process.getDynamicInfo().getSchedulingState());
		process.detach();
		assertTrue(process.isRemoved());
	}

	@Test
	public void threadControlChangesTheRunState() throws Exception {
		List<Process> processes = jacobi().getProcessList();
		Process.attach(monitor, processes, true);
		// In these tests state 0 follows cont or resume, 1 follows stop, 2 follows terminate and 3
		// follows suspend; this stops only the first two processes, so the third stays at 0.
		Thread.stop(monitor, processes.subList(0, 2), true);
		Map<Token, ProcessDynamicInfo> states = Process.getDynamicInfo(monitor, processes, true);
		assertEquals(1, states.get(processes.get(0).getToken()).getSchedulingState());
		assertEquals(1, states.get(processes.get(1).getToken()).getSchedulingState());
		assertEquals(0, states.get(processes.get(2).getToken()).getSchedulingState());
		// Total time is read while the process is stopped, so the reading after cont can be
		// checked not to go down.
		double stoppedTime = states.get(processes.get(0).getToken()).getTotalTime();
		processes.get(0).cont();
		ProcessDynamicInfo running = processes.get(0).getDynamicInfo();
		assertEquals(0, running.getSchedulingState());
		assertTrue(running.getTotalTime() >= stoppedTime);
		processes.get(1).suspend();
		assertEquals(3, processes.get(1).getDynamicInfo().getSchedulingState());
		processes.get(1).resume();
		assertEquals(0, processes.get(1).getDynamicInfo().getSchedulingState());
	}

	@Test
	public void concurrentRequestsEachGetTheirReply() throws Exception {
		List<java.lang.Thread> threads = new ArrayList<java.lang.Thread>();
		List<Object> replies = Collections.synchronizedList(new ArrayList<Object>());
		for (int i = 0; i < 8; i++) {
			// Eight threads send 50 requests each over the one shared connection; any exception is
			// added in place of a reply, so it fails the final comparison.
			java.lang.Thread thread = new java.lang.Thread(() -> {
				try {
					for (int j = 0; j < 50; j++)
						replies.add(connection.sendRequest(":mon_get_applist()").getFragment(2, 1, 1, 0).getTokens());
				} catch (Exception e) {
					replies.add(e);
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (java.lang.Thread thread : threads)
			thread.join();
		// All 400 entries must equal the application list, which shows that no reply was handed to
		// the wrong request.
		assertEquals(Collections.nCopies(400, Arrays.asList("jacobi", "ring")), replies);
	}

	@Test
	public void errorStatusesBecomeMonitorExceptions() throws Exception {
		try {
			Application.attach(monitor, "nosuch");
			fail();
		} catch (MonitorException e) {
			assertEquals(ReplyFragment.STATUS_UNKNOWN_OBJECT, e.getCode());
		}
		try {
			// A quote in the name makes MainSM report a syntax error, which is raised with that
			// status code.
			ApplicationWrapper.attach(connection, "bad\"name");
			fail();
		} catch (MonitorException e) {
			assertEquals(ReplyFragment.STATUS_SYNTAX_ERROR, e.getCode());
		}
		try {
			// An unknown service name is not refused before sending; checkStatus raises the
			// unknown-service status from the fragment.
			connection.sendRequest(":mon_get_everything()").getFragment(2, 1, 1, 0).checkStatus();
			fail();
		} catch (MonitorException e) {
			assertEquals(ReplyFragment.STATUS_UNKNOWN_SERVICE, e.getCode());
		}
	}
}
