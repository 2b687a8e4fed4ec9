package org.teldano.ocmg.wrappers;

import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

public class GlobalIntegratorWrapper {

	// create an integrator
	static public Token create(Connection con) throws ConnectionException,
			MonitorException {
        // The reply must hold exactly one item, and that item must be a Token.
        Reply reply = con.sendRequest(":pa_integrator_global_create()");
        ReplyFragment reply1 = reply.getFragment(2, 1, 1, 0);
        reply1.checkStatus();
        List<Object> returnedObjs = reply1.getTokens();
        if (returnedObjs.size() != 1)
            MonitorException.throwInvalidReply();
        Object obj = returnedObjs.get(0);
        if (!(obj instanceof Token))
            MonitorException.throwInvalidReply();
        Token token = (Token) obj;
        return token;
    }

	// delete integrators
	public static void delete(Connection con, List<Token> counters) throws ConnectionException, MonitorException {
        // An empty token list sends nothing.
        String tokenList = Token.selectAll(counters);
        if (tokenList.length() < 1) return;
        Reply reply = con.sendRequest(":pa_integrator_global_delete([" + tokenList + "])");
        ReplyFragment reply1 = reply.getFragment(2, 1, 1, 0);
        reply1.checkStatus();
    }

	// get integrator value
	public static IntegratorValue getValue(Connection con, Token counter, boolean reset) throws ConnectionException,
			MonitorException {
		// The middle argument is always 0 here, as in actionGetValue. At least two numbers are
		// required, and only the first two are used.
		Reply reply = con.sendRequest(":pa_integrator_global_read([" + counter.getValue() + "],0," + (reset ? "1" : "0") + ")");

		ReplyFragment reply1 = reply.getFragment(2, 1, 1, 0);
		reply1.checkStatus();
		List<Object> list = reply1.getTokens();
		if (list.size() < 2) {
			MonitorException.throwInvalidReply();
		}

		return new IntegratorValue(ReplyFragment.convertToDouble(list
					.get(0)), ReplyFragment.convertToDouble(list
							.get(1)));
	}

	// increment an integrator value
	public static void increment(Connection con, Token counter, double value) throws ConnectionException, MonitorException {
		Action aut = new Action();
		// The time argument is 0. Double.toString may give exponent form, e.g. 1.0E10 for ten
		// billion.
		actionIncrement(aut, counter, Double.toString(value), "0");

		Reply reply = con.sendRequest(":" + aut.getItems());
		ReplyFragment reply1 = reply.getFragment(2, 1, 1, 0);
		reply1.checkStatus();
	}

	// Actions in conditional service request

	// increment
	static public void actionIncrement(Action aut, Token counter, String value, String time) {
		aut.addElement("pa_integrator_global_increment(" + counter.getValue() + "," + value + "," + time + ")");
	}

	// increment
	static public void actionIncrementPotential(Action aut, Token counter, String value, String time, String id) {
		// Same layout as actionIncrement under another service name, with id as an extra argument.
		// All arguments are inserted as given.
		aut.addElement("patop_integrator_global_increment(" + counter.getValue() + "," + value + "," + time + "," + id + ")");
	}

	// get the value of integrator in conditional service request
	static public void actionGetValue(Action aut, Token counter, String reset) {
		aut.addElement("pa_integrator_global_read([" + counter.getValue() + "],0," + reset + ")");
	}
}
