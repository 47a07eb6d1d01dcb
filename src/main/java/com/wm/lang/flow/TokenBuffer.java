package com.wm.lang.flow;

import com.wm.util.List;

/**
 * A TokenBuffer is a buffer of ExpressionTokens that can be "walked" by the
 * ExpressionParser.
 *  
 */
public class TokenBuffer {
	/**
	 * Ranges from 0 to tokens.size(); a value equal to size means past the last token.
	 */
	int currentIndex = 0;
	List tokens = new List();
	
	/**
	 * TokenBuffer Constructor.
	 */
	public TokenBuffer() {
	}

	/**
	 * Add a token to the buffer.
	 * @param token	An ExpressionToken.
	 */
	public void addToken(ExpressionToken token) {
		tokens.addElement(token);
	}

	/**
	 * Advance one position in the buffer. If already past the last token,
	 * this call will have no affect.
	 */
	public void advance() {
		if (currentIndex < tokens.size()) {
			currentIndex++;
		}
	}

	/**
	 * Get the current token.
	 * @return	ExpressionToken, or null when past the last token.
	 */
	public ExpressionToken getCurrent() {
		// Equality is enough because advance and next never move beyond size.
		if (currentIndex == tokens.size()) {
			return null;
		}
		else {
			return ((ExpressionToken)tokens.elementAt(currentIndex));
		}
	}

	/**
	 * Get all the tokens.
	 * @return	List of all the ExpressionTokens.
	 */
	public List getTokens() {
		return tokens;
	}

	/**
	 * Get the next token in the buffer. If there is no next token, the position
	 * is set past the last token and null is returned.
	 * @return	ExpressionToken.
	 */
	public ExpressionToken next() {
		// Moves first, then reads. With 3 tokens at index 2, this sets index 3 and returns null.
		currentIndex++;
		if (currentIndex >= tokens.size()) {
			currentIndex = tokens.size();
			return null;
		}
		else {
			return ((ExpressionToken)tokens.elementAt(currentIndex));
		}
	}

	/**
	 * Move back one position in the buffer. If currently pointing at the first token,
	 * this call will have no affect.
	 */
	public void retreat() {
		// From past the last token, this goes back to the last token.
		if (currentIndex != 0) {
			currentIndex--;
		}
	}
	
	/**
	 * @param msg	Message text.
	 * @param c		The offending character.
	 * @throws WattExpressionException
	 */
	protected void throwCharacterException(String msg, int c) throws WattExpressionException {
		// The message ends with the character and its code; for example, c 65 gives 'A' (ASCII
		// 65).
		throw new WattExpressionException(msg + ": '" + ((char)c) + "' (ASCII " + c  + ")");
	}
}
