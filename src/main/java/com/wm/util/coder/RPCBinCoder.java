/*
 * Converts a Values tree to and from a binary form in which every length is written as decimal
 * digits ending in a NUL byte, with a dash in place of the digits marking null. Encoding builds
 * each string, array and nested Values as a length-prefixed block from the inside out. Decoding
 * reads a header, then one top-level block, then parses its name, tag and value records
 * recursively. Each decode overwrites the shared version field.
 */
package com.wm.util.coder;

import com.wm.util.List;
import com.wm.util.Values;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * RPC Binary Coder.
 * @see com.wm.util.coder.Coder 
 */

public class RPCBinCoder extends Coder
{
	//------------------------------------------------------------------------
	// Fields.
	//------------------------------------------------------------------------

	int version;
	int datalen;
	
	/** Option to force a strict mode with respect to expected input and output. */
	boolean strict = false;

	/**
	 * writeHeader writes these bytes as they are; readHeader reads them back as two NUL-terminated
	 * numbers, the second giving the size of a block that is then skipped.
	 */
	final static byte[] header = { 0x31, 0x00, 0x30, 0x00 };
	final static String ctype = "application/x-wmrpc-bin";
	
	

	
	/**
	 * The header block is read and dropped, and only version is kept; then exactly one top-level
	 * block is read, and any bytes after it stay in the stream.
	 */
	public Values _decode(InputStream in)
		throws IOException
		{ 
			readHeader(in); 
			return readValues(in);
		}
		
	

/**
 * Decode an RPC-encoded Values object from a binary stream.
 * @param  in  InputStream.
 * @return Values object.
 * @exception IOException If there was an I/O error.
 * @exception InvalidDatatypeException If the document has invalid or incorrect data.
 */
public Values decode(InputStream in)
	throws IOException, InvalidDatatypeException
{
	return _decode(in);
}

/**
 * Encode an Values object into a binary stream. This method does not have the side effect of
 * closing the OutputStream.
 * @param out  OutputStream.
 * @param data Values object.
 * @exception IOException If there was an I/O error.
 * @exception InvalidDatatypeException If the document has invalid or incorrect data.
 */


public void encode(OutputStream out, Values data)
throws IOException, InvalidDatatypeException
            {
            	// The whole body is built in memory before anything is written, so a strict-mode
            	// exception leaves only the header on the stream.
            	writeHeader(out);
            	out.write(doEncode(data));
            }

public String getContentType() { return ctype; }

/**
 * Reads exactly len bytes or throws EOFException, looping because read may return fewer. Blocks of
 * up to 8192 bytes go straight into an array of that size; larger ones are copied in 8192-byte
 * chunks. A len of 0 gives an empty array.
 */
private byte[] getLenBlock(InputStream in, int len) 
           throws IOException
{
	int n = 0;
	int m = len;
	byte b[] = new byte[Math.min(len, 8192)];
	if (b.length == len) {
		while (m > 0) {
			n = in.read(b, (len-m), m);
			if (n < 0) throw new EOFException();
			m -= n;
		}
		return b;
	}
	ByteArrayOutputStream o = new ByteArrayOutputStream(b.length);
	while (m > 0) {
		n = in.read(b, 0, Math.min(b.length, m));
		if (n < 0) throw new EOFException();
		o.write(b, 0, n);
		m -= n;
	}
	return o.toByteArray();
}

/**
 * Collects bytes up to the terminator, which is not included; end of stream also ends the block. l
 * counts the free slots: the 129th byte drives it to -1, the array grows to 256 and l becomes 127.
 */
private byte[] getTermBlock(InputStream in, int term) 
           throws IOException
{
	byte[] b = new byte[128];
	byte[] ba;
	int l = 128, pos = 0;
	int c;
	while ( (c = in.read()) != -1 ) 
	{
		if (c == term) break;
		l--;
		if (l < 0) {
			ba = new byte[pos + 128];
			l = ba.length - pos - 1;
			System.arraycopy(b, 0, ba, 0, pos);
			b = ba;
		}
		b[pos++] = (byte)c;
	}
	ba = new byte[pos];
	System.arraycopy(b, 0, ba, 0, pos);
	return ba;
}

private byte[] readHeader(InputStream in) 
           throws IOException
{
	version = readLength(in);
	return getLenBlock(in, readLength(in));
}
private int readLength(InputStream in) 
            throws IOException
{
	byte[] ba = getTermBlock(in, 0x00);
	// The dash is the null marker written by doEncode(); any other text that is not a number makes
	// parseInt throw NumberFormatException.
	if (ba[0] == 0x2D) return(-1);
	return(Integer.parseInt(new String(ba)));
}

private byte[] readValue(InputStream in) 
           throws IOException
{
	int l = readLength(in);
	
	// A length of -1 gives null, 0 gives an empty array, and a positive length reads that many
	// bytes.
	if (l > 0) { return(getLenBlock(in, l)); }
	if (l == 0) { return(new byte[0]); }
	return null;
}

/**
 * Each record is a NUL-terminated name, two tag bytes plus a NUL, and a length-prefixed value,
 * read until the buffer is empty. An unknown first tag byte throws InvalidDatatypeException. An
 * unknown second byte under the string or Values kinds drops the entry without error.
 */
private Values readValues(byte b[]) 
          throws IOException
{
	Values vals = new Values();
	if (b == null) return null;
	if (b == null) return(null);
	ByteArrayInputStream bi = new ByteArrayInputStream(b);
	byte t[] = new byte[2];
	while (bi.available() > 0) {
		String name = readName(bi);
		t[0] = (byte)bi.read();
		t[1] = (byte)bi.read();
		bi.read();
		byte[] ba = readValue(bi);

		switch (t[0]) {
			case 0x73:
				if (t[1] == 0x30) {
					vals.put(name, readString(ba));
				} else if (t[1] == 0x31) {
					vals.put(name, readStringArray(ba));
				} else if (t[1] == 0x32) {
					// A nested string array is a block of inner blocks, each decoded as its own
					// string array; a null-marked inner block stays null.
					byte ba2[][] = readArray(ba);
					String sa2[][] = new String[ba2.length][];
					for (int i = 0; i < ba2.length; i++) {
						sa2[i] = readStringArray(ba2[i]);
					}
					vals.put(name, sa2);
				}
				break;
			case 0x72:
				if (t[1] == 0x30) {
					vals.put(name, readValues(ba));
				} else if (t[1] == 0x31) {
					// An array of Values is a run of length-prefixed Values blocks, read one at a
					// time until the value bytes run out.
					List lv = new List();
					ByteArrayInputStream sbi = new ByteArrayInputStream(ba);
					while (sbi.available() > 0) {
						lv.addElement(readValues(sbi));
					}
					Values[] va = new Values[lv.size()];
					lv.copyInto(va);
					vals.put(name, va);
				}
				break;
			case 0x49: vals.put(name, new Integer(readString(ba))); break;
			case 0x4C: vals.put(name, new Long(readString(ba))); break;
			case 0x46: vals.put(name, new Float(readString(ba))); break;
			case 0x64:
				// the encoder writes Date.toString(), so read it back with that pattern
				try {
					vals.put(name, new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(readString(ba)));
				} catch (ParseException e) {
					throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_1, "", e.toString());
				}
				break;
			case 0x44: vals.put(name, new Double(readString(ba))); break;
			default:
				throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", new String(t));

		}
	}
	return vals;
}

/**
 * available() is exact here because the only caller passes a ByteArrayInputStream.
 */
private byte[][] readArray(InputStream in)
           throws IOException
{
	List v = new List();
	while (in.available() > 0) {
		v.addElement(readValue(in));
	}
	byte[][] ba = new byte[v.size()][];
	v.copyInto(ba);
	return ba;
}

private byte[][] readArray(byte[] ba) 
            throws IOException
{
	return readArray(new ByteArrayInputStream(ba));
}

private String[] readStringArray(byte[] ba) 
            throws IOException
{
	if (ba == null) return null;
	byte[][] bab = readArray(ba);
	String[] sa = new String[bab.length];
	for (int i = 0; i < bab.length; i++) {
		sa[i] = readString(bab[i]);
	}
	return sa;
}

/**
 * Uses the platform default charset, as getBytes() does on the encoding side, so text survives the
 * round trip only when both ends share it.
 */
private String readString(byte[] b) 
           
           
{
	if (b == null) return null;
	return new String(b);
}

private String readName(InputStream in) 
           throws IOException
{
	return new String(getTermBlock(in, 0x00));
}

private Values readValues(InputStream in) 
           throws IOException
{
	// An empty ByteArrayInputStream gives an empty Values rather than trying to read a length that
	// is not there.
	if(in instanceof ByteArrayInputStream && in.available() == 0) return(new Values());
	return readValues(readValue(in));
}

private void writeHeader(OutputStream out) 
            throws IOException
{
	out.write(header);
}

private void writeName(OutputStream out, String name) 
            throws IOException
{
	out.write(name.getBytes());
	out.write(0x00);
}

private byte[] doEncode(String s) 
           throws IOException
{
	if (s == null) return doEncode();
	return doEncode(s.getBytes());
}

private byte[] doEncode(byte[] b) 
           throws IOException
{
	if (b == null) return doEncode();
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	// For example, "hi" becomes the digit 2, a NUL, then the two bytes.
	o.write(new StringBuffer(String.valueOf(b.length)).append((char)0x00).toString().getBytes());
	o.write(b);
	return o.toByteArray();
}

private byte[] doEncode() 
{
	// readLength turns this marker back into -1.
	return (new StringBuffer("-").append((char)0x00).toString().getBytes());
}

/**
 * Each element is already a full length-prefixed block, so their concatenation is wrapped once
 * more as the array's own block.
 */
private byte[] doEncode(Values[] va) 
           throws IOException
{
	if (va == null) return doEncode();
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	for (int i = 0; i < va.length; i++) 
	{
		o.write(doEncode(va[i]));
	}
	return doEncode(o.toByteArray());
}

private byte[] doEncode(String[] sa) 
           throws IOException
{
	if (sa == null) return doEncode();
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	for (int i = 0; i < sa.length; i++) {
		o.write(doEncode(sa[i]));
	}
	return doEncode(o.toByteArray());
}

private byte[] doEncode(String[][] sa) 
           throws IOException
{
	if (sa == null) return doEncode();
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	for (int i = 0; i < sa.length; i++) {
		o.write(doEncode(sa[i]));
	}
	return doEncode(o.toByteArray());
}


/**
 * Records follow the order of keys(). For example, {a: "hi"} gives nine record bytes (a, NUL, s0,
 * NUL, 2, NUL, h, i), sent as 9, NUL, then those bytes.
 */
private byte[] doEncode(Values vals) 
           throws IOException
{
	if (vals == null) return doEncode(); 
	ByteArrayOutputStream o = new ByteArrayOutputStream();
	Enumeration e = vals.keys();
	while (e.hasMoreElements()) {
		String key = (String)e.nextElement();
		Object val = vals.get(key);
		// A null entry is written with a string tag and the null marker, so the decoder reads a
		// null string under the same key.
		if (val == null) {
			writeName(o, key);
			writeName(o, "s0");
			o.write(doEncode());
		} else if (val instanceof String) {
			writeName(o, key);
			writeName(o, "s0");
			o.write(doEncode((String)val));
		} else if (val instanceof Values[]) {
			writeName(o, key);
			writeName(o, "r1");
			o.write(doEncode((Values[])val));
		} else if (val instanceof String[]) {
			writeName(o, key);
			writeName(o, "s1");
			o.write(doEncode((String[])val));
		} else if (val instanceof String[][]) {
			writeName(o, key);
			writeName(o, "s2");
			o.write(doEncode((String[][])val));
		} else if (val instanceof Values) {
			writeName(o, key);
			writeName(o, "r0");
			o.write(doEncode((Values)val));
		} else if (val instanceof Vector) {
		// Vectors are skipped
		} else if (val instanceof Integer) {
			writeName(o, key);
			writeName(o, "I0");
			o.write(doEncode(val.toString()));
		} else if (val instanceof Long) {
			writeName(o, key);
			writeName(o, "L0");
			o.write(doEncode(val.toString()));
		} else if (val instanceof Float) {
			writeName(o, key);
			writeName(o, "F0");
			o.write(doEncode(val.toString()));
		} else if (val instanceof Double) {
			writeName(o, key);
			writeName(o, "D0");
			o.write(doEncode(val.toString()));
		} else if (val instanceof Date) {
			writeName(o, key);
			writeName(o, "d0");
			o.write(doEncode(val.toString()));
		} else if (strict) {
			//not valid object support for raw binary coding. If in strict mode, throw exception
			throw new com.wm.util.coder.InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_ENCODING, "", val.getClass().getName());
		}
	}
	return doEncode(o.toByteArray());
}

}
