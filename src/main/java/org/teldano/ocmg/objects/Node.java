package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.features.NodeFeatures;
import org.teldano.ocmg.wrappers.NodeInfo;
import org.teldano.ocmg.wrappers.NodeWrapper;

/**
 * A monitoring node that provides information about computers or
 * environments on which sensors are installed. Nodes are already present at the
 * monitoring server, which means that information is available only after
 * creating an instance.
 * <p>
 * Inherits operations from interface {@link NodeFeatures} and
 * {@link MonitorObject}. Also provides extra methods that operate on
 * whole nodes or arrays of nodes.
 * 
 * @see NodeFeatures
 * @see Policy
 */
public class Node extends MonitorObject implements NodeFeatures {
	// Collection name used by the monitor
	private static final String COLLECTION_NAME = getCollectionName(Node.class);
	// Used by default when creating nodes
	private static Policy sharedPolicy;
	// Node description
	private NodeInfo info;

	// Sets the policy which will be used by all newly created nodes
	public static void setPolicy(Policy policy) {
		sharedPolicy = new Policy(policy);
	}

	private Node(Monitor monitor, Token token) {
		super(sharedPolicy, monitor, token);
	}

	// Find an already existing node or create a new node
	static Node findNode(Monitor monitor, Token token) {
		// Lock on the object cache
		ObjectCache cache = monitor.getObjectCache();
		synchronized (cache) {
			// Find the node
			Node node = (Node) cache.get(token);
			// If node does not exist, create a new one and
			// add it to cache
			if (node == null) {
				node = new Node(monitor, token);
				cache.putAndAddToCollection(COLLECTION_NAME, node);
			}
			return node;
		}
	}

	public void attach() throws ConnectionException, MonitorException {
		// Nothing to do if the node is already attached
		if (isAttached()) {
			return;
		}
        lock();
        try{
            // Ensure the node is not removed
            checkPresence();
            // Create a list
            List<Node> list = new LinkedList<>();
            list.add(this);
            // Attach the list
            attach(getMonitor(), list, false);
        }finally{
            unlock();
        }
	}

	public void detach() throws ConnectionException, MonitorException {
		// Nothing to do if the node is not attached
		if (!isAttached()) {
			return;
		}
        lock();
        try{
            // Ensure the node is not removed
            checkPresence();
            // Create a list
            List<Node> list = new LinkedList<>();
            list.add(this);
            // Detach the list
            detach(getMonitor(), list, false);
        }finally{
                unlock();
        }
	}

	public NodeInfo getInfo() throws ConnectionException, MonitorException {
		// Download information about all known nodes at once
		return getInfo(true, false);
	}

	public NodeInfo getInfo(boolean allObjects, boolean refresh)
			throws ConnectionException, MonitorException {
		// Check if node was already loaded earlier
		NodeInfo result = info;
		if (refresh || result == null) {
            lock();
            try{
                // Ensure the node is not removed
                checkPresence();
                // Check one more time, in case during locking, info was
                // loaded for this node
                if (refresh || info == null) {
                    info = null;
                    // Create list of this node or all known nodes
                    List<Node> list = createChunk(COLLECTION_NAME, allObjects);
                    getInfo(getMonitor(), list, false);
                }
                result = info;
            }finally{
                unlock();
            }
		}
		return result;
	}

	private void setInfo(NodeInfo value) {
		info = value;
	}

	public static <T extends NodeFeatures> void attach(Monitor monitor,
			List<T> objects, boolean allObjects) throws ConnectionException,
			MonitorException {
		// Lock the objects for exclusive use by current thread
		LockInfo<T> lockInfo = lock(monitor, objects, allObjects, Node.class);
		// Get the new list, which is an expanded list
		objects = lockInfo.getObjects();
		try {
			// Ensure that actual node objects are available at this monitor
			checkPresence(objects);
			// Preselect only those with detached status
			List<Token> tokens;
			tokens = selectDetached(objects);
			// Check if list is not empty
			if (!tokens.isEmpty()) {
				// Send the request to monitor
				// Monitor will return list of successfully attached tokens
				tokens = NodeWrapper.attach(monitor.getConnection(), tokens);
				// Attach corresponding monitor nodes
				for (Token token : tokens) {
					findNode(monitor, token).setAttached(true);
				}
			}
		} finally {
			// Release the lock
			lockInfo.unlock();
		}
	}

	public static <T extends NodeFeatures> void detach(Monitor monitor,
			List<T> objects, boolean allObjects) throws ConnectionException,
			MonitorException {
		// Acquire lock for list
		LockInfo<T> lockInfo = lock(monitor, objects, allObjects, Node.class);
		objects = lockInfo.getObjects();
		try {
			// Ensure that actual objects are known for this monitor
			checkPresence(objects);
			// Preselect objects that were attached
			List<Token> tokens;
			tokens = selectAttached(objects);
			// Detach on the server - monitor will return list of detached token
			// values
			if (!tokens.isEmpty()) {
				tokens = NodeWrapper.detach(monitor.getConnection(), tokens);
				// Set detached status in corresponding monitor nodes
				for (Token token : tokens) {
					findNode(monitor, token).setAttached(false);
				}
			}
		} finally {
			// Release the lock
			lockInfo.unlock();
		}
	}

	public static <T extends NodeFeatures> void getInfo(Monitor monitor,
			List<T> objects, boolean allObjects) throws ConnectionException,
			MonitorException {
		LockInfo<T> lockInfo = lock(monitor, objects, allObjects, Node.class);
		objects = lockInfo.getObjects();
		try {
			checkPresence(objects);
			List<Token> tokens;
			// Select attached objects, for which info was not yet loaded
			tokens = select(objects, new ObjectSelector<T>() {
				@Override
				public boolean selectObject(T object) {
					if (!object.isAttached()) {
						return false;
					}
					if (object instanceof Node) {
						return ((Node) object).info == null;
					}
					return true;
				}
			});
			if (!tokens.isEmpty()) {
				Map<Token, NodeInfo> infoMap = NodeWrapper.getInfo(
						monitor.getConnection(), tokens);
				for (Token token : infoMap.keySet()) {
					NodeInfo info = infoMap.get(token);
					if (info != null) {
						findNode(monitor, token).setInfo(info);
					}
				}
			}
		} finally {
			lockInfo.unlock();
		}
	}

	public static List<Node> getNodes(Monitor monitor)
			throws ConnectionException, MonitorException {
		List<Token> tokens;
		tokens = NodeWrapper.getNodes(monitor.getConnection());
		List<Node> result = new LinkedList<>();

		for (Token token : tokens) {
			result.add(findNode(monitor, token));
		}
		return result;
	}
}
