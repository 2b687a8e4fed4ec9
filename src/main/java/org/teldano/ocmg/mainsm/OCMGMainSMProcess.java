/*
 * Starts a remote monitor as a Globus job run in a child JVM, then learns the address and port the
 * monitor announces. runMainSM builds the command, starts it, and passes stderr to its own relay
 * thread at once. It then reads stdout line by line, echoing each line, until the connection
 * string appears, and hands the rest of stdout to a second relay thread. If the child is still
 * alive, OCMGMainSMTool decodes the hex address and port into the returned handle. main wraps this
 * for command-line use and registers a hook that destroys the child when this JVM exits.
 */
package org.teldano.ocmg.mainsm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OCMGMainSMProcess {

	private static String OCMGLocation = "https://downloads.example/~monitor/";
	private static String OCMGFilename = "ocmg-all-tutorial-grid.i386.tar.gz";	
	private static String GLOBUS_RUN = "org.globus.tools.GlobusRun";

	private Process mainSMProcess;
	private InetAddress mainSMAddress;
	private int mainSMPort;
	
	private static Logger logger = Logger.getLogger(OCMGMainSMProcess.class);
	
	private OCMGMainSMProcess(Process mainSMProcess,
			InetAddress mainSMAddress, int mainSMPort) {

		this.mainSMProcess = mainSMProcess;
		this.mainSMAddress = mainSMAddress;
		this.mainSMPort = mainSMPort;
		
	}

	public int getMainSMPort() {
		return mainSMPort;
	}

	public InetAddress getMainSMAddress() {
		return mainSMAddress;
	}

	public Process getMainSMProcess() {
		return mainSMProcess;
	}

	public static OCMGMainSMProcess runMainSM(String ceName) throws CantExecuteMainSMException, UnknownHostException, IOException {
		return runMainSM(ceName, System.out, System.err);
	}
	
	public static OCMGMainSMProcess runMainSM(String ceName,
			OutputStream output, OutputStream errorOutput)
			throws CantExecuteMainSMException, UnknownHostException, IOException {
		
		// create command to run
		
		String[] cmd = new String[9];
		
		// The child JVM gets this JVM's classpath, so it can find the Globus run class.
		cmd[0] = "java";
		cmd[1] = "-classpath";
		cmd[2] = System.getProperty("java.class.path");
		
		cmd[3] = GLOBUS_RUN; 
		// These flags go to the Globus tool as they stand; -r takes the CE name that follows it.
		cmd[4] = "-o";
		cmd[5] = "-q";
		cmd[6] = "-r";
		cmd[7] = ceName;
		
		// The last argument is the job description: a bash command that fetches and unpacks the
		// archive, sources its profile and execs the monitor without detaching.
		cmd[8] = "&(executable = /bin/bash) (arguments = -c \""
				+ "rm -f " + OCMGFilename + " ; "
				+ "wget --quiet "	+ OCMGLocation + OCMGFilename + " ;"
				+ "rm -f " + OCMGFilename + " ; "
				+ "wget --quiet "	+ OCMGLocation + OCMGFilename + " ;"
				+ "tar -xzf " + OCMGFilename + " ; "
				+ "export CG_LOCATION=`pwd`/opt/cg; "
				+ ". $CG_LOCATION/etc/profile.d/cg-ocmg.sh; "
				+ "exec ${CG_LOCATION}/bin/cg-ocmg-monitor --ocmg-dont-detach -d Ocm_debug_warn"
				+ "\" )";
		
		
		// execute command
		Process p = Runtime.getRuntime().exec(cmd);
		// Stderr is drained on its own thread from the start, so the child cannot stall on a full
		// error pipe while stdout is being read below.
		new RewriteThread(new InputStreamReader(p.getErrorStream()), errorOutput).start();
		
		// find address and port of new MainSM
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		PrintStream ps = new PrintStream(output);
		// Only lines with no 'M' before the marker match; for example "MainSM Connection String:
		// c0a80001:1f90 ..." gives address c0a80001 and port 1f90.
		Pattern pattern = Pattern
				.compile("^[^M]*MainSM Connection String: ([a-f0-9]{8}):([a-f0-9]{4}).*");

		String line;
		String address = null;
		String port = null;
		while ((line = br.readLine()) != null) {
			ps.println(line);
			Matcher m = pattern.matcher(line);
			if (m.matches()) {
				address = m.group(1);
				port = m.group(2);
				break;
			}
		}
		
		// A match breaks out with line still set, so line is null only when stdout closed without
		// any connection string.
		if (line == null)
			throw new CantExecuteMainSMException();
		
		// write rest of globus output to output, starting with what the reader holds already
		new RewriteThread(br, output).start();		

		try {
			// if exitValue exists the process has just ended so a problem occured
			p.exitValue();
			throw new CantExecuteMainSMException();
		} catch (IllegalThreadStateException e) {
			try {
				// return OCMGMainSMProcess
				return new OCMGMainSMProcess(p, OCMGMainSMTool.parseAddress(address), OCMGMainSMTool
						.parsePort(port));
			} catch (UnknownHostException e1) {
				// The child is destroyed before the exception is rethrown, so no monitor keeps
				// running without a handle.
				logger.error(e1.getMessage(), e1);
				p.destroy();
				throw e1;
			}
		}
	}

	public static void main(String[] args) {
		String ceName;
		
		// Exits with status 1 before args[0] is read.
		if (args.length < 1) {
			System.err.println("Provide CE name");
			System.exit(1);
		}
		
		ceName = args[0];
		
		try {
			OCMGMainSMProcess mainSMProcess = OCMGMainSMProcess.runMainSM(ceName);
			// The hook destroys the monitor job when this JVM exits, including on Ctrl-C.
			Runtime.getRuntime().addShutdownHook(new KillerThread(mainSMProcess.getMainSMProcess()));
			System.out.println(mainSMProcess.getMainSMAddress().getHostAddress() + ":" + mainSMProcess.getMainSMPort());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}

		
	}


}
