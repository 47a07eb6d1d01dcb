/*
 * Stores Values under string keys in one random-access file: six marker bytes and an int encoding
 * version, then a contiguous chain of entries, each holding a key and encoded body or marking free
 * space. On open, readIndex walks every entry to rebuild the key index, the free list and the
 * doubly-linked chain in memory. Writes reuse a fitting free entry or append at the end, and
 * removals free entries and merge them with free neighbours. add, put, remove, clear and close
 * synchronize on the instance, and both streams share the file's position, so each read or write
 * seeks first.
 */
package com.wm.util.queue;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The file system-based implementation of the {@link ValuesHash} interface.
 * Key-data pairs are stored as entries in a single archive file.
 *
 * @see ValuesHash
 */
public class FSValuesHash implements ValuesHash
{
    /**
     * Encoding versions stored after the marker bytes; version selects RPCBinCoder2 or
     * IDataBinCoder for entry bodies.
     */
    static final int RPCBINCODER2_version = 2;
    static final int IDATABINCODER_version = 3;
    static final byte[] magic = {(byte)'w', (byte)'M', (byte)'F', (byte)'S', (byte)'V', (byte)'H'};

    /**
     * fileInput and fileOutput are opened on this file's descriptor, so they read and write at
     * whatever position the last file.seek set.
     */
    RandomAccessFile    file;
    InputStream         fileInput;
    OutputStream        fileOutput;
    /**
     * Maps each live key to the FSHashEntry holding its current value; freed entries are never in
     * it.
     */
    Hashtable           memIdx;
    String              name;
    File                lfile;
    /**
     * Free entries in push order, searched first-fit by getFreeEntry; maxFree keeps the largest
     * size the list has reached, shown by toString.
     */
    Stack               freeList;
    int                 maxFree;
    /**
     * File position just after the header, where the first entry starts; set by readIndex and used
     * by clear.
     */
    long                startOffset;
    /**
     * The entry at the end of the chain; appended entries start at its getNextEntryOffset.
     */
    FSHashEntry         lastEntry;
    boolean             syncWrites;
    int                 logIndent;
    /**
     * When positive, appending is refused once the used end of the file is already past this many
     * bytes; zero turns the check off.
     */
    long                sizeLimit;
    int                 headerVersion;
    int                 version = RPCBINCODER2_version; // Default to rpc encoding

    private FSValuesHash(File root, String fileName) throws IOException
    {
        this(root, fileName, false);
    }

    /**
     * Mode "rw" creates the file if it is absent. readIndex then writes a header to an empty file
     * or checks and loads an existing one, and the file is closed before any IOException from it
     * is rethrown.
     */
    private FSValuesHash(File root, String fileName, boolean useIdataEncoding) throws IOException
    {
        if(useIdataEncoding)
            version = IDATABINCODER_version;
        // Keep copy of the path, shown by toString().
        lfile = (root!=null) ? new File(root, fileName) : new File(fileName);
        name = fileName;

        syncWrites = false;
        logIndent = 0;
        file = new RandomAccessFile(lfile, "rw");
        fileInput = new FileInputStream(file.getFD());
        fileOutput = new FileOutputStream(file.getFD());
        memIdx = new Hashtable();
        freeList = new Stack();
        try {
            readIndex();
        } catch(IOException ioe) { file.close(); throw ioe; }
    }
    public boolean add(String key, Values values) throws ValuesHashException
    {
        try {
            // Null, empty and 65534-or-more-character keys are rejected before any lock is taken.
            if(key == null || key.length() == 0 || key.length() >= 65534)
                throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_INVALID_KEY,"");

            synchronized(this) {
                FSHashEntry entry = (FSHashEntry)memIdx.get(key);
                // add never overwrites: an existing key returns false and leaves the file
                // untouched, and a new key is indexed only after its entry has been written.
                if(entry == null)
                {
                    FSHashEntry newentry = writeEntry(key, values);
                    memIdx.put(key, newentry);
                    return true;
                }
                return false;
            }
        } catch(IOException ioe) { throw new ValuesHashException(ioe); }
    }
    private void addFreeEntry(FSHashEntry entry)
    {
        freeList.push(entry);

        // Update freeList statistics
        maxFree = Math.max(maxFree,freeList.size());
    }
    public void clear() throws IOException
    {
        synchronized(this) {
            // Turns the whole entry area into one free entry, from startOffset to the end of the
            // last entry, or of length zero when there are none. For example, startOffset 10 and a
            // last entry ending at 500 give one free entry of length 490. Old bodies stay in the
            // file; only the header and the in-memory index are reset.
            FSHashEntry first = null;
            if(lastEntry != null)
                first = new FSHashEntry(null, startOffset, lastEntry.getNextEntryOffset() - startOffset);
            else
                first = new FSHashEntry(null, startOffset, 0);
            lastEntry = first;
            freeList = new Stack();
            this.addFreeEntry(first);
            writeHeader(first);
            memIdx.clear();
        }
    }
    public void close() throws IOException
    {
        synchronized(this) {
            // Forces all written data to disk before the file is closed.
            file.getFD().sync();
            file.close();
        }
    }
    public static FSValuesHash create(File root, String name) throws IOException
    {
        return new FSValuesHash(root, name);
    }
    public static FSValuesHash create(File root, String name, boolean useIdataEncoding) throws IOException
    {
        return new FSValuesHash(root, name, useIdataEncoding);
    }
    public static FSValuesHash create(String name) throws IOException
    {
        return new FSValuesHash(null, name);
    }
    public static FSValuesHash create(String name, boolean useIdataEncoding) throws IOException
    {
        return new FSValuesHash(null, name, useIdataEncoding);
    }
    public FSHashEntry createEntry(byte[] key, long offset, long length)
    {
        return new FSHashEntry(key, offset, length);
    }
    public Enumeration elements()
    {
        Vector v = new Vector();
        synchronized(this) {
        // Decodes every indexed value into a snapshot while holding the lock; a read or decode
        // failure stops the loop, so the result then holds only the values read before it.
        for(Enumeration en = memIdx.elements(); en.hasMoreElements(); ) {
            FSHashEntry entry = (FSHashEntry)en.nextElement();
            if(entry == null) continue; // is this really possible?
            try {
                Values ret = readEntry(entry);
                v.addElement(ret);
            } catch(Exception e) { break; }
        }
        }
        return v.elements();
    }
    public Values get(String key) throws ValuesHashException
    {
        try {
            synchronized(this) {
                FSHashEntry entry = (FSHashEntry)memIdx.get(key);
                if(entry == null) return null;

                return readEntry(entry);
            }
        } catch(IOException ioe) { throw new ValuesHashException(ioe); }
    }
    private FSHashEntry getFreeEntry(long size)
    {
        FSHashEntry entry = null;

        // Pick appropriately-sized free block from freeList.
        for(int v = 0; v < freeList.size(); v++) {
            entry = (FSHashEntry)freeList.elementAt(v);
            if(entry.length == size || entry.length > size + 20) {
                freeList.removeElementAt(v);
                return entry;
            }
        }
        return null;
    }
    public String getName() { return name; }
    public Enumeration keys()
    {
        return memIdx.keys();
    }
    public void log(String msg)
    {
        System.out.print(Thread.currentThread().getName() + "," + this.hashCode() + ") ");
        for(int i = 0; i < logIndent; i++) System.out.print("   ");
        System.out.println(msg);
        System.out.flush();
    }

    void mergeFree(FSHashEntry entry) throws IOException
    {
        // Merge all contiguous free space.
        if(entry.next != null && entry.next.isFree()) {
            FSHashEntry next = entry.next;
            while(next != null && next.isFree()) {
                entry.length += next.length;
                this.removeFreeEntry(next);
                next = entry.next = next.next;
            }
            if(next != null)
                next.last = entry;
            else
                lastEntry = entry;
        }
        writeHeader(entry);
	}
    private void printHash(FSHashEntry entry)
    {
        while(entry.last != null)
            entry = entry.last;

        int len = 0;
        StringBuffer buf = new StringBuffer("---( HASH: ");
        while(entry != null) {
            if(entry.next != null && entry.next.last != entry)
                buf.append("*");
            buf.append(entry.toString());
            entry = entry.next;
            len++;
            if(entry != null)
                buf.append(" , ");
        }
        log("len=" + len + " )-" + buf.toString());
    }
    public void put(String key, Values values) throws ValuesHashException
    {
        try {
            if(key == null || key.length() == 0 || key.length() >= 65534)
                throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_INVALID_KEY,"");

            synchronized(this) {
                // The new value is written before the old entry is freed, so a write failure
                // leaves the old value indexed, and the new entry can never land in the old
                // entry's block. remove simply returns false for a key that is new.
                FSHashEntry newentry = writeEntry(key, values);
                remove(key);
                memIdx.put(key, newentry);
            }
        } catch(IOException ioe) { throw new ValuesHashException(ioe); }
    }
    private Values readEntry(FSHashEntry entry) throws IOException
    {
        // Read data from file
        file.seek(entry.getBodyOffset());
        byte[] buf = new byte[(int)entry.getBodyLength()];
        fileInput.read(buf, 0, buf.length);

        // Convert to object
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        if(version == IDATABINCODER_version) {
            IDataBinCoder coder = new IDataBinCoder();
            return Values.use(coder.decode(bais));
        }
        else {
            RPCBinCoder2 coder = new RPCBinCoder2();
            return coder.decode(bais);
        }
    }
    private void readIndex() throws IOException
    {
        synchronized(this) {
            // An empty file gets a fresh header in this hash's own version.
            if(file.length() == 0) // Write archive header.
                writeMagic();
            else { // Read and verify archive header.              
                readMagic();
                // IData stores written before the flag was applied to the header carry version 2.
                if(headerVersion != version && !(version == IDATABINCODER_version && headerVersion == RPCBINCODER2_version)) {
                    file.close();
                    throw new IOException("Archive version mismatch: " + headerVersion + " != " + version);
                }
            }

            FSHashEntry last = null, next = null;

            // Set file offset AFTER header.
            startOffset = file.getFilePointer();
            int numread = 0;

            // Reads entries one after another until FSHashEntry.read returns null, linking each
            // one to the entry before it.
            while((next = FSHashEntry.read(file)) != null) {
                numread++;

                // Set up doubly-linked list.
                next.last = last;
                if(last != null)
                    last.next = next;

                // Integrity check.
                if(next.offset < 0)
                    throw new IOException("Bogus entry header: " + next);

                // Only the first entry found for a key is indexed. Any later entry with the same
                // key is marked clear and freed in memory only, because no header is rewritten
                // here.
                if(next.isFree()) // record free space
                    this.addFreeEntry(next);
                else if(memIdx.get(new String(next.key)) == null)
                    memIdx.put(new String(next.key), next); // record entry in memIdx
                else { // a later duplicate of a key is free space
                    next.setClear();
                    this.addFreeEntry(next);
                }
                // reset file pointer to next record.
                file.seek(next.getNextEntryOffset());
                last = next;
                lastEntry = next;
            }
        }
    }
    private void readMagic() throws IOException
    {
        // Read magic header string
        byte[] headerMagic = new byte[magic.length];
        file.seek(0);
        file.readFully(headerMagic);
        // Verify header
        for(int i = 0; i < magic.length; i++) {
            if(magic[i] != headerMagic[i])
                throw new IOException("Invalid Archive Header. Magic mismatch.");
        }
        // Read archive version
        headerVersion = file.readInt();
    }
    public boolean remove(String key) throws ValuesHashException
    {
        try {
            synchronized(this) {
                FSHashEntry entry = (FSHashEntry)memIdx.get(key);
                if(entry == null) return false;

                memIdx.remove(key);
                entry.setClear();
                this.addFreeEntry(entry);

                // Merge entry with previous free space.
                if(entry.last != null && entry.last.isFree()) mergeFree(entry.last);
                else mergeFree(entry);
                return true;
            }
        } catch(IOException ioe) { throw new ValuesHashException(ioe); }
    }
    private void removeFreeEntry(FSHashEntry entry)
    {
        freeList.removeElement(entry);
	}
    public void setSizeLimit(long limit) { this.sizeLimit = limit; }
    public void setSyncWrites(boolean sync) { this.syncWrites = sync; }
    public int size() { return memIdx.size(); }
    public String toString()
    {
        return "(entries=" + memIdx.size() +
            ", freeBlocks=" + freeList.size() +
            ", maxFree=" + maxFree +
            ", bytes=" + (lastEntry != null ? String.valueOf(lastEntry.getNextEntryOffset()) : "0") +
            ", sync=" + syncWrites + ", file=" + lfile + ")";
    }
    private FSHashEntry writeEntry(String key, Values values) throws IOException
    {
        // Convert value object to byte array.
        ByteOutputBuffer bob = new ByteOutputBuffer();
        if(version == IDATABINCODER_version) {
            IDataBinCoder coder = new IDataBinCoder();
            coder.encode(bob, values.getIData());
        }
        else {
            RPCBinCoder2 coder = new RPCBinCoder2();
            coder.encode(bob, values);
        }

        // Locate or create free entry large enough to hold data
        boolean newlast = false;
        FSHashEntry entry;

        byte[] kb = key.getBytes();
        // The needed length comes from FSHashEntry.calcLength over the key's bytes and the body
        // size.
        long size = FSHashEntry.calcLength(kb, bob.size());
        entry = getFreeEntry(size);

        if(entry == null) {
            // The limit is checked before appending, so the file may exceed sizeLimit by the one
            // entry that crosses it.
            if(sizeLimit > 0 && lastEntry != null && lastEntry.getNextEntryOffset() > sizeLimit)
                throw new IOException("hash file size exceeded: " + sizeLimit);
            // Create new entry at EOF
            long newend = lastEntry != null ? lastEntry.getNextEntryOffset() : file.length();
            entry = createEntry(kb, newend, size);
            newlast = true;
            // Maintain modified doubly-linked list
            if(lastEntry != null) {
                lastEntry.next = entry;
                entry.last = lastEntry;
            }
            lastEntry = entry;
        }
        else if(entry.length > size) {
            // Break free entry (c) into a suitable length entry (c) and leftover free space entry (d).
            // ---------------------------------------------------
            // | ---------   ---------         ---------         |
            // | | a(used) | | b(used) |  ...  | c(free) |  ...  |
            // | ---------   ---------         ---------         |
            // ----------------------------------v----------------
            // becomes
            // -----------------------------------------------------------------
            // | ---------   ---------         ---------         ---------     |
            // | | a(used) | | b(used) |  ...  | c(used) |  ...  | d(free) | ... |
            // | ---------   ---------         ---------         ---------     |
            // --------------------------------------------------------------------
            long freeSpace = entry.length - size;
            entry.key = kb;
            entry.length = size;
            FSHashEntry blank = createEntry(null, entry.getNextEntryOffset(), freeSpace);
            blank.next = entry.next;
            if(entry.next != null) entry.next.last = blank;
            entry.next = blank;
            blank.last = entry;
            this.addFreeEntry(blank);
            mergeFree(blank);
            // If the split entry was last, its free remainder is now the end of the chain.
            if(entry == lastEntry)
                lastEntry = blank;
        } else // c, an exactly-sized hole is used as is.
            entry.key = kb;

        // Write to file
        file.seek(entry.getBodyOffset());
        bob.writeToStream(fileOutput);
        fileOutput.flush();

        // When appending, a header of length -1 is written at the new end before the entry's own
        // header.
        if(newlast) { // Write end of file marker header.
            FSHashEntry blank = createEntry(null, entry.getNextEntryOffset(), -1);
            writeHeader(blank);
        }
        writeHeader(entry);
        return entry;
    }
    void writeHeader(FSHashEntry entry) throws IOException
    {
        // When syncWrites is set, every header write is forced to disk, which clear, mergeFree and
        // writeEntry all go through.
        entry.write(file);
        if(syncWrites) file.getFD().sync();
    }
    private void writeMagic() throws IOException
    {
        // Write magic header string.
        file.seek(0);
        file.write(magic);
        file.writeInt(version);
        file.getFD().sync();
    }
}
