/*
 * Checked exception that Connection and its subclasses throw, wrapping lower-level failures as its
 * cause.
 */
package org.teldano.ocmg.base;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 8930814769823334813L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message,cause);
	}

}
