/*
 * Sends conditional service requests. create joins the condition and action text with " : " and
 * sends it without waiting, so the reply reaches the given handler with the cookie. enable,
 * disable and delete each send one blocking request that names a list of request tokens, then
 * check its status.
 */
package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.ReplyHandler;
import org.teldano.ocmg.base.Token;

public class ConditionalServiceWrapper {

	static public void create(Connection con, ConditionalAction conditionalAction, Action action, ReplyHandler handler, Object cookie)
			throws ConnectionException, MonitorException {
		// For example, condition text C and action items A give the request "C : A".
		con.sendRequestNoWait(conditionalAction.getItems() + " : " + action.getItems(), handler, cookie);
	}
	
	// enable list of conditional service requests
	static public void enable(Connection con, List<Token> conditionalServiceRequests) throws ConnectionException, MonitorException {
		String tokenList = Token.selectAll(conditionalServiceRequests);
		// An empty token list sends nothing, so enabling no requests does nothing.
		if (tokenList.length() < 1) return;
		Reply reply = con.sendRequest(":csr_enable([" + tokenList + "])");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();

	}

	// disable list of conditional service requests
	static public void disable(Connection con, List<Token> conditionalServiceRequests) throws ConnectionException, MonitorException {
        String tokenList = Token.selectAll(conditionalServiceRequests);
        // As in enable, no request is sent when the list yields no tokens.
        if (tokenList.length() < 1) return;
        Reply reply = con.sendRequest(":csr_disable([" + tokenList + "])");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
    }


	// delete list of conditional service requests
	static public void delete(Connection con, List<Token> conditionalServiceRequests) throws ConnectionException, MonitorException {
        String tokenList = Token.selectAll(conditionalServiceRequests);
        // Deleting an empty list likewise returns without contacting the monitor.
        if (tokenList.length() < 1) return;
        Reply reply = con.sendRequest(":csr_delete([" + tokenList + "])");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
    }
}
