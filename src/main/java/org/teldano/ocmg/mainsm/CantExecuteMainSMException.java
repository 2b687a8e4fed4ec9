/*
 * Checked exception whose fixed message sends the user to the error output.
 */
package org.teldano.ocmg.mainsm;

public class CantExecuteMainSMException extends Exception {
	private static final long serialVersionUID = 352384929204304988L;

	@Override
	public String getMessage() {
		return "Can't execute MainSM - refer to error output";
	}
	
}
