/*
 * Punctuation markers for the reply lexer: the private constructor limits instances to the three
 * constants, and equals compares only their type numbers.
 */
package org.teldano.ocmg.base;

class TokenSpecial {

	private int type;

	private TokenSpecial(int i) {
		type = i;
	}

	public boolean equals(Object obj) {
		return (obj instanceof TokenSpecial) && ((TokenSpecial) obj).type == type;
	}

	public String toString() {
		return "special_" + Integer.toString(type);
	}

	static final TokenSpecial TOKEN_DELIM = new TokenSpecial(1);

	static final TokenSpecial TOKEN_LPAR = new TokenSpecial(2);

	static final TokenSpecial TOKEN_RPAR = new TokenSpecial(3);

}
