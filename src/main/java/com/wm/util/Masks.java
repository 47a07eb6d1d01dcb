package com.wm.util;

public class Masks {

    /**
     * Mask of java ints.
     */
    static public int buildIntMask(String[] bits) {
	int val = 0;
	if (bits != null) {
	    for (int i=0; i < bits.length; i++) {
		// Each string is a decimal bit number; a non-number throws NumberFormatException. Java
		// uses only the low five bits of an int shift, so "32" sets bit 0.
		val |= (1<<Integer.parseInt(bits[i]));
	    }
	}
	return val;
    }

    /**
     * Mask of java longs.
     */
    static public long buildLongMask(String[] bits) {
	long val = 0;
	if (bits != null) {
	    for (int i=0; i < bits.length; i++) {
		// A long shift uses the low six bits, so "64" sets bit 0.
		val |= (1L<<(int) Long.parseLong(bits[i]));
	    }
	}
	return val;
    }

    /**
     * Build Values array.
     *
     * <p>Given a mask of n bits using <em>mask</em>,
     * and a mask decoder using <em>bitNames</em>,
     * build a Values array of n elements.
     *
     * <P>The index (bit number) of each of the first n available bit is stored in the "idx" values.
     * Followed by the name of the bit stored in the "name" value.
     * Finally, set the "selected" value if the bit at index is enabled in the mask.
     *
     * @param startIndex	bit number to emit first.
     * @param maskLength	number of bits to emit
     * @param mask	bit mask source
     * @param bitNames	bit decoder. String at position i names the i-th emitted bit.
     */
    static public Values[] buildStringRepForMask(int startIndex,
						 int maskLength,
						 long mask,
						 String[] bitNames)
    {
	Values[] v = new Values[maskLength];
	for (int i=0; i < v.length; i++) {
	    v[i] = new Values();
	    v[i].put("idx", Integer.toString(startIndex+i));
	    // bitNames is indexed from zero, not by bit number: with startIndex 3, bitNames[0] names
	    // bit 3.
	    v[i].put("name", (bitNames==null)? Integer.toString(startIndex+i):bitNames[i]);
	    long mbit = 1L<<(i+startIndex);
	    if ((mask & mbit) == mbit) {
		v[i].put("selected", "selected");
	    }
	}
	return v;
    }
    static public boolean isMatch(long mask, int offset) {
	long mbit = 1L<<offset;
	// A zero mask matches every offset.
	if (mask == 0 || ((mask & mbit) == mbit)) {
	    return true;
	} else {
	    return false;
	}
    }

}
