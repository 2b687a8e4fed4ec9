/*
 * Static helpers that each send one application-level request over a Connection, take fragment
 * (2,1,1,0) of the reply, check its status and turn its tokens into Java values. A reply whose
 * shape or element types differ from what is expected goes to MonitorException.throwInvalidReply,
 * including the case where a cast raises ClassCastException.
 */
package org.teldano.ocmg.wrappers;

import java.util.LinkedList;
import java.util.List;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.MonitorException;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;
import org.teldano.ocmg.base.Token;

public class ApplicationWrapper {
	static public List<String> getApplications(Connection con) throws ConnectionException, MonitorException {
		Reply reply = con.sendRequest(":mon_get_applist()");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		List<?> list = fragment.getTokens();
		try {
			List<String> resultList = new LinkedList<String>();
			for (String item : (List<String>) list) {
				resultList.add(item);
			}
			return resultList;
		}
		catch (ClassCastException e) {
			MonitorException.throwInvalidReply();
		}
		return null;
	}

	static public Token attach(Connection con, String name) throws ConnectionException, MonitorException {
		// The name is placed inside double quotes exactly as given.
		Reply reply = con.sendRequest(":app_attach2(\"" + name + "\")");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		List<?> list = fragment.getObjects();
		// Attaching must return exactly one object, the application token.
		if (list.size() != 1) MonitorException.throwInvalidReply();
		return (Token) list.get(0);
	}

	@SuppressWarnings("unchecked")
	static public List<Token> getProcessList(Connection con, Token application) throws ConnectionException, MonitorException {
		Reply reply = con.sendRequest(":app_get_proclist([" + application.getValue() + "])");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		
		// The reply must concern the same application that was asked about.
		if (!fragment.getObjList().equals(application.getValue())) {
			MonitorException.throwInvalidReply();
		}

		List<Object> list = fragment.getTokens();
		if (list.size() != 2) {
			MonitorException.throwInvalidReply();
		}
		try {
			// The tokens hold a process count and a flat list. With a count of 2 and six elements,
			// positions 3 and 6 are kept and the count falls to zero; any other outcome is
			// rejected.
			int processCount = (Integer) list.get(0);
			List<Object> processTokens = (List<Object>) list.get(1);
			List<Token> resultList = new LinkedList<Token>();

			// every third element of the process list is a process token
			int index = 0;
			for (Object item : processTokens) {
				++index;
				if (index % 3 == 0) {
					resultList.add((Token) item);
					--processCount;
				}
			}
			
			if (processCount != 0) {
				MonitorException.throwInvalidReply();
			}
			return resultList;
		}
		catch (ClassCastException e) {
			MonitorException.throwInvalidReply();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static public List<Token> getHierarchy(Connection con, Token application) throws ConnectionException, MonitorException {
		Reply reply = con.sendRequest(":app_get_proclist([" + application.getValue() + "])");
		ReplyFragment fragment = reply.getFragment(2, 1, 1, 0);
		fragment.checkStatus();
		if (!fragment.getObjList().equals(application.getValue())) {
			MonitorException.throwInvalidReply();
		}

		List<Object> list = fragment.getTokens();
		if (list.size() != 2) {
			MonitorException.throwInvalidReply();
		}
		try {
			List<Token> processTokens = (List<Token>) list.get(1);
			List<Token> resultList = new LinkedList<Token>();
			for (Token item : processTokens) {
				resultList.add(item);
			}
			
			// Unlike getProcessList, every element is kept, so the list length must be a multiple
			// of three.
			if (resultList.size() % 3 != 0) {
				MonitorException.throwInvalidReply();
			}
			return resultList;
		}
		catch (ClassCastException e) {
			MonitorException.throwInvalidReply();
		}
		return null;
	}
}
