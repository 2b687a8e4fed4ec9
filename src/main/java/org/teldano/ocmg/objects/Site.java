/*
 * Models a monitored site using the same pattern as processes. Instance methods lock this object
 * and delegate to static batch methods, which lock a list of SiteFeatures, check presence, filter
 * by attachment or cached state, and call SiteWrapper. Results are stored back in Site objects
 * found by token, and site info is cached lazily and refetched when forced.
 */
package org.teldano.ocmg.objects;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Token;
import org.teldano.ocmg.objects.features.SiteFeatures;
import org.teldano.ocmg.wrappers.SiteInfo;
import org.teldano.ocmg.wrappers.SiteWrapper;

public class Site extends MonitorObject implements SiteFeatures {
	private static final String COLLECTION_NAME = getCollectionName(Site.class);

	/**
	 * Null until fetched, and cleared at the start of a forced refetch.
	 */
	private SiteInfo info;

	private static Policy sharedPolicy;

	public static void setPolicy(Policy policy) {
		// Stores a new Policy built from the argument rather than the argument itself. Only sites
		// created afterwards use it.
		sharedPolicy = new Policy(policy);
	}

	private Site(Monitor monitor, Token token) {
		super(sharedPolicy, monitor, token);
	}

	/**
	 * Lookup-or-create under the cache monitor, so concurrent calls for one token yield a single
	 * Site.
	 */
	static Site findSite(Monitor monitor, Token token) {
		Site site;
		ObjectCache objectCache = monitor.getObjectCache();
		synchronized (objectCache) {
			site = (Site) objectCache.get(token);
			if (site == null) {
				site = new Site(monitor, token);
				objectCache.putAndAddToCollection(COLLECTION_NAME, site);
			}
		}
		return site;
	}

	public void attach() throws ConnectionException, MonitorException {
		// Returns early without locking when already attached. Under the lock, the static attach
		// filters by attachment state again anyway.
		if (isAttached())
			return;

		lock();
		try {
			checkPresence();
			List<Site> lSite = new LinkedList<Site>();

			lSite.add(this);
			attach(getMonitor(), lSite, false);
		}
		finally {
			unlock();
		}
	}

	public void detach() throws ConnectionException, MonitorException {
		// Mirrors attach: returns early without locking when already detached.
		if (!isAttached())
			return;

		lock();
		try {
			checkPresence();
			List<Site> lSite = new LinkedList<Site>();

			lSite.add(this);
			detach(getMonitor(), lSite, false);
		}
		finally {
			unlock();
		}
	}

	public SiteInfo getInfo() throws ConnectionException, MonitorException {
		return getInfo(true, false);
	}

	public SiteInfo getInfo(boolean fullVerbosity, boolean force) throws ConnectionException, MonitorException {
		SiteInfo sInfo = info;

		if (force || sInfo == null) {
			lock();
			try {
				checkPresence();
				// Cleared so that the batch selector, which skips Sites that already hold info,
				// includes this site on a forced call.
				if (force || info == null) {
					info = null;
					List<Site> lSite = createChunk(COLLECTION_NAME, fullVerbosity);
					getInfo(getMonitor(), lSite, false);
				}
				// Stays null when the wrapper returned no info for this site.
				sInfo = info;
			}
			finally {
				unlock();
			}
		}
		return sInfo;
	}

	private void setInfo(SiteInfo newInfo) {
		info = newInfo;
	}

	public static <T extends SiteFeatures> void attach(Monitor monitor, List<T> lObj, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lObj, force, Site.class);
		List lsi = lockInfo.getObjects();
		try {
			checkPresence(lsi);
			// Only detached sites go to the wrapper, and only the tokens it returns are flagged as
			// attached.
			lsi = MonitorObject.selectDetached(lsi);
			if (!lsi.isEmpty()) {
				List<Token> lToken = SiteWrapper.attach(monitor.getConnection(), lsi);
				for (Token token : lToken)
					findSite(monitor, token).setAttached(true);
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends SiteFeatures> void detach(Monitor monitor, List<T> lObj, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lObj, force, Site.class);
		List lsi = lockInfo.getObjects();
		try {
			checkPresence(lsi);
			// Only attached sites are detached, and only the tokens returned are flagged.
			lsi = MonitorObject.selectAttached(lsi);
			if (!lsi.isEmpty()) {
				List<Token> lToken = SiteWrapper.detach(monitor.getConnection(), lsi);
				for (Token token : lToken)
					findSite(monitor, token).setAttached(false);
			}
		}
		finally {
			lockInfo.unlock();
		}
	}

	public static <T extends SiteFeatures> void getInfo(Monitor monitor, List<T> lObj, boolean force)
			throws ConnectionException, MonitorException {
		LockInfo lockInfo = lock(monitor, lObj, force, Site.class);
		List lsi = lockInfo.getObjects();
		try {
			checkPresence(lsi);
			lsi = select(lsi, new ObjectSelector<T>() {
				public boolean selectObject(T feat) {
					// Detached objects are skipped, and Site objects that already hold info are
					// skipped. Any other SiteFeatures implementation that is attached is always
					// fetched.
					if (!feat.isAttached())
						return false;

					if (feat instanceof Site)
						return ((Site) feat).info == null;
					return true;
				}
			});

			if (!lsi.isEmpty()) {
				Map<Token, SiteInfo> mpInfo = SiteWrapper.getInfo(monitor.getConnection(), lsi);
				for (Token tkn : mpInfo.keySet()) {
					SiteInfo info = mpInfo.get(tkn);
					// Null entries are ignored. findSite may create and cache a Site for a token
					// not seen before.
					if (info != null)
						findSite(monitor, tkn).setInfo(info);
				}
			}
		}
		finally {
			lockInfo.unlock();
		}
	}
}
