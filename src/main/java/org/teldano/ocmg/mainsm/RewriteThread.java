package org.teldano.ocmg.mainsm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/** Copies an input stream to an output stream until the input ends. */
class RewriteThread extends Thread {

	private InputStream input;
	private OutputStream output;
	private Logger logger = Logger.getLogger(RewriteThread.class);

	public RewriteThread(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = input.read(buffer)) >= 0) {
				output.write(buffer, 0, n);
				output.flush();
			}
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
	}

}
