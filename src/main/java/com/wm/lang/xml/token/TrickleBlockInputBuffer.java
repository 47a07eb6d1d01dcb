/*
 * Pulls characters from a Reader one at a time into 8192-char blocks and keeps every block in
 * blockList, so getNext can replay stored characters before reading more. Readers can be nested
 * with pushReader. When a nested reader ends, getNext closes it and continues with the reader
 * below it on readerStack. write, overwrite and truncate mark the current point as the end of
 * buffered data, so later reads past it come from the reader again. close shuts every reader, and
 * afterwards getNext returns -1 once buffered data runs out.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.token.resources.TokenCharConversionExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedCharConversionException;

import java.io.BufferedInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Class for buffering an input Reader into a list of char[] elements.
 */
public final class TrickleBlockInputBuffer extends BlockInputBuffer
{
	/**
	 * Message id passed to JournalLogger when the requested encoding is unsupported.
	 */
	static final int XMLPARSER002 = 2;
	List readerStack;
	
	public TrickleBlockInputBuffer()
	{
        // -1 marks that no block holds read data yet, so the first character read allocates a
        // block through advanceBlock.
        this.lastBlockSize = -1;
	}
	
	
	public TrickleBlockInputBuffer(InputStream inStream)
	{
		this(inStream, EncUtil.getFileEncoding());
	}
	
	
	public TrickleBlockInputBuffer(InputStream inStream, String encoding)
	{
		try
		{
            this.reader = new InputStreamReader(toBufferedStream(inStream),
                                              encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// After logging the encoding name, it falls back to the platform default charset.
			JournalLogger.log(XMLPARSER002, JournalLogger.FAC_XMLPARSER, encoding);
            this.reader = new InputStreamReader(toBufferedStream(inStream));
		}
        
        this.lastBlockSize = -1;
	}


	public TrickleBlockInputBuffer(Reader reader)
	{
		this.reader = reader;
        this.lastBlockSize = -1;
	}


	/**
	 * Reuses a block already in blockList when one exists past the current one, otherwise appends
	 * a new one. blockStartPos keeps the absolute offset of the block's first character.
	 */
	void advanceBlock()
	{
		this.blockNumber++;

		if (this.blockNumber < this.blockList.size())
		{
			this.block = (char[])this.blockList.elementAt(this.blockNumber);
		}
		else
		{
			this.block = new char[8192];
			this.blockList.addElement(this.block);
		}

		if (this.blockNumber > this.lastBlockNumber)
		{
			this.lastBlockNumber = this.blockNumber;
		}


		this.position = 0;
		this.blockStartPos += 8192;
	}


	public void close()
	{
		closeReader(this.reader);

		if (this.readerStack != null)
		{
			while (this.readerStack.size() > 0)
			{
				closeReader((Reader)this.readerStack.removeLastElement());
			}
		}

		this.reader = null;
	}


	void closeReader(Reader reader)
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (IOException ioe)
		{
		}
	}


	InputBuffer createLikeInstance(Reader r)
	{
		return new TrickleBlockInputBuffer(r);
	}


	/**
	 * Returns the next character from the this buffer.  Once all characters in 
	 * the buffer have been exhausted, reading the buffer from the Input Reader 
	 * until completion.
	 */
	public int getNext() throws IOException
	{
		int prev;

		// Replay path: full stored blocks are read without touching the reader.
		if (this.blockNumber < this.lastBlockNumber)
		{
			if (++this.position < 8192)
			{
				return this.block[this.position];
			}

			// Advance to next block
            this.block = (char[])this.blockList.elementAt(++this.blockNumber);

			this.position = 0;
			this.blockStartPos += 8192;
			return this.block[this.position];
		}
		else
		{
			// position is pre-incremented and names the last character returned; each -1 return
			// steps it back, so repeated calls stay put.
			if (++this.position < this.lastBlockSize)
			{
				return this.block[this.position];
			}
            else if (this.reader == null)
            {
                position--;
                return -1;
            }
            else
            {
                try
                {
                    prev = this.reader.read();

                    if (prev == -1)
                    {
                        // End of a nested reader: it is closed, the outer reader is restored and
                        // that reader's next character is returned instead.
                        if (this.readerStack != null && this.readerStack.size() > 0)
                        {
                            this.position--;
                            closeReader(this.reader);
                            this.reader = (Reader)this.readerStack.removeLastElement();
                            return getNext();
                        }
                        else
                        {
                            this.position--;
                            close();
                            return -1;
                        }
                    }
                    else
                    {
                        // A full or missing last block is replaced by a new block, and the
                        // character read lands at index 0.
                        if (this.lastBlockSize == 8192 || this.lastBlockSize == -1)
                        {
                            advanceBlock();
                            this.lastBlockSize = 1;
                        }
                        else
                        {
                            this.lastBlockSize++;
                        }
                        
                        this.block[this.position] = (char)prev;
                    }
                }
                catch (CharConversionException cce)
                {
                    this.position--;
					close();
					// Decoding errors close all readers and are rethrown with a localized message;
					// other IO errors close them and end input with -1.
					throw new LocalizedCharConversionException(TokenCharConversionExceptionBundle.class, TokenCharConversionExceptionBundle.INCORRECT_CHAR_ENCODING, "", cce.getMessage());
                }
                catch (IOException ioe)
                {
                    this.position--;
					
					close();
					return -1;
				}
	
				return prev;
            }
        }
	}


	public static void main(String args[]) throws IOException
    {
		baseMain(args, new TrickleBlockInputBuffer());
	}


	/**
	 * Stores ch in the current slot, moves past it and cuts off buffered data at that point.
	 */
	public void overwrite(char ch)
	{
		this.block[this.position++] = ch;
		this.lastBlockNumber = this.blockNumber;
        this.lastBlockSize = this.position;
	}


    /**
     * The current reader is saved and the nested one is read until its end, then getNext resumes
     * the saved one. With no current reader, the nested one is simply installed.
     */
    public void pushReader(Reader nestedReader)
    {
        if (this.reader != null)
        {
            if (this.readerStack == null)
            {
                this.readerStack = new List();
            }
        
            this.readerStack.addElement(this.reader);
        }
        
        this.reader = nestedReader;
    }


	/**
	 * A stream that is already a BufferedInputStream is used as is; any other stream gets an
	 * 8192-byte buffer.
	 */
	InputStream toBufferedStream(InputStream inStream)
	{
		if (!(inStream instanceof BufferedInputStream))
		{
			inStream = new BufferedInputStream(inStream, 8192);
		}

		return inStream;
	}


    /**
     * Characters buffered after the current position are no longer replayed; getNext reads fresh
     * ones from the reader into those slots.
     */
    public void truncate()
    {
        this.lastBlockNumber = this.blockNumber;
        this.lastBlockSize = this.position;
    }


    public void write(String str)
    {
        write(str.toCharArray(), 0, str.length());
    }


    /**
     * stop is used as a count of characters starting at start. With position 8190 and stop 5, two
     * characters fill the block, advanceBlock starts the next block and three land at 0 to 2,
     * leaving position at 3. An exact fit, such as position 8187 with stop 5, copies in one
     * arraycopy and leaves position at 8192, so the next write advances first.
     */
    public void write(char[] array, int start, int stop)
    {
        if (stop != 0)
        {
            // The first write into an empty buffer allocates block 0.
            if (this.lastBlockNumber == -1)
            {
                this.block = new char[8192];
                this.blockList.addElement(this.block);
                this.blockNumber = 0;
                this.blockStartPos = 0;
                this.position = 0;
                this.lastBlockNumber = 0;
                this.lastBlockSize = 0;
                this.blockStartPos = 0;
            }
            
            if (this.position + stop > 8192)
            {
                for (int i = 0; i < stop; i++)
                {
                    if (this.position == 8192)
                    {
                        advanceBlock();
                    }
                    
                    this.block[this.position++] = array[start++];
                }        
            }
            else if (stop == 1)
            {
                this.block[this.position++] = array[start];
            }
            else
            {
                System.arraycopy(array, start, this.block, this.position, stop);
                this.position += stop;
            }
        }
        this.lastBlockNumber = this.blockNumber;
        this.lastBlockSize = this.position;
    }
}
