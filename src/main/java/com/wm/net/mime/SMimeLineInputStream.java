/*
 * Reads lines byte by byte, treating CRLF, a lone CR or a lone LF as the line end. The line bytes
 * go into the inherited buffer, and the ending that was found is kept in lineDelimiter. readLine
 * fills buffer and lineLength, so getBuffer and getLineDelimiter describe the last line read and
 * are only meaningful after a readLine call.
 */
package com.wm.net.mime;

import com.wm.net.mime.resources.MimeExceptionBundle;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class SMimeLineInputStream extends LineInputStream {

    int lineLength;
    private byte lineDelimiter[];
    int MAX_BUFFER_SIZE = 1048576;
    int GROWTH_FACTOR = 2;


    public SMimeLineInputStream(InputStream inputstream) {
        super(inputstream);
    }



    /**
     * Returns the line length without its ending, or -1 at end of stream with no bytes read. A
     * final unterminated line gets an empty delimiter, and a CR at end of stream counts as CRLF. A
     * byte read after a lone CR is pushed back, wrapping the source in a PushbackInputStream on
     * first need.
     */
    private int readLineBytes() throws IOException {
        int i = 0;
        do {
            int j = read();
            if(j == -1) {
                if(i > 0) {
                    lineDelimiter = new byte[0];
                    return i;
                } else
                    return -1;
            }
            if(j == 13) {
                j = read();
                if(j == 10 || j == -1)
                    lineDelimiter = (new byte[] { 13, 10 });
                else {
                    if(!(in instanceof PushbackInputStream))
                        in = new PushbackInputStream(in);
                    ((PushbackInputStream) in).unread(j);
                    lineDelimiter = (new byte[] { 13 });
                }
                return i;
            }
            if(j == 10) {
                lineDelimiter = (new byte[] { 10 });
                return i;
            }
            buffer[i++] = (byte) j;
            // A full buffer doubles while it is 1048576 bytes or smaller and then grows by 1048576
            // bytes, so 1024 becomes 2048.
            if(i == buffer.length && i == buffer.length) {
                byte grown[];
                if(buffer.length <= MAX_BUFFER_SIZE)
                    grown = new byte[buffer.length * GROWTH_FACTOR];
                else
                    grown = new byte[buffer.length + MAX_BUFFER_SIZE];
                System.arraycopy(buffer, 0, grown, 0, i);
                buffer = grown;
            }
        } while(true);
    }


    
    
        
	/**
	 * Drops a buffer larger than 4096 bytes and asks the JVM for garbage collection.
	 */
	public void clearBuffer() {
        if(buffer != null && buffer.length > 4096) {
            buffer = null;
            System.gc();
        }
    }

	


    public byte[] getBuffer() throws IOException
    {
        // readLine stores -1 in lineLength at end of stream, so calling getBuffer after that
        // throws an IOException.
        if(lineLength < 0) 
			{
			MimeDataException me = new MimeDataException( 
								  MimeExceptionBundle.class, MimeExceptionBundle.NO_DATA_BUFFER, "");
            throw new IOException( me.getMessage());
        } // if
		byte line[] = new byte[lineLength];
        System.arraycopy(buffer, 0, line, 0, lineLength);
        return  line;
    } // getBuffer

    public byte[] getLineDelimiter() 
	{
        return  lineDelimiter;
    } // getLineDelimiter

    public String readLine() throws IOException 
    {
        if ((lineLength = readLineBytes()) == -1) 
        {
            return  null;
        }

        // The returned String excludes the line ending, which getLineDelimiter reports separately.
        return Util.toASCIIString(buffer, 0, lineLength);
    } // readline

} // SMimeLineInputStream
