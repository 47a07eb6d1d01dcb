package com.wm.g11n.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ResourceBundle;

/**
 * This class has a collection of static methods to deal with encoding, including
 * charset, CR/LF and ASCII-only tools.
 * 
 */
public class encodingUtils {
	/**
	 * Returns the available charsets; currently always returns null.
	 */
	public static Object [] getAvailableCharsets() {
	
		return null;
		
		
	}
	
	/**
	 * Returns a fixed number of bytes in the given encoding.
	 * If the number of bytes requested breaks a character in half, fill out that
	 * segment with a whitespace.
	 * @throws java.io.IOException
	 * @param s		input string
	 * @param encoding	encoding charset to use on returned byte string
	 * 
	 **/
	public static byte [] getBytesFixedLen(String s, String encoding, int len) throws IOException {
		// Encodes one char at a time so the byte count after each is known. Example from main: "a"
		// plus five fullwidth characters in SJIS is 1 + 2×5 = 11 bytes. With len 9 the result
		// keeps "a" and four of them, 9 bytes. With len 8 it keeps three, 7 bytes, and pads one
		// space.
		ByteArrayOutputStream baos;
		StringCharacterIterator sci;
		OutputStreamWriter osw;
		char c;
		int last;

		try {
			baos = new ByteArrayOutputStream();
			sci = new StringCharacterIterator(s);
			osw = new OutputStreamWriter(baos,encoding);
		}
		catch (UnsupportedEncodingException e) {
			throw(new IOException());
		}

		try {
			last = sci.getBeginIndex() - 1;  // set our starting point

			// iterate through our string
			for (c=sci.first(); (baos.size() <= len) && (c != CharacterIterator.DONE); c=sci.next()) {
				osw.write(c);
				// The flush makes baos.size() include the bytes of the char just written.
				osw.flush();
				// last is the index of the last char whose bytes still fit.
				if (baos.size() <= len) { last = sci.getIndex(); }  // immediately after last character counted
			}

			// if we've gotten too many bytes
			if (baos.size() > len) {
				// backup to last character counted without breaking it
				baos.reset();
				osw.write(s, 0, 1+last);
				osw.flush();
			}

			// now add trailing whitespace to fill out the required length

			while (baos.size() < len) {
				osw.write(0x20);
				osw.flush();
			}
		}
		catch (IOException e) {
			throw(new IOException(e.getLocalizedMessage()));
		}

		return(baos.toByteArray());
	}
	
	/**
	 * Each byte becomes its last two hex digits plus a space. Negative bytes sign-extend, so -128
	 * gives "ffffff80" and prints "80". Values below 16 get a leading space, so 10 prints " a".
	 */
	public static String getByteVals(byte [] b) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < b.length; i++) {
			String hex = Integer.toHexString((int)b[i]);
			if (hex.length() < 2) {hex = " " + hex; }
			if (hex.length() > 2) { hex = hex.substring(hex.length()-2); }
			sb.append(hex);
			sb.append(' ');
		}
		return(sb.toString());
	}
	
	/** Writes a text string to a file.
  * @throws java.io.IOException
  * @param String s - string to be written
  * @param String f - File to open
  * @param String enc - encoding string to use
  */
	public static void writeFile(String f, String s, String enc) throws IOException {
		
		FileOutputStream fout;
		BufferedWriter writ;
		
		// A null path writes nothing and returns normally, and a null encoding means UTF-8. s must
		// not be null.
		if ( f == null) { return; }
		if (enc == null) { enc = "UTF-8"; }
		
		try {
			File curfile;
			curfile = new File(f);
			fout = new FileOutputStream(curfile);
		}
		catch (FileNotFoundException fnf) {
			throw(new IOException(rb.getString("fnf.exception")));
		}
		catch (SecurityException se) {
			throw(new IOException(rb.getString("security.exception")));
		}
		catch (NullPointerException npe) {
			throw(new IOException(rb.getString("nullpointer.exception")));
		}
		
		try {
			BufferedWriter writbuf;
			OutputStreamWriter osw_ak;
			osw_ak = new OutputStreamWriter(fout,enc);
			writbuf = new BufferedWriter(osw_ak);
			writ = writbuf;
		}
		catch (UnsupportedEncodingException e) {
			fout.close();
			throw(new IOException());
		}
		
		try {
			// The writer is flushed and closed before the underlying stream.
			writ.write(s,0,s.length());
			writ.flush();
			writ.close();
			fout.close();
		}
		catch (IOException e) {
			try { fout.close(); } catch (IOException ce) { }
			throw(new IOException(e.getLocalizedMessage()));
		}
		
	}
	
	/** dos2unix converter. Since we're not getting charset info here, 
	* let's assume we're in ISO8859-1
	* @throws java.io.IOException
	* @param byte [] dos - Input array of bytes in DOS format
	*/
	
	public static byte [] dos2unix(byte [] dos) throws IOException {
		ByteArrayOutputStream bois;
		if (dos == null) { return(null); }
		bois = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(dos);
		boolean lastwasreturn = false;
		char unichar;
		
		try {
			// ISO-8859-1 maps each byte to the char of the same value and back, so bytes other
			// than CR pass through unchanged whatever the data's real encoding. CR and LF bytes
			// never occur inside UTF-8 multibyte sequences.
			InputStreamReader isr = new InputStreamReader(bis,"ISO8859_1");
			OutputStreamWriter osw = new OutputStreamWriter(bois,"ISO8859_1");
			
			while (isr.ready()) {
				unichar = (char)isr.read();
				// A CR is held rather than written. An LF after it drops it, and a following
				// character other than LF writes it back first. A CR at the very end is
				// written after the loop.
				if (unichar == '\r') {
					if (lastwasreturn) { osw.write('\r'); }
					lastwasreturn = true;
					continue;
				}
				
				// we know we're not on a return
				
				if (unichar == '\n') {
					lastwasreturn = false;
					osw.write(unichar);
					continue;
				}
				
				// we know we're not on a new line now
				
				if (( lastwasreturn == true ) && (unichar == '\r')) {
					osw.write('\r');
					continue;
				}
				
				// we are not on a return, a newline, nor a cr followed by a cr
				
				if ( lastwasreturn == true ) {
					lastwasreturn = false;
					osw.write('\r');
					osw.write(unichar);
					continue;
				}
				
				lastwasreturn = false;
				osw.write(unichar);
				continue;
			}
			if (lastwasreturn) { osw.write('\r'); }
			
			// get rid of buffer and flush to our output stream
			osw.flush();
			osw.close();
			isr.close();
		}
		catch (UnsupportedEncodingException e) {
			throw(new IOException());
		}
		catch (IOException e) {
			throw(new IOException());
		}
		
		return(bois.toByteArray());
	}
	
	/** unix2dos converter. This works by adding the DOS eol character 
	* to what's already in UNIX format.
	* @throws java.io.IOException
	* @param byte [] unix - input array of bytes in UNIX format.
	*/
	public static byte [] unix2dos(byte [] unix) throws IOException {

		if (unix == null) { return(null); }
		ByteArrayOutputStream bois = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(unix);
		char unichar;

		try {
			InputStreamReader isr = new InputStreamReader(bis,"ISO8859_1");
			OutputStreamWriter osw = new OutputStreamWriter(bois,"ISO8859_1");

			while (isr.ready()) {
				unichar = (char)isr.read();

				// Every LF gets a CR in front, even one already preceded by CR, so "\r\n" becomes
				// "\r\r\n". Input is expected in LF-only form.
				if (unichar == '\n') {
					osw.write('\r');
					osw.write(unichar);
					continue;
				}

				osw.write(unichar);
			}

			// get rid of buffer and flush to our output stream
			osw.flush();
			osw.close();
			isr.close();
		}
		catch (UnsupportedEncodingException e) {
			throw(new IOException());
		}
		catch (IOException e) {
			throw(new IOException());
		}

		return(bois.toByteArray());
	}
	
  
  /** Returns true if a given string is all acsii, false if not. based on Java spec of UTF-8
  * @returns boolean; true if string is entirely composed of ASCII characters
  * @param test String to be tried
  */
	public static boolean isAsciiOnly(String test) {
		try {
			// UTF-8 encodes a char below 0x80 in one byte and any other in more, so equal lengths
			// mean all ASCII. A null string throws NullPointerException.
			byte [] b = test.getBytes("UTF-8");
			if (test.length() != b.length) { return(false); }
			return(true);
		}
		catch (UnsupportedEncodingException e) {
			char [] c = test.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if ((c[i] & 0xFF80) == 0) { return(false); }
			}
		}
		return(true);
	}

  /** Returns true if a given string is printable on the console of the system.
    * This is good to use for informational messages that have been recursively converted.
  * @returns boolean; true if string is printable by the console, false if not.
  * @param test String to be tried
  */
	public static boolean isConsolePrintable(String test) {

		// Round-trips through the platform default encoding. A character it cannot map comes back
		// as a replacement, so the strings differ and false is returned. The size is only an
		// initial capacity.
		int predictedSize = test.length()*4;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(predictedSize);
		OutputStreamWriter osw = new OutputStreamWriter(baos);
		BufferedWriter bw = new BufferedWriter(osw);
		try {
			bw.write(test);
			bw.flush();
		}
		catch (IOException ioe) {
			// A write failure counts as printable.
			return(true);
		}
		String printstring = baos.toString();
		if (printstring.equals(test)) { return(true); }
		return(false);
	}
	
  
  /** Reads a text string from a file.
  * @returns String
  * @param f - String containing full path of File to read
  * @param enc - String containing name of encoding we are to use
  */
	public static String readFile(String f, String enc) {
		
		java.io.InputStream fis = null;
		java.io.InputStreamReader isr_ak;
		java.io.BufferedReader bw;
		StringBuffer sb = new StringBuffer();
		
		// A missing file, unsupported encoding or read error yields null instead of an exception.
		try {
			fis = new FileInputStream(f);
			isr_ak = new InputStreamReader(fis,enc);
			bw = new BufferedReader(isr_ak);
		}
		catch (FileNotFoundException fn) {
			return(null);
		}
		catch (java.io.UnsupportedEncodingException uee) {
			try { fis.close(); } catch (IOException ce) { }
			System.out.println(uee.getLocalizedMessage());
			return(null); 
		}
		
		
		try {
			while (bw.ready()) {
				int i = bw.read();
				sb.append((char)i);
			}
			bw.close();
			fis.close();
		}
		catch (IOException e) {
			try { fis.close(); } catch (IOException ce) { }
			System.out.println(e.getLocalizedMessage());
			return(null);
		}
		return(sb.toString());
	}

  /** Convert text to a form with only ASCII characters.
  * @returns String with non-ASCII characters converted to \\uXXXX escapes
  * @param inputstring - String containing what we are searching
  */
	public static String native2ascii(String inputstring) {
		StringBuffer sb = new StringBuffer();
		int i;
		char [] c = inputstring.toCharArray();
		String s;
		
		for (i = 0; i < c.length; i++) {
			if (c[i] >= 128) {
				s = Integer.toHexString((int)c[i]);
				for (; s.length() < 4; s="0"+s) {}
				sb.append("\\u"+s.toUpperCase()); 
			}
			else {
				sb.append(c[i]);
			}
		}
		
		return(sb.toString());
	}
  
  /** Converts text from ASCII-only to a form with native Java characters.
  * @returns String with \\uXXXX escapes converted to native characters
  * @param inputstring - String containing what we are converting
  */
	public static String ascii2native(String instring) throws IOException {

		// Null or empty input gives "".
		if ((instring == null) || (instring.length() == 0)) { return(""); }

		int stringlen = instring.length();
		StringBuffer sb = new StringBuffer();
		StringCharacterIterator sci = new StringCharacterIterator(instring);

		char c;
		char d;

		for (c = sci.first(); c != CharacterIterator.DONE; c = sci.next()) {

			switch (c) {

				case '\\':
					d = sci.next();

					switch (d) {

						case 'U':
						case 'u':
							int i;
							int c2;
							char c3;

							for (i = c2 = 0; i < 4; i++) {
								c3 = sci.next();
								if (c3 == CharacterIterator.DONE) {
									throw(new IOException());
								}
								int newc2 = Character.digit(c3, 16);
								if (newc2 == -1) { 
									throw(new IOException());
								}
								c2 = c2 * 16 + newc2;
							}

							if (c2 > 65535) { throw(new IOException()); }
							char c4 = (char) c2;

							// Do not allow characters U+fffe, U+ffff and U+fffd
							// TODO: allow surrogate pairs?

							if (((c4 == '\ufffe') || (c4 == '\uffff') || (c4 == '\ufffd'))) {
								throw(new IOException());
							}

							sb.append((char) c2);
							break;

						// A trailing '\' is kept as is, and the loop then ends.
						case CharacterIterator.DONE: // Walked off the end of a line
							sb.append(c);
							c = d;
							break;

						// Other escapes, such as "\n", are copied unchanged as two characters.
						default:
							sb.append(c);
							sb.append(d);
					}
					break;

				default:
					sb.append(c);
			}
		}

		return(sb.toString());

	}
	
	
	
	public static ResourceBundle rb;
	static {
		// If loading fails, the exception is printed and rb stays null.
		try {
			rb = wmResourceBundleLoader.getBundle("com.wm.g11n.resources.encodingUtilsMessages");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
  }

	
	/** Test wrapper */
	public static void main(String [] args)
	{
		String foofile = "foofile";
    
    String foostring = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<moo> \u20ac\u0041\u0300\uFF10\uFF11\u3004</moo>";
    String foofmt = "UTF-8";
    
		byte [] foodos;
		byte [] foounix;
    byte [] foobytes;
    String outstring;
    
    
    try {
      System.out.println("--");
      System.out.println(encodingUtils.getByteVals(encodingUtils.getBytesFixedLen("a\uff10\uff11\uff42\uff43\uff44", "SJIS", 9)));
      System.out.println("00");
      encodingUtils.writeFile(foofile,foostring,foofmt);
      System.out.println("---- starting dos2unix test ---");
      outstring = encodingUtils.readFile(foofile,foofmt);
      System.out.println("file contains: "+outstring);
      foounix = encodingUtils.dos2unix(outstring.getBytes("UTF-8"));
      System.out.println(new String(foounix,"UTF-8"));
      System.out.println("---- now unix2dos ---");
      foobytes = outstring.getBytes("UTF-8");
      System.out.println(foobytes.length + " " + outstring);
      foodos = encodingUtils.unix2dos(foobytes);
      System.out.println(foodos.length);
      System.out.println(new String(foodos,"UTF-8"));
      System.out.println("---- finished dos/unix tests ---");
    }
    catch (IOException ex) {
      System.out.println(rb.getString("test.exception")+ex.getLocalizedMessage());
      System.exit(0);
    }
    
    String natstr = encodingUtils.readFile(foofile,foofmt);
    String ascii = encodingUtils.native2ascii(natstr);
    System.out.println(ascii);
    
    System.out.println("isAsciiOnly should be true = "+encodingUtils.isAsciiOnly(ascii));
    
    try {
    	natstr = encodingUtils.ascii2native(ascii);
			System.out.println(natstr);
		}
		catch (IOException ioex) {
			
		}
    Object [] charsets = encodingUtils.getAvailableCharsets();
    for (int i = 0; i < charsets.length; i++) {
    	System.out.println(charsets[i]);
    }	
    
	}
	
}
