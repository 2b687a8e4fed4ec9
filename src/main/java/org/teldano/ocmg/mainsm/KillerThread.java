/*
 * Thread that destroys the given process when run; main registers it as a shutdown hook.
 */
package org.teldano.ocmg.mainsm;

import org.apache.log4j.Logger;

class KillerThread extends Thread {

	private Process proc;
	private Logger logger = Logger.getLogger(KillerThread.class);

	public KillerThread(Process proc) {
		this.proc = proc;
	}

	@Override
	public void run() {
		logger.debug("Killing process: " + proc);
		proc.destroy();
	}

}
