/*
 * Mirrors the counter wrapper for global integrators: the direct calls send one blocking request
 * and check fragment (2,1,1,0), while the action methods append command text to an Action for
 * conditional requests. Integrator reads and increments carry an extra argument, which the direct
 * calls send as 0.
 */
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
        Reply reply = con.sendRequest(":pa_integrator_global_create()");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
        List<Object> returnedObjs = fragment.getTokens();
        // Exactly one token must come back, or the reply is invalid.
        if (returnedObjs.size() != 1)
            MonitorException.throwInvalidReply();
        Object obj = returnedObjs.get(0);
        if (!(obj instanceof Token))
            MonitorException.throwInvalidReply();
        return (Token) obj;
    }

	// delete integrators
	public static void delete(Connection con, List<Token> integrators) throws ConnectionException, MonitorException {
        String tokenList = Token.selectAll(integrators);
        if (tokenList.length() < 1) return;
        Reply reply = con.sendRequest(":pa_integrator_global_delete([" + tokenList + "])");
        ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
        fragment.checkStatus();
    }

	// get integrator value
	public static IntegratorValue getValue(Connection con, Token integrator, boolean reset) throws ConnectionException,
			MonitorException {
		// The middle argument is always 0 here, and the last is the reset flag as 1 or 0.
		Reply reply = con.sendRequest(":pa_integrator_global_read([" + integrator.getValue() + "],0," + (reset ? "1" : "0") + ")");

		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		List<Object> list = fragment.getTokens();
		// At least two numbers are required; only the first two are used and any further ones are
		// ignored.
		if (list.size() < 2) {
			MonitorException.throwInvalidReply();
		}

		return new IntegratorValue(ReplyFragment.convertToDouble(list
					.get(0)), ReplyFragment.convertToDouble(list
							.get(1)));
	}

	// increment an integrator value
	public static void increment(Connection con, Token integrator, double value) throws ConnectionException, MonitorException {
		Action action = new Action();
		// The time argument is fixed at 0, and the value goes through Double.toString, so 2
		// becomes "2.0".
		actionIncrement(action, integrator, Double.toString(value), "0");

		Reply reply = con.sendRequest(":" + action.getItems());
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
	}

	// Actions in conditional service request

	// increment
	static public void actionIncrement(Action action, Token integrator, String value, String time) {
		action.addElement("pa_integrator_global_increment(" + integrator.getValue() + "," + value + "," + time + ")");
	}

	// increment
	static public void actionIncrementPotential(Action action, Token integrator, String value, String time, String id) {
		// Same as actionIncrement, but under a different command name and with an added id
		// argument.
		action.addElement("patop_integrator_global_increment(" + integrator.getValue() + "," + value + "," + time + "," + id + ")");
	}

	// get the value of integrator in conditional service request
	static public void actionGetValue(Action action, Token integrator, String reset) {
		// Uses the same 0 middle argument as getValue, with reset given as text.
		action.addElement("pa_integrator_global_read([" + integrator.getValue() + "],0," + reset + ")");
	}
}
