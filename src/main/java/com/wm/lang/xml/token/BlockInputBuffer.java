/*
 * Holds text from a Reader as a list of fixed 8192-char blocks, and lets a tokenizer read forward,
 * step back, mark and reset, and pull out substrings by absolute position. An absolute position
 * splits into a block index (the high bits) and an offset inside the block (the low 13 bits). The
 * cached fields block, blockNumber, blockStartPos and position describe the current character, so
 * reads need no list lookup. Subclasses supply getNext, which loads blocks and keeps
 * lastBlockNumber and lastBlockSize current; the shared methods here only read blocks already in
 * blockList. Mark and readUntil save and restore those same four cached fields, and purge swaps
 * early blocks for a shared filler block.
 */
package com.wm.lang.xml.token;

import com.wm.util.List;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public abstract class BlockInputBuffer implements InputBuffer
{
    /**
     * Blocks in read order; element n covers absolute positions n*8192 through n*8192+8191, so
     * only the last block may be partly filled.
     */
    List blockList = new List(INITIAL_CAPACITY);
    Reader reader;
    /**
     * Index of the newest block held in blockList, or -1 before any block is loaded; purge and
     * size treat -1 as nothing read.
     */
    int lastBlockNumber = -1;
    /**
     * Count of valid characters in the newest block; getLast and getOrAppendString assume every
     * earlier block is full.
     */
    int lastBlockSize;
    /**
     * Cached result of size(); -1 until it is first computed.
     */
    int totalSize = -1;
    /**
     * Number of leading blocks already replaced by purgeBlock; purge only ever raises it, so
     * blocks are replaced from the front in order.
     */
    int purgedBlockCount;

    //Cached state for the current position.
    char[] block;       // The block associated with the current position
    int blockNumber = -1;
    /**
     * Starts one block before zero so that the subclass, which adds BLOCK_SIZE when it loads block
     * 0, leaves it at 0; getPosition adds position to it.
     */
    int blockStartPos = (-8192);
    /**
     * Offset of the current character inside block; -1 means nothing has been read yet. Inside
     * pushBack it may briefly go negative before being normalised.
     */
    int position = -1;

    //State saved for a mark.
    char[] markBlock;
    int markBlockNumber;
    int markPosition;
    int markBlockStartPos;

    /**
     * The shift and mask arithmetic throughout depends on this value; BLOCK_SIZE_POW2 must stay
     * equal to its log2 (2^13 = 8192) or every block/offset split goes wrong.
     */
    static final int BLOCK_SIZE = 8192; // always a power of 2
    static final int BLOCK_SIZE_POW2 = 13; // Ditto.  Should really be log(BLOCK_SIZE)/log(2)
    static final int INITIAL_CAPACITY = 32;

    /**
     * One filler block shared by all instances, built lazily by purge and stored into blockList in
     * place of purged blocks, so purged ranges read back as repeats of purgeText.
     */
    static char[] purgeBlock = null;
    static final String purgeText = "*PURGED*";

    /**
     * Excludes endPos, like getString, but writes into the caller's buffer instead of building a
     * String.
     */
    public void appendString (StringBuffer buffer, int startPos, int endPos)
    {
        getOrAppendString (buffer, startPos, endPos);
    }    

    /**
     * Performs a set of tests on the BlockInputBuffer.  May be called within a
     * subclass's static main() method.
     */
    public static void baseMain(String argv[], BlockInputBuffer sample) throws IOException
    {
        InputBuffer testIn;
        int i;
        char ch;
        String testStr;
        StringBuffer sb;
        int prevLoc;
        int numBlocks;

        // Each step prints substrings through showString, so results are checked by eye against
        // the block:offset markers that getTestBuffer writes into the text.
        System.out.println("Note: BLOCK_SIZE = "+BLOCK_SIZE);

        //Read to EOF
        System.out.println("Testing read until end...");
        // Two characters past one block force a second, short block to be read.
        testIn = getTestBuffer(sample, (BLOCK_SIZE + 2));
        while (testIn.getNext() != -1) {}
        showString(testIn, 0, BLOCK_SIZE + 2);
        
        //Walk across the buffer: print first 100 chars, go to next block, 
        //come back, show 100 chars.  Do all the fancy getXXX()'s en route.
        System.out.println("Testing getNext()...");
        numBlocks = 3;
        testIn = getTestBuffer(sample, numBlocks * BLOCK_SIZE);
        sb = new StringBuffer();
        for (i=0; i<100; i++) {
            if ((ch = (char) testIn.getNext()) == -1) {
                System.out.println("prematurely hit EOF");
                break;
            }
            sb.append(ch);
        }
        testStr = sb.toString();
        showString(testStr, 0, 100);

        System.out.println("Testing getLast() in middle of block...");
        System.out.println("  getLast() = '"+(char) testIn.getLast()+"'");

        System.out.println("Testing read until end of first block...");
        sb = new StringBuffer();
        while (i < BLOCK_SIZE) {
            if ((ch = (char) testIn.getNext()) == -1) {
                System.out.println("prematurely hit EOF");
                break;
            }
            sb.append(ch);
            i++;
        }
        testStr = sb.toString();
        showString(testStr, 100, BLOCK_SIZE);
        System.out.println("Testing getLast() at end of first block...");
        System.out.println("  getLast() = '"+(char) testIn.getLast()+"'");
        System.out.println("Testing getNext() into second block...");
        System.out.println("  getNext() = '"+(char) testIn.getNext()+"'");
        System.out.println("Testing getLast() at start of second block...");
        System.out.println("  getLast() = '"+(char) testIn.getLast()+"'");

        // Stepping back 10 from offset 0 of block 1 crosses into block 0; the mark set there is
        // the start for the getSelection checks below.
        System.out.println("Testing pushBack(10) into previous block + getNext() across blocks...");
        System.out.println("  Note: mark() is called immediately after pushBack(10).");
        testIn.pushBack(10);
        testIn.mark();
        sb = new StringBuffer();
        i = i - 10;
        while (i < (BLOCK_SIZE+10)) {
            if ((ch = (char) testIn.getNext()) == -1) {
                System.out.println("prematurely hit EOF");
                break;
            }
            sb.append(ch);
            i++;
        }
        testStr = sb.toString();
        showString(testStr, ((BLOCK_SIZE)-9), (BLOCK_SIZE+11));

        System.out.println("Testing reset() to mark; should be same output as before...");
        testIn.reset();
        sb = new StringBuffer();
        i = i - 20;
        while (i < (BLOCK_SIZE+10)) {
            if ((ch = (char) testIn.getNext()) == -1) {
                System.out.println("prematurely hit EOF");
                break;
            }
            sb.append(ch);
            i++;
        }
        testStr = sb.toString();
        showString(testStr, ((BLOCK_SIZE)-9), (BLOCK_SIZE+11));

        //Check that getNext() maintains the mark, then test its accuracy
        //by rereading stuff before the mark
        System.out.println("Testing getSelection(0) after reading 10 more chars...");
        while (i < (BLOCK_SIZE+20)) {
            if ((ch = (char) testIn.getNext()) == -1) {
                System.out.println("prematurely hit EOF");
                break;
           }
           i++;
        }
        // The selection runs from the mark to the current character inclusive, spanning the block
        // boundary.
        testStr = testIn.getSelection(0);
        showString(testStr, ((BLOCK_SIZE)-10), (BLOCK_SIZE+21));

        System.out.println("Testing getSelection(-10) immediately afterwards...");
        // A negative offset ends the selection earlier; 10 back from the current character still
        // lies in block 1, while 20 back lies in block 0, which sends getSelection through its
        // absolute-position branch.
        testStr = testIn.getSelection(-10);
        showString(testStr, ((BLOCK_SIZE)-10), (BLOCK_SIZE+11));

        System.out.println("Testing getSelection(-20) immediately afterwards...");
        testStr = testIn.getSelection(-20);
        showString(testStr, ((BLOCK_SIZE)-10), (BLOCK_SIZE));

        System.out.println("Testing getSelection(-22) immediately afterwards...");
        testStr = testIn.getSelection(-22);
        showString(testStr, ((BLOCK_SIZE)-10), (BLOCK_SIZE-2));

        //Read to EOB, report size
        System.out.println("Testing reading until end of buffer...");
        prevLoc = testIn.getPosition();
        while (testIn.getNext() != -1) {};
        showString(testIn, prevLoc, (numBlocks*BLOCK_SIZE));


        //Read to EOB where file-read ends before block is full
        System.out.println("Testing reading to end of buffer that doesn't fill last block...");
        // One and a half blocks, so the last block read is only half full and lastBlockSize ends
        // below BLOCK_SIZE.
        testIn = getTestBuffer(sample, 3 * BLOCK_SIZE / 2);
        while (testIn.getNext() != -1) {};
        showString(testIn, 0, 3 * BLOCK_SIZE / 2);

        //Read until '9' found, report position and content
        System.out.println("Testing readUntil('9') and getPosition()...");
        testIn = getTestBuffer(sample, 256);
        testIn.readUntil('9');
        System.out.println("  getPosition() = "+testIn.getPosition());
        showString (testIn, 0, testIn.getPosition() + 1);

        //Read until "1:1" found, report position and content
        System.out.println("Testing readUntil(\"1:1\") and getPosition()...");
        numBlocks = 3;
        testIn = getTestBuffer(sample, numBlocks * BLOCK_SIZE);
        testIn.readUntil("1:1");
        System.out.println("  getPosition() = "+testIn.getPosition());
        showString(testIn, 0, testIn.getPosition() + 1);

        //Test retrievals that are contained within a single block
        System.out.println("Testing one block for single-block retrievals...");
        testIn = getTestBuffer(sample, 256);
        readToEnd(testIn);
        showString(testIn, 0, 256);     // (0, 256)
        showString(testIn, 0, 1);       // (0, 1)  (start block)
        showString(testIn, 0, 10);      // (0, 10)  (start block)
        showString(testIn, 255, 256);   // (255, 256) (end block)
        showString(testIn, 246, 256);   // (246, 256) (end block)
        showString(testIn, 100, 200);   // (100, 200) (first reference to non-start/non-end block)

        System.out.println("Testing multi-block for single-block retrievals...");
        numBlocks = 3;
        testIn = getTestBuffer(sample, BLOCK_SIZE * numBlocks);
        readToEnd(testIn);
        showString(testIn, 0, 10);      // (0, 10) (fill only block 0)
        showString(testIn, BLOCK_SIZE-10, BLOCK_SIZE); // (BLOCK_SIZE-10, BLOCK_SIZE)
                                                    //(end block, first block)
        showString(testIn, BLOCK_SIZE, BLOCK_SIZE + 10); // (BLOCK_SIZE, BLOCK_SIZE+10)
                                                    // (start block, second block)
        showString(testIn, (numBlocks-1)*BLOCK_SIZE, (numBlocks-1)*BLOCK_SIZE + 10);
                                                    // transition block to last block
        showString(testIn, (numBlocks)*BLOCK_SIZE - 10, (numBlocks)*BLOCK_SIZE);
                                                    // last block, end block

        System.out.println("Testing multi-block for cross-block retrievals...");
        numBlocks = 3;
        testIn = getTestBuffer(sample, BLOCK_SIZE * numBlocks);
        readToEnd(testIn);
        showString(testIn, 0, numBlocks*BLOCK_SIZE);       // all blocks (start block, end block)
        showString(testIn, BLOCK_SIZE - 10, BLOCK_SIZE + 10);    // last bit of start to begin of 2nd (start block, 2nd block)
        showString(testIn, (numBlocks-1)*BLOCK_SIZE-10, (numBlocks-1)*BLOCK_SIZE + 10); // end of next-to-last block to first bit of last block
        showString(testIn, BLOCK_SIZE - 10, (numBlocks-1)*BLOCK_SIZE + 10); // end of first block to first bit of last block

        System.out.println("Testing purge of first block from first block");
        numBlocks = 5;
        testIn = getTestBuffer(sample, BLOCK_SIZE * numBlocks);
        for (i=0; i<256; i++) {
            testIn.getNext();
        }
        // purge(0) does nothing, and purge(100) also keeps block 0 because 100 >> 13 is 0, so both
        // showString calls print the original text.
        testIn.purge(0);
        showString(testIn, 0, 256);
        testIn.purge (100);
        showString(testIn, 0, 256);

        System.out.println("Testing purge of second block from second block");
        for (; i<BLOCK_SIZE + 100; i++) {
            testIn.getNext();
        }
        // Purging at BLOCK_SIZE covers all of block 0, which then reads back as the filler text.
        testIn.purge (BLOCK_SIZE);
        showString(testIn, 0, BLOCK_SIZE+100);
        testIn.purge(BLOCK_SIZE+50);
        showString(testIn, 0, BLOCK_SIZE+100);

        System.out.println("Testing purge of middle of 2nd block from 3rd block");
        for (; i<BLOCK_SIZE*2 + 100; i++) {
            testIn.getNext();
        }
        testIn.purge (BLOCK_SIZE+100);
        showString(testIn, 0, BLOCK_SIZE);
        showString(testIn, BLOCK_SIZE+1, BLOCK_SIZE*2);
        showString(testIn, BLOCK_SIZE*2+1, BLOCK_SIZE*2+100);

        System.out.println("Testing purge of blocks 1-4 from block 5");
        for (; i<BLOCK_SIZE*4 + 100; i++) {
            testIn.getNext();
        }
        // Replaces blocks 1 through 3; block 4, which holds the purge position, keeps its text.
        testIn.purge(BLOCK_SIZE*4+50);
        showString(testIn, BLOCK_SIZE, BLOCK_SIZE*4);
        showString(testIn, BLOCK_SIZE*4+1, BLOCK_SIZE*4+50);

        System.out.println("Testing purge of last block after completing read");
        for (; i<BLOCK_SIZE*5; i++) {
            testIn.getNext();
        }
        // After a full five-block read, the clamp in purge lets block 4 be replaced as well.
        testIn.purge(BLOCK_SIZE*5);
        showString(testIn, BLOCK_SIZE*4+1, BLOCK_SIZE*5);
    }

    public abstract void close();

    /**
     * Creates a buffer of the same kind as this one, reading from the given Reader.
     */
    abstract InputBuffer createLikeInstance(Reader in);
    
    /**
     * Returns the original URL or file name of the stream associated with the buffer.
     * @return the original URL or file name or null if one cannot be found.
     */
    public String getBaseStreamUrl() {
        // Only a WmDocReader source can report a URL; any other Reader, or none, yields null.
        return ( (reader instanceof WmDocReader) ? ((WmDocReader)reader).getBaseStreamUrl() : null );
    }
    
    public char getChar(int pos)
    {
        // Example: pos 8200 gives block 1, offset 8. Nothing checks that the block is loaded, so
        // pos must lie within what has been read.
        int modPos = (pos >> BLOCK_SIZE_POW2);
        int modRem = (pos & (BLOCK_SIZE-1));  // Assumes BLOCK_SIZE is a power of 2
        char[] blk = (char[]) blockList.elementAt (modPos);
        return blk[modRem];
    }

    /**
     * Retrieves the value of the currently read character (i.e., the
     * character at getPosition()), or -1 if nothing has been read yet.
     */
    public int getCurrent()
    {
        // Reads the cached block directly, so the result follows pushBack, reset and gotoPosition
        // as well as getNext.
        if (position >= 0) {
            return (int) block[position];
        } else {
            return -1;
        }
    }

    public int getLast()
    {
        // At offset 0 of a later block, the previous character is the last slot of the preceding
        // block, which is always full.
        if (position > 0) {
            return (int) block[position - 1];
        }
        else if (blockNumber > 0) {
            return (int) (((char[]) blockList.elementAt(blockNumber - 1))[BLOCK_SIZE - 1]);
        }
        else {
            return -1;
        }
    }

    public abstract int getNext() throws IOException;
    
    /**
     * Excludes 'endPos' (consistent with PushbackTokenReader)
     */
    String getOrAppendString(StringBuffer buf, int startPos, int endPos)
    {
        // endPos is exclusive, so the last character taken is at endPos-1. Example: (8190, 8200)
        // gives start block 0 offset 8190 and end block 1 offset 7, ten characters.
        int startBlock = startPos >> BLOCK_SIZE_POW2;
        int startBlkRem = (startPos & (BLOCK_SIZE-1));  // assumes BLOCK_SIZE is a power of 2
        int endBlock = (endPos-1)  >> BLOCK_SIZE_POW2;
        int endBlkRem = (endPos-1) & (BLOCK_SIZE-1);
   
        return getOrAppendString(buf, startBlock, startBlkRem, endBlock, endBlkRem);
    }
    
    /**
     * Takes block/offset pairs with both ends inclusive. When buf is null it returns the String;
     * when buf is given it appends and returns null. An end before the start yields "" without
     * touching buf, which also covers getString with endPos equal to startPos.
     */
    String getOrAppendString(StringBuffer buf, int startBlock, int startBlkRem,
                             int endBlock, int endBlkRem)
    {
        char[] chars = null;
        
        if (startBlock != endBlock) {
            if (endBlock < startBlock) {
                return "";
            }
            else {
                if (buf == null) {
                    // Length is the whole blocks spanned, plus the end offset, minus the start
                    // offset, plus one; for block 0 offset 8190 to block 1 offset 7 that is 8192 +
                    // 7 - 8190 + 1 = 10.
                    chars = new char[(endBlock-startBlock) * BLOCK_SIZE + endBlkRem - startBlkRem +1];
                    System.arraycopy((char[]) blockList.elementAt (startBlock), startBlkRem, chars, 0, (BLOCK_SIZE - startBlkRem));
                    // From here startBlkRem is reused as the write offset into chars.
                    startBlkRem = (BLOCK_SIZE - startBlkRem);
                    while (++startBlock < endBlock) {
                        System.arraycopy((char[]) blockList.elementAt(startBlock), 0, chars, startBlkRem, BLOCK_SIZE);
                        startBlkRem += BLOCK_SIZE;
                    }
                    System.arraycopy((char[]) blockList.elementAt(endBlock), 0, chars, startBlkRem, endBlkRem + 1);
                }
                else {
                    buf.append((char[]) blockList.elementAt(startBlock),
                               startBlkRem,
                               BLOCK_SIZE - startBlkRem);
                    while (++startBlock < endBlock) {
                        buf.append((char[]) blockList.elementAt(startBlock), 0, BLOCK_SIZE);
                    }
                    buf.append((char[]) blockList.elementAt(endBlock), 0, endBlkRem + 1);
                }
            }
        }
        else {
            if (endBlkRem < startBlkRem) {
                return "";
            }
            else {
                if (buf == null) {
                    return new String ((char[]) blockList.elementAt(startBlock),
                                         startBlkRem,
                                         endBlkRem +1 - startBlkRem);
                }
                else {
                    buf.append((char[]) blockList.elementAt(startBlock),
                                startBlkRem,
                                endBlkRem +1 - startBlkRem);
                    return null;
                }
            }
        }
        return chars == null ? null : new String(chars);
    }

    public int getPosition()
    {
        return(blockStartPos + position);
    }

    static String getPositionString (int i)
    {
        // Formats a position as block:offset, e.g. 8200 as "1:8".
        int blockNum = (i >> BLOCK_SIZE_POW2); // >> instead of / for puritanical sake
        int blockOff = (i & (BLOCK_SIZE-1)); // ditto instead of %

        return new String(new StringBuffer(String.valueOf(blockNum)).append(":").append(blockOff).toString());
    }
    /**
     * Return the string from the previous mark to and including the
     * current position.  If the offset is non-zero, the selection is from the
     * mark to and including the current position + offset.
     */
    public String getSelection (int offset) {

        // The mark fields and the current fields are already in block/offset form, so they pass
        // straight through.
        if (offset == 0) {
            return getOrAppendString(null,
                    markBlockNumber, markPosition,
                    blockNumber, position);
        }
        else {
            int newPos = position + offset;

            // The end falls outside the current block, so it is turned into an absolute position
            // and split again. Example: position 5 with offset -10 gives -5, which becomes
            // blockStartPos - 5, offset 8187 of the previous block.
            if (newPos < 0 || newPos >= BLOCK_SIZE) {
                newPos = blockStartPos + newPos;
                int endBlock  = (newPos >> BLOCK_SIZE_POW2);
                int endBlkRem = (newPos & (BLOCK_SIZE - 1));
                return getOrAppendString(null,
                        markBlockNumber,
                        markPosition,
                        endBlock,
                        endBlkRem);
            }
            else {
                return getOrAppendString(null, 
                        markBlockNumber, 
                        markPosition, 
                        blockNumber, 
                        newPos);
            }
        }
    }

    public String getString( int startPos, int endPos )
    {
        return getOrAppendString (null, startPos, endPos);
    }

    static InputBuffer getTestBuffer(BlockInputBuffer sample, int len)
    {
        //Generate an array of characters made of "block:offset " markers
        //replicated for the desired length of chars.

        char[] chars = new char[len];

        // Each marker is getPositionString of the index where the marker starts, plus a space, so
        // any printed marker locates its own text in the stream.
        String str = new String (getPositionString(0) + " ");
        int blockCount = 0;
        int blockPos = 0;
        int strPos = 0;
        int i;

        for (i=0; i<len; i++) {
            chars[i] = str.charAt(strPos);

            //If at end of block, bump block#
            if (++blockPos == BLOCK_SIZE) {
                blockPos = 0;
                blockCount++;
            }

            //If at end of str, start the marker for the next position
            if (++strPos == str.length()) {
                strPos = 0;
                // The next marker names position i+1, where its first character will be placed.
                str = new String (getPositionString(i+1) + " ");
            }
        }

        // Handing back a buffer built by the subclass lets baseMain exercise whichever getNext
        // that subclass supplies.
        return (sample.createLikeInstance(new StringReader(new String(chars))));
    }

    /**
     * Rebuilds all four cached fields from an absolute position; the target block must already be
     * in blockList.
     */
    public void gotoPosition(int pos)
    {
        blockNumber = (pos >> BLOCK_SIZE_POW2);
        position = (pos & (BLOCK_SIZE-1));
        block = (char[]) blockList.elementAt(blockNumber);
        blockStartPos = (blockNumber << BLOCK_SIZE_POW2);
    }

    public void mark()
    {
        // Saves the cached current-position fields so that reset restores them without
        // recomputation; getSelection uses the saved block number and offset.
        markBlock = block;
        markBlockNumber = blockNumber;
        markPosition = position;
        markBlockStartPos = blockStartPos;
    }
    
    public abstract void overwrite (char ch);

    public void purge (int pos) {

        int toBlock;

        // lastBlockNumber < 0 means no block exists to replace.
        if (pos <= 0 || lastBlockNumber < 0) {
            //No prior reads, or told to purge an empty range
            return;
        }

        // toBlock counts the blocks wholly before pos, since the block holding pos is kept. Past
        // the read extent it is clamped to the loaded blocks, minus one for a short last block.
        // Example: five full blocks and pos 40960 give 5 > 4, clamped to 5, so all five are
        // replaced.
        if ((toBlock = (pos >> BLOCK_SIZE_POW2)) > lastBlockNumber) {
            toBlock = lastBlockNumber + 1;
            if (lastBlockSize != BLOCK_SIZE) {
                toBlock--;
            }
        }

        // Blocks below purgedBlockCount already hold the filler, so a repeated or smaller purge
        // changes nothing.
        if (toBlock <= purgedBlockCount) {
            //Told to purge a range that has already been purged
            return;
        }
        if (purgeBlock == null) {
            purgeBlock = new char[BLOCK_SIZE];
            int i;
            int j = 0;
            int purgeTextLength = purgeText.length();
            for (i=0; i < BLOCK_SIZE; i++) {
                purgeBlock[i] = purgeText.charAt(j);
                if (++j == purgeTextLength) {
                    j = 0;
                }
            }
        }
        // Only the list entries change here; the cached block and markBlock fields are not
        // touched.
        while (purgedBlockCount < toBlock) {
            blockList.setElementAt (purgeBlock, purgedBlockCount++);
        }
    }

    public void pushBack () {
        pushBack(1);
    }

    public void pushBack (int off)
    {
        // A negative result means the target lies in an earlier block.
        position -= off;
        if (position < 0) {
            // A target more than one block back is resolved by absolute position; otherwise it
            // lies in the directly preceding block.
            if (position < (-BLOCK_SIZE)) {
                gotoPosition (blockStartPos + position);
            }
            else {
                // Block 0 has no earlier block, so the position clamps to the first character.
                if (blockNumber == 0) {
                    position = 0;
                }
                else {
                    block = (char[]) blockList.elementAt(--blockNumber);
                    // Example: position 3 with off 10 gives -7, which becomes 8185 in the previous
                    // block.
                    position += BLOCK_SIZE;
                    blockStartPos -= BLOCK_SIZE;
                }
            }
        }
    }
    
    public abstract void pushReader (Reader r);

    static void readToEnd (InputBuffer in) throws IOException
    {
        while (in.getNext() != -1) {};
    }

    /**
     * Leaves the current position on the matched character and returns true, or returns false at
     * end of input.
     */
    public boolean readUntil(int ch) throws IOException
    {
        int next;
        while (true) {
            next = getNext();
            if (next == ch || next == -1) {
                break;
            }
        }
        return next == -1 ? false : true;
    }

    public boolean readUntil(String str) throws IOException
    {
        // A null target returns false without reading, and a single character uses the simpler
        // scan.
        if (str == null) {
            return false;
        }
        else if (str.length() == 1) {
            return (readUntil (str.charAt (0)));
        }
        else {
            int offset = 0;
            int len = str.length();
            int next;
            int ch = str.charAt(0);
            // Partial mark info
            char[] partBlock = null;
            int partBlockNumber = 0;
            int partPosition = 0;
            int partBlockStartPos = 0;
            
            while (true) {
                next = getNext();
                if (next == -1) {
                    break;
                }
                else if (next == ch) {
                    // Only the first matched character of a candidate is remembered, so a failed
                    // partial match can restart just after it.
                    if (offset == 0) {
                        partBlock = block;
                        partBlockNumber = blockNumber;
                        partPosition = position;
                        partBlockStartPos = blockStartPos;
                    }
                    if (++offset == len) {
                        // On success the current position is on the last character of the match.
                        return true;
                    }
                    else {
                        ch = str.charAt (offset);
                    }
                }
                else if (offset > 0) {
                    // Rewinding to the candidate's first character makes the next getNext reread
                    // from one past it, so overlapping candidates are found. Example: for "1:1" in
                    // "11:1", the second '1' fails against ':', the scan rewinds to the first '1',
                    // then matches starting at the second.
                    offset = 0;
                    ch = str.charAt(0);
                    //reset to partial mark
                    block = partBlock;
                    blockNumber = partBlockNumber;
                    position = partPosition;
                    blockStartPos = partBlockStartPos;
               }
            }
            return false;
        }
    }

    public void reset()
    {
        // Restores exactly the four fields that mark saved, undoing any getNext, pushBack or
        // gotoPosition since then.
        block = markBlock;
        blockNumber = markBlockNumber;
        position = markPosition;
        blockStartPos = markBlockStartPos;
    }

    static void showString (InputBuffer in, int start, int end)
    {
        String str = in.getString(start, end);
        showString(str, start, end);
    }

    static void showString(String str, int startPos, int endPos)
    {
        // Strings over 20 characters print as the first 10, " ... ", and the last 10, while the
        // full length is still reported.
        int strLen = str.length();
        if (strLen > 20) {
            str = str.substring(0, 10) + " ... " + str.substring(strLen-10, strLen);
        }
        System.out.println(new StringBuffer("  getString(").append(getPositionString(startPos)).append(", ").append(getPositionString(endPos)).append(") => length ").
            append(strLen).append(", \"").append(str).append("\"").toString());
    }

    public int size()
    {
        // Computed once from the last block's index and fill, then cached. Example:
        // lastBlockNumber 1 with lastBlockSize 4096 gives 8192 + 4096 = 12288. Before any block is
        // loaded it returns -1.
        if (totalSize < 0 && lastBlockNumber >= 0) {
            totalSize = (lastBlockNumber << BLOCK_SIZE_POW2) + lastBlockSize;
        }
        return totalSize;
    }

    public abstract void truncate();
    
    public abstract void write (String str);

    public abstract void write(char[] buf, int i, int len);
}
