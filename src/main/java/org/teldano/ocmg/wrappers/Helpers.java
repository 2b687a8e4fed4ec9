/*
 * Sends a command and builds a map from each object token to the value that a ReplyIterator
 * extracts from that token's fragment.
 */
package org.teldano.ocmg.wrappers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

public class Helpers {

	@SuppressWarnings("unchecked")
	static <E> Map<Token, E> mapReply(Connection con, String command, ReplyIterator<E> iterator) throws ConnectionException, MonitorException {
		Map<Token, E> map = new HashMap<Token, E>();

		Reply result = con.sendRequest(command);
		List<?> fragmentsList = result.getFragmentsList();
		// The reply must have exactly two top-level parts, the second being the fragment list.
		if (fragmentsList.size() != 2) {
			MonitorException.throwInvalidReply();
		}
		List<ReplyFragment> data = (List<ReplyFragment>) fragmentsList.get(1);
		for (ReplyFragment fragment : data) {
			// A fragment that is not OK, yields null or throws is skipped, so one bad fragment
			// never fails the whole map. A token that appears in a later fragment overwrites the
			// earlier entry.
			if (fragment.getStatus() != ReplyFragment.STATUS_OK) continue;
			try {
				E item = iterator.iterateFragment(fragment);
				if (item == null) continue;
				for (Token token : fragment.getObjects()) {
					map.put(token, item);
				}
			}
			catch(Exception e) {
				continue;
			}
		}

		return map;
	}
}
