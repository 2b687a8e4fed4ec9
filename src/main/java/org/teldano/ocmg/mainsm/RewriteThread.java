/*
 * Copies text from a Reader to an OutputStream on its own thread, flushing after each chunk so the
 * text shows at once; it stops when the input ends.
 */
package org.teldano.ocmg.mainsm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

/** Copies a reader to an output stream until the input ends. */
class RewriteThread extends Thread {

	private Reader input;
	private Writer output;
	private Logger logger = Logger.getLogger(RewriteThread.class);

	public RewriteThread(Reader input, OutputStream output) {
		this.input = input;
		this.output = new OutputStreamWriter(output);
	}

	@Override
	public void run() {
		char[] buffer = new char[4096];
		int n;
		try {
			while ((n = input.read(buffer)) >= 0) {
				output.write(buffer, 0, n);
				output.flush();
			}
		} catch (IOException e) {
			// An I/O error ends the copy quietly and is logged only at debug level.
			logger.debug(e.getMessage(), e);
		}
	}

}
