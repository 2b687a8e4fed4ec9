/*
 * Decodes the hex address and port taken from the monitor's connection string.
 */
package org.teldano.ocmg.mainsm;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OCMGMainSMTool {
	public static InetAddress parseAddress(String address)
			throws UnknownHostException {

		// Shorter input yields null; two hex digits make each octet, so c0a80001 becomes
		// 192.168.0.1.
		if (address.length() < 8)
			return null;

		String addrStr = new String();

		addrStr += Integer.parseInt(address.substring(0, 2), 16) + ".";
		addrStr += Integer.parseInt(address.substring(2, 4), 16) + ".";
		addrStr += Integer.parseInt(address.substring(4, 6), 16) + ".";
		addrStr += Integer.parseInt(address.substring(6, 8), 16);

		return InetAddress.getByName(addrStr);
	}

	public static int parsePort(String port) {
		// Under four digits gives 0; otherwise it is read as base 16, so 1f90 is 8080.
		if (port.length() < 4)
			return 0;

		return Integer.parseInt(port, 16);
	}

}
