/*
 * Holds a fixed count of bits in a BitSet, with len as the logical size that getSize, getString,
 * getBytes and xor walk over. Bytes map to bits in blocks of blocklen bits per byte, lowest bit
 * first, so getBytes reverses the byte-array constructor when both use the same blocklen. append
 * joins two sets end to end, and xor combines this set with a repeating key set.
 */
package com.wm.util;

import java.util.BitSet;

/**
 * A <code>BitSet</code> with a fixed length, with helpers to convert from and to bytes.
 */
public class ExtBitSet {
    BitSet bs;
    int len; 
    public ExtBitSet(int len) {
        bs = new BitSet(len);
        this.len = len;
    }
    
    public ExtBitSet(BitSet bs, int len) {
       this.bs = bs; 
       this.len = len;
    }
    
    public ExtBitSet(byte[] b, int blocklen) {
        this(b, blocklen, blocklen);
    }
   
    public ExtBitSet(byte[] b, int blocklen, int olen) {
        // The bit count is rounded down to a multiple of olen: 3 bytes with blocklen 7 and olen 8
        // give 21 - 21%8 = 16 bits.
        this(b.length*blocklen - ((b.length*blocklen)%olen));
        for(int i=0;i<b.length;i++) {
            int val = b[i];
            for(int j=0;j<blocklen;j++) {
                // Bits are taken from the low end of each byte, so byte 0x05 with blocklen 3 sets
                // positions 0 and 2 and clears 1.
                if((val & 0x01)>0)
                    set((i*blocklen)+j);
                else
                    clear((i*blocklen)+j);
                val >>=1;
            }
        }
    }

    public void append(ExtBitSet nbs) {
       ExtBitSet joined = append(this, nbs);
       bs = joined.bs;
       len = joined.len;
    }

    /**
     * Appends two ExtBitSets together, returning a new one as a result
     * @param bs1 the first set
     * @param bs2 the set appended after the first one
     * @return a new set holding the bits of both sets
     */
    public static ExtBitSet append(ExtBitSet bs1, ExtBitSet bs2) {
        int b1s = bs1.getSize();
        int b2s = bs2.getSize();
        BitSet nb = new BitSet(b1s+b2s);
        for(int i=0; i<b1s;i++) {
            if(bs1.get(i))
                nb.set(i);
            else
                nb.clear(i);
        }
        
        for(int j=0; j<b2s;j++) {
            if(bs2.get(j))
               nb.set(j+b1s);
            else
               nb.clear(j+b1s);
       }
        
        // The new length is the sum of the two logical lengths, so the bits of bs2 start right
        // after len bits of bs1.
        return(new ExtBitSet(nb, b1s + b2s));               
    }
        
    public void clear(int pos) {
        bs.clear(pos);
    }
    
    public boolean equals(Object o) {
        // Only the bits are compared, so two sets with equal bits but different len are equal.
        if(o instanceof BitSet)
            return(((BitSet)o).equals(bs));
        else if(o instanceof ExtBitSet)
            return(((ExtBitSet)o).bs.equals(bs));
        else
            return(false);
    }
    
    public boolean get(int pos) {
        return(bs.get(pos));
    }

    public byte[] getBytes(int blocklen) {
        // Rounds up, so a partial last block still gets a byte; its missing bits read as clear.
        int num = (len/blocklen)+(len%blocklen>0?1:0);
        byte[] b = new byte[num];
        int bn = 0;
        for(int i=0;i<num;i++) {
            int val = 0;
            for(int j=0;j<blocklen;j++) {
                if(get(i*blocklen+j))
                    val|=0x80;
                if(j<blocklen-1) {
                    val>>=1;
                }
            }
            // Each bit entered at 0x80 and moved right, so this shift puts block bit 0 lowest:
            // bits 1,0,1 with blocklen 3 give 0x05.
            val>>=(8 - blocklen);
            b[i] = (byte)val;
        }
        return(b);        
    }
    
    public int getSize() {
        return(len);
    }
    
    public String getString() {
        return(getString(0));
    }
        
    public String getString(int mark) {
        StringBuffer sb = new StringBuffer(len);
        for(int i=0;i<len;i++) {
            sb.append(get(i) ? "1" : "0");
            // A space follows every mark bits, as "1010 0101 " for mark 4 over 8 bits; mark 0 adds
            // none.
            if((mark>0)&&(i%mark==mark-1))
                sb.append(" ");
        }
        return(sb.toString());
    }
    
    public void set(int pos) {
        bs.set(pos);
    }
    
    public String toString() {
        return(getString());
    }

    public void xor(ExtBitSet mbs) {
        int ml = mbs.getSize();
        int spos = 0;
        for(int i=0;i<getSize();i++) {
            if(xor(get(i),mbs.get(spos++)))
                set(i);
            else
                clear(i);
            // The other set is reused from its start, so a 2-bit key over 5 bits uses its bits
            // 0,1,0,1,0.
            if(spos>=ml)
                spos = 0;
        }        
    }
    
    // private methods
    private boolean xor(boolean b1, boolean b2) {
        if(b1==b2)
            return(false);
        else
            return(true);
    }
}
