package org.teldano.ocmg.base;

import java.util.List;

/**
 * Object token of the monitor, as it appears in reply text (for example "p_1"). Tokens are equal
 * when their values are, so tokens from different replies find the same object.
 */
public class Token {

	private String value;

	public Token(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object obj) {
		return (obj instanceof Token) && ((Token) obj).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}

	/** Joins the token values with commas; an empty list gives "". */
	public static String selectAll(List<Token> tokens) {
		String list = "";
		for (Token token : tokens) {
			if (list.length() > 0)
				list += ",";
			list += token.getValue();
		}
		return list;
	}
}
