package com.wm.lang.xml.token;

import java.io.IOException;

/**
 * Interface which must be implemented by processors of Tokens.
 * 
 * TokenProcessor confers on its implementors the ability to be a consumer
 * of Tokens produced by a TokenSource.
 */

public interface TokenProcessor
{
    /**
     *  Notifies a TokenProcessor what token source it will be using to
     *  consume token instances.
     *
     *  @param source the TokenSource that will provide tokens to the token
     *  processor.
     *
     */
	public void setTokenSource(TokenSource source);


    /**
     *  Processes the next token.
     *
     *  @param tok the token to process
     */
	public void processNextToken (Token tok) throws IOException, TokenException;


    /**
     *  Returns the base URL, used to resolve relative URLs.
     *
     *  @return the base URL.
     *
     */
    public String getBaseURL();

}
