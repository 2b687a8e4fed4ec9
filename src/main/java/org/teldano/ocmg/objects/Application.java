/*
 * Client-side handle for a monitored application, obtained by attaching to it by name. attach asks
 * the monitor for a token. Under the object cache lock it then reuses the cached Application for
 * that token, or creates and registers one, so each token maps to one instance. getProcessList and
 * getHierarchy lock the object, check that it is still present, fetch tokens through the wrapper
 * and turn them into cached Process, Node and Site objects.
 */
package org.teldano.ocmg.objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.apphierarchy.ApplicationTree;
import org.teldano.ocmg.objects.apphierarchy.NodeTree;
import org.teldano.ocmg.objects.apphierarchy.SiteTree;
import org.teldano.ocmg.wrappers.ApplicationWrapper;

public class Application extends MonitorObject {

	private static final String COLLECTION_NAME = MonitorObject.getCollectionName(Application.class);
	private static Policy sharedPolicy;

	/**
	 * Set this before attaching, since each constructor passes the current shared policy to
	 * MonitorObject.
	 */
	public static void setPolicy(Policy policy) {
		sharedPolicy = new Policy(policy);
	}

	private String name;

	private Application(Monitor monitor, Token token, String name) {
		super(sharedPolicy, monitor, token);

		this.name = name;

		// The object is built only after a successful remote attach, so it starts out attached.
		setAttached(true);
	}

	public void detach() throws ConnectionException, MonitorException {
		setAttached(false);
	}

	public String getName() {
		return name;
	}

	public List<Process> getProcessList() throws ConnectionException,
			MonitorException {
		lock();
		try {
			checkPresence();

			List<Token> tokens = ApplicationWrapper.getProcessList(
					getConnection(), getToken());

			List<Process> objects = new LinkedList<Process>();
			for (Token token : tokens) {
				// The process list keeps the order of the tokens in the reply.
				objects.add(Process.findProcess(getMonitor(), token));
			}

			return objects;
		} finally {
			unlock();
		}
	}

	public ApplicationTree getHierarchy() throws ConnectionException,
			MonitorException {
		lock();
		try {
			checkPresence();

			List<Token> tokens = ApplicationWrapper.getHierarchy(
					getConnection(), getToken());

			Map<Site, SiteTree> sites = new HashMap<Site, SiteTree>();
			Map<Node, NodeTree> nodes = new HashMap<Node, NodeTree>();

			ApplicationTree appTree = new ApplicationTree(this);
			Node node;
			Site site;
			Process process;
			SiteTree siteTree;
			NodeTree nodeTree;

			// Tokens come in groups of three, site then node then process, one group per process.
			Iterator<Token> it = tokens.iterator();
			Monitor m = getMonitor();
			while (it.hasNext()) {
				site = Site.findSite(m, it.next());
				node = Node.findNode(m, it.next());
				process = Process.findProcess(m, it.next());

				// The maps give each site and node a single subtree, however many processes share
				// it; nodes are keyed by Node alone, not by site.
				if ((siteTree = sites.get(site)) == null) {
					siteTree = new SiteTree(site);
					appTree.addSiteTree(siteTree);
					sites.put(site, siteTree);
				}

				if ((nodeTree = nodes.get(node)) == null) {
					nodeTree = new NodeTree(node);
					siteTree.addNodeTree(nodeTree);
					nodes.put(node, nodeTree);
				}

				nodeTree.addProcess(process);
			}
			return appTree;
		} finally {
			unlock();
		}
	}

	public static List<String> getApplications(Monitor monitor)
			throws ConnectionException, MonitorException {
		return ApplicationWrapper.getApplications(monitor.getConnection());
	}

	public static Application attach(Monitor monitor, String name)
			throws ConnectionException, MonitorException {
		Token token;
		Application application;

		token = ApplicationWrapper.attach(monitor.getConnection(), name);

		ObjectCache objectCache = monitor.getObjectCache();
		synchronized (objectCache) {
			// If an object for the same token is already cached it is returned as it is, keeping
			// the name it was first created with.
			if ((application = (Application) objectCache.get(token)) == null) {
				application = new Application(monitor, token, name);
				objectCache.putAndAddToCollection(COLLECTION_NAME, application);
			}
		}
		return application;
	}

}
