package com.wm.util.queue;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class <code>FSHashEntry</code> represents an record header in a flat file, 
 * hash table database.
 */
class FSHashEntry {
    // '[' + key length + offset + length + ']'
    static final int rklen = 1+2+8+8+1;

    /**
     * A null or empty key marks a free record; offset is where the header starts, and length
     * covers header plus body.
     */
    byte[] key;
    long offset;
    long length;
    FSHashEntry next, last;

    /**
     * Create the FSHashEntry.
     * 
     * @param key key value
     * @param offset offset of this header in the backend file
     * @param length of this record in the backend file
     */
    public FSHashEntry(byte[] key, long offset, long length) {
	this.key = key;
	this.offset = offset;
	this.length = length;
    }

    /**
     * Calculate the length of the byte array, including the header in 
     * FSHashEntry format.
     */
    public static long calcLength(byte[] key, long length) {
	// The fixed header is 20 bytes, so a 5-byte key with a 100-byte body gives 5+20+100 = 125.
	return (long)key.length+rklen+length;
    }

    /**
     * Get the length of this record body.
     */
    public long getBodyLength() {
	// With a 5-byte key the header is 25 bytes; at offset 1000 the body starts at 1025.
	return length-getHeaderLength();
    }

    /**
     * Get the offset into the file of this record body.
     */
    public long getBodyOffset() {
	return offset+getHeaderLength();
    }

    /**
     * Get the length of this record header in bytes.
     */
    public long getHeaderLength() {
	// A cleared key reports no header, so body length and offset then equal length and offset.
	if (key == null)
	    return 0;
	return (long)key.length+rklen;
    }

    /**
     * Get the offset into the file of the next record entry header
     */
    public long getNextEntryOffset() {
	// The next header follows directly: offset 1000, length 125 gives 1125.
	return offset+length;
    }

    /**
     * Test if this header is in use
     */
    public boolean isFree() {
	return key == null || key.length == 0;
    }

    /**
     * log some message together with some basic information about this
     * entrty, for the purpose of debugging
     */
    public void log(String msg) {
	System.out.print(Thread.currentThread().getName()+","+hashCode()+") ");
	System.out.println(msg);
	System.out.flush();
    }

    /**
     * create an entry from the file, reading in from the file at his 
     * current offset.
     */
    public static FSHashEntry read(RandomAccessFile file) throws IOException {
	// The start position is kept so the stored offset can be checked against where the header was
	// found.
	long pos = file.getFilePointer();
	try {
	    if (file.readByte() != (byte)'[') {
		throw new IOException("malformed header. missing '['");
	    }
	    // Key length is an unsigned short, 0 to 65535.
	    int klen = file.readUnsignedShort();
	    byte[] hbytes = new byte[klen];
	    file.readFully(hbytes);
	    long offset = file.readLong();
	    long length = file.readLong();
	    if (file.readByte() != (byte)']') {
	        throw new IOException("malformed header. missing ']'");
	    }
	    // A length of -1 marks the end of the list; running out of file, even partway through a
	    // header, also returns null.
	    if (length == -1)
		return null;		// end of list
	    // A stored offset that differs from the read position means the chain and the file are out
	    // of step.
	    if (offset != pos) {
		String key = (klen > 0)?new String(hbytes, 0, klen):null;
		throw new IOException("header position mismatch: "+pos+" != "+offset+" for '"+key+"'");
	    }
	    // A free record read back has an empty key, not null, which isFree also counts as free.
	    return new FSHashEntry(hbytes, offset, length);
	} catch (EOFException e) {
	    return null;
	}
    }

    /**
     * Change this record to a free record
     */
    public void setClear() {
	key = null;
    }

    /**
     * Print a text interpretation of this entry header, for debugging purposes
     */
    public String toString() {
	if (key == null) {
	    return "["+":"+offset+":"+length+":"+getNextEntryOffset()+"]";
	} 
	return "["+(new String(key))+":"+offset+":"+length+":"+getNextEntryOffset()+"]";
    }

    /**
     * Write the record header back out to the file, after seeking to
     * this entry's offset.
     */
    public void write(RandomAccessFile file) throws IOException {
	// Layout matches read: '[', key length, key bytes, offset, length, ']'; a null key writes
	// length 0 and no key bytes.
	file.seek(offset);
	file.writeByte((byte)'[');
	if (key == null) {
	    file.writeShort(0);
	} else {
	    // Only the low 16 bits of the key length are stored.
	    file.writeShort(((short)key.length)&0x000ffff);
	    file.write(key);
	}
	file.writeLong(offset);
	file.writeLong(length);
	file.writeByte((byte)']');
    }
}
