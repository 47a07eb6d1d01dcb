package com.wm.lang.xml.token;

import java.io.IOException;

/**
 * Interface which must be implemented by generators of Tokens.
 * 
 * TokenSource confers on its implementors the ability to be a producer of
 * Tokens.
 */

public interface TokenSource
{
    /**
     *  Close the streams and clean up any open resources.
     */
    public void close();


    /**
    * Returns the system ID of the input source specified when the token
    * source reader was created.
    *
    * @return              A String representing the system ID of the
    *                      input source, or null if there is none.
    */
    public String getSystemID();


    /**
    * Returns the publicID of the input source specified when the token
    * source reader was created.
    *
    * @return              A String representing the public ID of the
    *                      input source, or null if there is none.
    */
    public String getPublicID();


    /**
    * Returns the source buffer of this token source.
    */
	public SourceBuffer getSourceBuffer();

    /**
     *  Fetches the next token from the source
     * 
     *  @return the next token from the token source/stream.
     */
    public Token nextToken() throws IOException, TokenException;

}
