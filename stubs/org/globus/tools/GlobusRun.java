/*
 * Stand-in for Globus's GRAM client org.globus.tools.GlobusRun (not part of JGlobus 2.1.0 as
 * served, and no gatekeeper can be reached here). It takes the options OCMGMainSMProcess passes
 * (-o, -q, -r CONTACT, then the RSL) and, instead of submitting the job to the contact's
 * gatekeeper, where it would fetch and start the real MainSM, starts the stand-in MainSM
 * (standin.MainSM, default model) in this JVM. It keeps running until it is killed.
 */
package org.globus.tools;

import java.util.regex.Pattern;

import standin.MainSM;

public class GlobusRun {

	public static void main(String[] args) throws Exception {
		String contact = null;
		String rsl = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-r") && i + 1 < args.length)
				contact = args[++i];
			else if (!args[i].equals("-o") && !args[i].equals("-q"))
				rsl = args[i];
		}
		if (contact == null) {
			System.err.println("Error: no resource manager contact given (-r CONTACT).");
			System.exit(1);
		}
		if (rsl == null || !Pattern.compile("\\(\\s*executable\\s*=\\s*[^)\\s]").matcher(rsl).find()) {
			System.err.println("Error: the RSL names no executable.");
			System.exit(1);
		}
		MainSM.main(new String[0]);
	}
}
