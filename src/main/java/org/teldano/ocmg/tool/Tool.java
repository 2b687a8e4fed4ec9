/*
 * Console client that parses the command-line options, connects to the monitor over a GSI or MCI
 * connection, then reads standard input line by line and sends each line as an asynchronous
 * request. Replies arrive through handleReply, which prints them and reprints the prompt with the
 * text typed so far. Both handleReply and the input loop lock the tool, so the prompt and the
 * partial line stay consistent.
 */
package org.teldano.ocmg.tool;

import java.io.IOException;
import java.io.InputStream;

import org.teldano.ocmg.base.Connection;
import org.teldano.ocmg.base.ConnectionException;
import org.teldano.ocmg.base.GSIConnection;
import org.teldano.ocmg.base.MCIConnection;
import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyHandler;

public class Tool implements ReplyHandler {
	private boolean useGSI = true;
	private String address;
	private int port;
	private String line;
	private Connection con;
	private int requestId = 1;
	
	public static void main(String[] args) {
		Tool tool = new Tool();
		if (tool.parseArgs(args)) {
			try {
				tool.mainLoop();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean parseArgs(String[] args) {
		int i;
		boolean layerSet = false;
		boolean connSet = false;
		// Options may come in any order, but each group only once; a repeat or an unknown argument
		// stops the loop early, so the check below reports it.
		for (i = 0; i < args.length; ++i) {
			final String arg = args[i];
			if ("--gsi".equals(arg)) {
				if (layerSet)
					break;
				useGSI = true;
				layerSet = true;
			}
			else if ("--mci".equals(arg)) {
				if (layerSet)
					break;
				useGSI = false;
				layerSet = true;
			}
			else if ("--ocmg-mainsm".equals(arg)) {
				if (connSet)
					break;
				++i;
				if (i >= args.length) {
					System.err.println("Connection string expected.");
					return false;
				}
				if (!parseConnectionString(args[i])) {
					System.err.println("Invalid connection string: \"" + args[i] + "\".");
					return false;
				}
				connSet = true;
			}
			else
				break;
		}
		
		if (i < args.length) {
			System.err.println("Invalid option: " + args[i]);
			return false;
		}
		if (!connSet) {
			System.err.println("You must provide connection string using --ocmg-mainsm");
			return false;
		}
		return true;
	}
	
	private boolean parseConnectionString(String s) {
		if (s.length() != 13 || s.charAt(8) != ':') {
			return false;
		}
		final String addr = s.substring(0, 8);
		final String portStr = s.substring(9);
		try {
			int value;
			port = Integer.parseInt(portStr, 16);
			address = "";
			for (int i = 0; i < 4; ++i) {
				value = Integer.parseInt(addr.substring(i * 2, i * 2 + 2), 16);			
				if (i > 0) {
					address += ".";
				}
				address += Integer.toString(value);
			}
		}
		catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	private void mainLoop() throws ConnectionException {
		System.out.println("Connecting to the MainSM using " + (useGSI ? "GSI" : "MCI") + " layer...");
		con = useGSI ? new GSIConnection(address, port) : new MCIConnection(address, port);
		System.out.println("Connected.");
		InputStream in = System.in;
		line = "";
		printLineHeader();
		try {
			while (true) {
				// Reading only after available() reports input, and otherwise sleeping 100 ms,
				// keeps read from blocking while this lock is held, so replies can still be
				// printed.
				if (in.available() >= 1) {
					synchronized (this) {
						while (in.available() > 0) {
							int c = in.read();
							// Each finished line is sent without waiting for
							// the reply, and its request number is the cookie.
							if (c == '\n') {
								System.out.println("Request #" + requestId + ": " + line);
								con.sendRequestNoWait(line, this, new Integer(requestId));
								++requestId;
								line = "";
								printLineHeader();
							}
							else {
								line += (char) c;
							}
						}
					}
				}
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean handleReply(Reply reply, Object cookie) {
		System.out.println();
		System.out.println("Reply for request #" + cookie.toString() + ":");
		reply.show();
		System.out.println();
		printLineHeader();
		return false;
	}
	
	private synchronized void printLineHeader() {
		// Reprints the partial line, so typing can continue after a reply has been printed in
		// between.
		System.out.print("#" + Integer.toString(requestId) + ": " + line);
		System.out.flush();
	}
}
