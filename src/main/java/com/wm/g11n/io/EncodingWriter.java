package com.wm.g11n.io;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes the characters in a specified encoding, performs character conversion on-the-fly.<br>
 * You can add (character) conversion data by using <code>addConvertionPoint</code> method,
 * before writing to the specified outputstream. You can swap character mapping data to
 * a binary file. You can also load these binary files, which are easy to use and fast.<br>
 * Use:
 * <ul>
 * <li><code>EncodingWriter(outputStream [, encoding]);</code></li>
 * <li><code>addConvertionPoint(source, value(s));</code></li>
 * <li><code>writeMappingToFile(filePath);</code></li>
 * <li><code>loadMappingFromFile(filePath);</code></li>
 * </ul>
 * A new writer can be created by loading a binary file. A convenient way to write out scr
 * files is available.
 * @see				EncodingManager
 */
public class EncodingWriter extends OutputStreamWriter {

	/**
	 * Stores the mapping table.
	 */
	private Hashtable m_map = new Hashtable();
	/**
	 * Reference to the outputstream, to allow direct writes to it.
	 */
	private OutputStream m_out;
	
	/**
	 * Constructs the basic <code>EncodingWriter</code> that uses the default character encoding.
	 * @param		os			the <code>OutputStream</code> to write to
	 */
	public EncodingWriter(OutputStream os) {
		super(os);
		m_out = os;
	}

	/**
	 * Constructs the basic <code>EncodingWriter</code> that uses a specified character encoding.
	 * @param		os			the <code>OutputStream</code> to write to
	 * @param		charsetName	name of the output charset
	 * @throws		UnsupportedEncodingException	if the specified charset is not supported
	 */
	public EncodingWriter(OutputStream os, String charsetName)
		throws UnsupportedEncodingException {
		super(os, charsetName);
		m_out = os;
	}

	/**
	 * Adds a conversion point.<br>
	 * A conversion point consists of a source character and the bytes that will
	 * be written to the outputstream instead of that character.
	 * @param		base10Value		the decimal value of the unicode code point that should be
	 *								replaced
	 * @param		values			a byte[] that will be written for the base10Value
	 */
	public void addConvertionPoint(int base10Value, byte[] values) {
		// ByteArrayInputStream starts with its mark at position 0, so reset() after each write
		// rewinds the bytes for the next occurrence.
		m_map.put(new Integer(base10Value), new ByteArrayInputStream(values));
	}
	
	/**
	 * Closes the stream, flushing it first.
	 * @throws		IOException		any I/O error
	 */
	public void close() throws IOException {
		super.close();
	}
	
	/**
	 * Flushes the stream.
	 * @throws		IOException		any I/O error
	 */
	public void flush() throws IOException {
		super.flush();
	}
	
	/**
	 * Returns the canonical name for this stream.
	 * @see			java.io.OutputStreamWriter#getEncoding
	 */
	public String getEncoding() {
		return super.getEncoding();
	}
	
	/**
	 * Returns the current mapping.
	 */
	public Hashtable getMapping() {
		// Hashtable.clone copies the table but not its values, so the ByteArrayInputStream entries
		// are shared with the clone.
		return (Hashtable)m_map.clone();
	}
	
	/**
	 * Loads a binary file which defines characters and their substitutes.<br>
	 * NB. The current mapping will be appended with the mapping found in the file.
	 * Before executing this method, you may clear the current mapping using
	 * <code>m_writer.setMapping(new Hashtable());</code>. You also may have the current
	 * mapping appended to a file: <code>m_writer.writeMappingToFile(filename);</code>
	 * @param		filename the path and filename including extension of the binary file
	 *						to read from
	 */
	public void loadMappingFromFile(String filename)
		throws FileNotFoundException, IOException, ClassNotFoundException
	{
		// The file format, as written by writeMappingToFile, is a repeated sequence of key
		// Integer, length Integer, then one Integer per byte, ended by the key -1. A key of -1
		// therefore cannot be stored.
		FileInputStream fis = new FileInputStream(filename);
		try {
		ObjectInputStream ois = new ObjectInputStream(fis);

		// Read all mappings
		Integer currentKey = (Integer)ois.readObject();
		int i;
		while (currentKey.intValue() != -1) {
			// Read the length, then each byte stored as an Integer
			Integer length = (Integer)ois.readObject();
			byte[] b = new byte[length.intValue()];
			for (i=0; i<length.intValue(); i++)
				b[i] = ((Integer)ois.readObject()).byteValue();
			// Existing keys are overwritten and all other keys remain, so loading appends to the
			// current mapping.
			m_map.put(currentKey, new ByteArrayInputStream(b));
			currentKey = (Integer)ois.readObject();
		}
		ois.close();
		} finally {
			fis.close();
		}
	}

	/**
	 * Main-method that demonstrates and tests the functionality of the class.
	 */
	public static void main(String[] args) {
		try {
			FileOutputStream fos = new FileOutputStream("c:\\tmp\\encodiungWriter.txt");
			EncodingWriter ew = new EncodingWriter(fos);
			byte[] bs = { 66, 67, 68 };
			ew.addConvertionPoint( 98, bs);	// 0062
			ew.addConvertionPoint(66304, bs);	// 01 0300
			ew.write("ab\uD800\uDF00c");
			
			ew.writeMappingToFile("c:\\tmp\\ewDum.txt");
			ew.close();
			fos.close();
			
			FileOutputStream fos2 = new FileOutputStream("c:\\tmp\\encodiungWriter2.txt");
			EncodingWriter ew2 = new EncodingWriter(fos2);
			ew2.loadMappingFromFile("c:\\tmp\\ewDum.txt");
			ew2.write("abc");
			ew2.close();
			fos2.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/** 
	 * Specifies the mapping explicitly.
	 * @return	the current mapping
	 */
	public Hashtable setMapping(Hashtable h) {
		m_map = h;
		return m_map;
	}

	/**
	 * Writes a character to the stream.
	 * @param		c		the character to write
	 * @throws		IOException		if invalid surrogate characters are provided
	 */
	public void write(int c) throws IOException {
		// For invalid surrogate characters, this throws an IOException
		// Bear in mind that TWO characters configure ONE codepoint
		if ((c >= 55296) && (c <= 57343))
            throw new IOException("invalid surrogate");
		// For non-mapped characters, do normal write, otherwise substitute
		ByteArrayInputStream sour = (ByteArrayInputStream)m_map.get(new Integer(c));
		if (sour!=null) {
			// Flushing first pushes characters already buffered by the encoder to the stream.
			// Without it, substitute bytes written directly to m_out could land ahead of earlier
			// text.
			super.flush();
			int dum = sour.read();
			while (dum!=-1) {
				m_out.write(dum);
				dum = sour.read();
			}
			sour.reset();
		} else
			super.write(c);
	}

	/**
	 * Writes a part of a String to the outputstream.
	 * @param		writeMe	the String to be written
	 * @param		off		specified offset
	 * @param		len		specified length
	 * @throws		IOException		if invalid surrogate characters are provided
	 */
	public void write(String writeMe, int off, int len) throws IOException {
		// One caveat: the writeMe.length() might be shorter than (off+len)
		int total = ((writeMe.length() < (off+len)) ? writeMe.length() : (off+len) );
		
		// total clamps off+len to the string length, so a range running past the end writes up to
		// the end instead of throwing.
		int c;
		for (int i=off; i<total; i++) {
			// For invalid surrogate characters, this throws an IOException
			// Bear in mind that TWO characters configure ONE codepoint
			c = writeMe.charAt(i);
			// 55296..57343 is the UTF-16 surrogate range 0xD800..0xDFFF. A high surrogate (up to
			// 56319) must be followed by a low one (56320..57343) inside the range; a lone low
			// surrogate throws.
			if ((c >= 55296) && (c <= 57343)) {
				if ((c >= 55296) && (c <= 56319)) {
					i++;
					// A high surrogate in the last position of the range throws even if its low
					// half follows just past off+len.
					if (i>=total)
						throw new IOException("invalid surrogate");
					int ix = writeMe.charAt(i);
					if ((ix<56320) || (ix>57343) )
						throw new IOException("invalid surrogate");
					c = (((c - 55296) * 0x400) + (ix - 56320)) + 0x10000;
				} else
					throw new IOException("invalid surrogate");
			}
			// For non-mapped characters, do normal write, otherwise substitute
			ByteArrayInputStream sour = (ByteArrayInputStream)m_map.get(new Integer(c));
			if (sour!=null) {
				super.flush();
				int dum = sour.read();
				while (dum!=-1) {	// write out the chars
					m_out.write(dum);
					dum = sour.read();
				}
				sour.reset();
			} else
				super.write(Character.toChars(c), 0, Character.charCount(c));
		}
	}

	/**
	 * Writes a part of a char[] to the outputstream.
	 * @param		writeMe	the char[] to be written
	 * @param		off		specified offset
	 * @param		len		specified length
	 * @throws		IOException		if invalid surrogate characters are provided
	 */
	public void write(char[] writeMe, int off, int len) throws IOException {
		// One caveat: the writeMe.length() might be shorter than (off+len)
		int total = ((writeMe.length < (off+len)) ? writeMe.length : (off+len) );

		// The same clamping and surrogate rules apply as in the String overload.
		int c;
		for (int i=off; i<total; i++) {
			// For invalid surrogate characters, this throws an IOException
			// Bear in mind that TWO characters configure ONE codepoint
			c = (int)writeMe[i];
			if ((c >= 55296) && (c <= 57343)) {
				if ((c >= 55296) && (c <= 56319)) {
					i++;
					if (i>=total)
						throw new IOException("invalid surrogate");
					int ix = (int)writeMe[i];
					if ((ix<56320) || (ix>57343) )
						throw new IOException("invalid surrogate");
					c = (((c - 55296) * 0x400) + (ix - 56320)) + 0x10000;
				} else
					throw new IOException("invalid surrogate");
			}
			// For non-mapped characters, do normal write, otherwise substitute
			ByteArrayInputStream sour = (ByteArrayInputStream)m_map.get(new Integer(c));
			if (sour!=null) {
				super.flush();
				int dum = sour.read();
				while (dum!=-1) {	// write out the chars
					m_out.write(dum);
					dum = sour.read();
				}
				sour.reset();
			} else
				super.write(Character.toChars(c), 0, Character.charCount(c));
		}
	}
	
	/**
	 *	Writes the current mapping to a binary file, which can be loaded later.
	 *	@param filename the path and filename including extension of the binary
	 *		file to write to
	 */
	public void writeMappingToFile(String filename) {
		try {
			// Exceptions are printed, not rethrown, so callers cannot tell whether the file was
			// written.
			FileOutputStream mos = new FileOutputStream(filename);
			try {
			ObjectOutputStream oos = new ObjectOutputStream(mos);
			
			//Save all mappings, use loadMappingFromFile to reconstruct the mapping
			Enumeration en = m_map.keys();
			while (en.hasMoreElements()) {
				Integer currentKey = (Integer)en.nextElement();
				oos.writeObject(currentKey);	//Write the key
				//Write the byte[]
				ByteArrayInputStream bais = (ByteArrayInputStream)m_map.get(currentKey);
				int length = 0;
				// Counting reads the stream to its end; reset() then rewinds it so the bytes can
				// be written out and the mapping still used afterwards.
				while (bais.read() != -1) {
					length++;
				}
				oos.writeObject(new Integer(length));	//Write length first !!
				bais.reset();
				for (int i=0; i<length; i++) {
					oos.writeObject(new Integer(bais.read()));
				}
				bais.reset();
			}
			// This is the terminator loadMappingFromFile stops at, so it must come after every
			// entry.
			oos.writeObject(new Integer(-1));	//Termination flag..
			
			oos.flush();
			oos.close();
			} finally {
				mos.close();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
