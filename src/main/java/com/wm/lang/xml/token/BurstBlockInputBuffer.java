package com.wm.lang.xml.token;

import com.wm.lang.xml.token.resources.TokenCharConversionExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedCharConversionException;

import java.io.BufferedInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A <code>BlockInputBuffer</code> that keeps all read blocks in memory.
 *
 * Block size is 8k
 */
public final class BurstBlockInputBuffer extends BlockInputBuffer
{
    static final int XML0001 = 1;
    static final int XMLPARSER002 = 2;

    public BurstBlockInputBuffer()
    {
    }

    public BurstBlockInputBuffer(InputStream in)
    {
        this (in, EncUtil.getFileEncoding());
    }

    /**
     * When enc is not supported, the error is logged and the reader falls back to the platform
     * default charset, without the BufferedInputStream.
     */
    public BurstBlockInputBuffer(InputStream in, String enc) 
    {
        try {
            this.reader = new InputStreamReader (new BufferedInputStream (in), enc);
        } catch (UnsupportedEncodingException e) {
            JournalLogger.logError(XMLPARSER002, JournalLogger.FAC_XMLPARSER, enc);
            this.reader = new InputStreamReader (in);
        }
    }

    public BurstBlockInputBuffer(Reader in)
    {
        this.reader = in;
    }
    
    /**
     * Errors from closing are ignored. A null reader is what getNext() treats as "no further
     * input".
     */
    public void close()
    {
        try {
            if (reader != null) {
                reader.close();
            }
        }
        catch (IOException ioe) {}
        reader = null;
    }

    InputBuffer createLikeInstance(Reader in)
    {
        return (new BurstBlockInputBuffer(in));
    }

    /**
     * Returns the next char, reading a new block from the source only when the cursor is at the
     * end of the last loaded block.
     */
    public final int getNext() throws IOException
    {
        // Are we already somewhere in the read list?
        if (blockNumber < lastBlockNumber) {
            // Earlier blocks are always full, so BLOCK_SIZE bounds them; only the last block uses
            // lastBlockSize.
            if (++position < BlockInputBuffer.BLOCK_SIZE) {
                return (int) block[position];
            }
            else {
                // We have at least one more block in the list.
                block = (char[]) blockList.elementAt(++blockNumber);
                position = 0;
                blockStartPos += BlockInputBuffer.BLOCK_SIZE;
                return (int) (block[0]);
            }
        }
        else {
            // First case: not at last block position.  Must be blockNumber = lastBlockNumber
            if (++position < lastBlockSize) {
                return (int) (block[position]);
            }
            // Second case: nowhere left to read.
            else if (reader == null) {
                // Stays on the last char, so repeated calls keep returning -1 and getCurrent()
                // still sees that char.
                position--;
                return -1;
            }
            // Third case: must read ahead to next block.
            else {
                block = new char[BLOCK_SIZE]; // always fill blocks
                try {
                    lastBlockSize = reader.read (block);                                            
                    // A single read may return fewer chars than requested;
                    // keep reading until the block is full or EOF is reached.
                    if (lastBlockSize != BLOCK_SIZE && lastBlockSize != -1) {
                        int len;
                        do {
                            len = reader.read (block,
                                                lastBlockSize, 
                                                (BlockInputBuffer.BLOCK_SIZE - lastBlockSize));
                            // check for EOF
                            if (len == -1) {
                                break;
                            }
                            lastBlockSize += len;
                        } while (lastBlockSize != BLOCK_SIZE);
                    }
                } catch (CharConversionException e) {
                    // Puts the cursor back on the last char read, so the data already buffered
                    // stays usable.
                    if (this.blockNumber != -1) {
                        this.block = (char[]) this.blockList.elementAt(this.blockNumber);
                        this.position--;
                    }
                    close();
                    // The source is closed before throwing, so later calls end through the reader
                    // == null case.
                    throw new LocalizedCharConversionException(TokenCharConversionExceptionBundle.class, TokenCharConversionExceptionBundle.INCORRECT_CHAR_ENCODING, "", e.getMessage());
                } catch (IOException ioe) {
                    if (JournalLogger.isLogEnabledDebug(XML0001, JournalLogger.FAC_XMLPARSER)) {
                        JournalLogger.logDebug(XML0001, JournalLogger.FAC_XMLPARSER, ioe.getMessage());
                    }
                    if (this.blockNumber != -1) {
                        this.block = (char[]) this.blockList.elementAt(this.blockNumber);
                        this.position--;
                    }
                    close();
                    // Any other read error is treated as end of input.
                    return (-1);
                }
                // We've just read EOF.
                if (lastBlockSize <= 0) {
                    // Above we set block to a new char[] of size BLOCK_SIZE even if we get EOF
                    // immediately.  Reset to old value (except for first-time use) in order
                    // to keep EOF pattern consistent.
                    if (blockNumber >= 0) {
                        block = (char[]) blockList.elementAt(blockNumber);
                    }
                    lastBlockNumber = blockNumber;
                    // Reaching here means the previous block was full, because a short block
                    // closes the reader. Setting BLOCK_SIZE makes size() count that block whole;
                    // with no block loaded the size stays 0.
                    lastBlockSize = (blockNumber >= 0) ? BlockInputBuffer.BLOCK_SIZE : 0;
                    close();
                    position--; // Allow successive EOF calls.
                    return (-1);
                }
                else {
                    // We've successfully read some more.  Note that unless at EOF, all reads will be
                    // full by design: BLOCK_SIZE.
                    blockList.addElement(block);
                    blockNumber++;
                    lastBlockNumber++;
                    position = 0;
                    blockStartPos += BlockInputBuffer.BLOCK_SIZE;
                    // A short block means the source is exhausted. Closing now lets the next call
                    // end through the reader == null case without another read.
                    if (lastBlockSize != BlockInputBuffer.BLOCK_SIZE) {
                        close();
                    }
                    return (int) block[0];
                }
            }
        }
    }

    public static void main (String argv[]) throws IOException
    {
        baseMain (argv, new BurstBlockInputBuffer());
    }
    
    /**
     * Overrides parent method. 
     */
    public void overwrite(char ch)
    {
        // (currently not supported.)
    }    

    public void pushReader (Reader r)
    {
        //Not supported
    }
 
    /**
     * Overrides parent method. 
     */
    public void truncate()
    {
        // (currently not supported.)
    }
    
    public void write (String str)
    {
        //Not supported
    }

    /**
     * Writes chars at the cursor and adds blocks as needed; len 0 does nothing. The first write
     * creates block 0, which is counted as full.
     */
    public void write (char[] buf, int off, int len)
    {
        if (len == 0) {
            return;
        }
        if (lastBlockNumber == -1) {
            block = new char[BLOCK_SIZE];
            blockList.addElement(block);
            blockNumber = 0;
            blockStartPos = 0;
            position = 0;
            lastBlockNumber = 0;
            lastBlockSize = BLOCK_SIZE;
            blockStartPos = 0;
        }
        if ((position + len) > BLOCK_SIZE) {
            int i;
            for (i=0; i < len; i++) {
                // position equals BLOCK_SIZE once the current block is full, so a new block is
                // started.
                if (position == BLOCK_SIZE) {
                    block = new char[BLOCK_SIZE];
                    blockList.addElement(block);
                    position = 0;
                    blockNumber = ++lastBlockNumber;
                    blockStartPos += BLOCK_SIZE;
                }
                block[position++] = buf[off++];
            }
        }
        else {
            if (len == 1) {
                block[position++] = buf[off];
            }
            else {
                System.arraycopy(buf, off, block, position, len);
                position += len;
            }
        }
    }
}
