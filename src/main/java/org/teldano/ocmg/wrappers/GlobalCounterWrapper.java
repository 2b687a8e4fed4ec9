/*
 * Wraps the global counter requests. create, delete, getValue and increment each send one blocking
 * request, take fragment (2,1,1,0) and check its status. actionIncrement and actionGetValue only
 * append the same command text to an Action for use inside a conditional service request.
 * increment reuses actionIncrement and prefixes the action with a colon, so one formatting path
 * serves both uses.
 */
package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

public class GlobalCounterWrapper {

	// create a counter
	static public Token create(Connection con) throws ConnectionException, MonitorException {
        Reply reply = con.sendRequest(":pa_counter_global_create()");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
        List<Object> returnedObjs = fragment.getTokens();
        // Creation must return exactly one token, or the reply counts as invalid.
        if (returnedObjs.size() != 1)
            MonitorException.throwInvalidReply();
        Object obj = returnedObjs.get(0);
        if (!(obj instanceof Token))
            MonitorException.throwInvalidReply();
        return (Token) obj;
    }

	// delete counters
	public static void delete(Connection con, List<Token> counters) throws ConnectionException, MonitorException {
        String tokenList = Token.selectAll(counters);
        // No request is sent for an empty counter list.
        if (tokenList.length() < 1) return;
        Reply reply = con.sendRequest(":pa_counter_global_delete([" + tokenList + "])");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
    }

	// get counter value
	public static CounterValue getValue(Connection con, Token counter, boolean reset) throws ConnectionException, MonitorException {
		Reply reply = con.sendRequest(":pa_counter_global_read([" + counter.getValue() + "],"
				+ (reset ? "1" : "0") + ")");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		List<Object> list = fragment.getTokens();
		// The three numbers are taken in order as value, time and start time.
		if (list.size() != 3)
			MonitorException.throwInvalidReply();

		return new CounterValue(ReplyFragment.
				convertToDouble(list.get(0)), ReplyFragment.convertToDouble(list
				.get(1)), ReplyFragment.convertToDouble(list.get(2)));
	}

	// increment a counter value
	public static void increment(Connection con, Token counter, int value) throws ConnectionException, MonitorException {
		Action action = new Action();
		actionIncrement(action, counter, Integer.toString(value));

		Reply reply = con.sendRequest(":" + action.getItems());
		// The whole reply is printed before its status is checked.
		reply.show();
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
	}


	// Actions in conditional service request

	// increment
	static public void actionIncrement(Action action, Token counter, String value) {
		action.addElement("pa_counter_global_increment(" + counter.getValue() + "," + value + ")");
	}


	// get the value of counter in conditional service request
	static public void actionGetValue(Action action, Token counter, String reset) {
		// Here reset is passed as text, so the caller supplies the exact argument.
		action.addElement("pa_counter_global_read([" + counter.getValue()
				+ "]," + reset + ")");
	}

}
