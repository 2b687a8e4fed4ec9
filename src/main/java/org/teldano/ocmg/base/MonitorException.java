package org.teldano.ocmg.base;

/**
 * Checked exception for an error reported by MainSM or an invalid reply; the code is the reply
 * status, or a negative code of this library.
 */
public class MonitorException extends Exception {

	private static final long serialVersionUID = -4418526353011356046L;

	/** Status code of the failure. */
	private int code;

	public MonitorException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** Throws the exception for a reply that does not have the expected shape. */
	public static void throwInvalidReply() throws MonitorException {
		throw new MonitorException("Invalid reply.", -1001);
	}
}
