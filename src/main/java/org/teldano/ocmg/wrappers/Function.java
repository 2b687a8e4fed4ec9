/*
 * Describes a function by its file, name and address range, with a helper that encodes the ranges
 * for request strings.
 */
package org.teldano.ocmg.wrappers;

import java.util.List;

public class Function {
	private String fileName;
	private String functionName;
	private long startAddress;
	private long endAddress;

	Function(String fileName, String functionName, long startAddress,
			long endAddress) {
		this.fileName = fileName;
		this.functionName = functionName;
		this.startAddress = startAddress;
		this.endAddress = endAddress;
	}

	public long getEndAddress() {
		return endAddress;
	}

	public String getFunctionName() {
		return functionName;
	}

	public long getStartAddress() {
		return startAddress;
	}

	public String getFileName() {
		return fileName;
	}

	// -------- helpers
	
	static String selectStartAndEndAddress(List<Function> functions) {
		String encoded = "";

		if (functions == null) return encoded;
		
		// Pairs are flattened in list order: ranges 10–20 and 30–40 give "10,20,30,40", and a null
		// or empty list gives an empty string.
		boolean wasSth = false;
		for (Function item : functions) {
			if (wasSth) encoded += ",";
			encoded += Long.toString(item.getStartAddress()) + "," + Long.toString(item.getEndAddress());
			wasSth = true;
		}

		return encoded;
	}

}
