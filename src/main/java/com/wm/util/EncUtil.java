package com.wm.util;

import com.wm.lang.xml.token.WmDocReaderHtmlScanner;
import com.wm.lang.xml.token.WmDocReaderXmlScanner;
import com.wm.net.UTF8Utility;
import com.wm.util.resources.UtilExceptionBundle;
import com.wm.util.text.Normalizer;
import com.wm.util.text.NormalizerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import javax.mail.internet.MimeUtility;

/**
 * <p>This class provides static utility methods for performing common tasks having
 * to do with Strings and conversion among supported encodings.
 *
 * <p>The encoding settings are read from system properties. If no property value
 * exists, the following defaults apply:
 * <table border=1>
 * <tr><td><b>Property</b></td><td><b>Default Value</b></td></tr>
 * <tr><td><i>watt.server.fileEncoding</i></td><td><i>value of <code>file.encoding</code> property</i></td></tr>
 * <tr><td><i>watt.server.logEncoding</i></td><td><i>value of <code>file.encoding</code> property</i>
 * (UTF8 for log files)</td></tr>
 * <tr><td><i>watt.server.netEncoding</i></td><td>UTF8
 * (<code>file.encoding</code> for URL encoding)</td></tr>
 * </table>
 */
public class EncUtil
{
    // default property settings
    public static final String WATT_FILE_ENCODING = "watt.server.fileEncoding";
    public static final String WATT_NET_ENCODING = "watt.server.netEncoding";
    public static final String WATT_LOG_ENCODING = "watt.server.logEncoding";
    public static final String SYSTEM_FILE_ENCODING = "file.encoding";

    // internal default types
    public static final int FILE_ENCODING = 0;
    public static final int NET_ENCODING = 1;
    public static final int LOG_ENCODING = 2;
    public static final int URL_ENCODING = 3;
    public static final int LOG_FILE_ENCODING = 4;
    public static final String UTF8 = "UTF8";
    public static final String UNICODE = "Unicode";

    // for normalizing strings
    static Normalizer normalizer = NormalizerFactory.getInstance();

    /**
     * Takes a unicoded string and decodes the unicodes into letters.
     * For example, '&#92;u9322' becomes '錢'. This can be
     * very handy for special types of conversions. Combine with
     * normalize() to provide a very improved mechanism for
     * dealing with Chinese/Japanese characters.
     * @param content the unicoded string.
     * @see com.wm.util.EncodingNames
     */
    public static String decodeUnicode(String content)
    {
        // Null or empty input yields an empty string, never null.
        if (content == null || content.length() == 0)
            return new String();
        StringBuffer ret = new StringBuffer();

        StringCharacterIterator it = new StringCharacterIterator(content);

        for (char ch = it.first() ; ch != CharacterIterator.DONE; ch = it.next())
        {
            // If the character is a backslash, check to see if it's a unicode.
            if (ch == '\\')
            {
                // Reads the character after the backslash; anything other than 'u' is written back
                // with the backslash.
                ch = it.next();
                if (ch == 'u')
                {
                    // A unicode was found, so check for 4 decent hex values
                    // representing a character.
                    StringBuffer code = new StringBuffer();

                    for (int i = 0; i < 4; i++)
                    {
                        ch = it.next();
                        if(ch == (char) 0xFFFF)
                        {
                            // We've reached the end of the iterator, so
                            // cleanup and return.
                            return ret.toString();
                        }
                        code.append(ch);
                    }

                    Character c = getUnicodeChar(code.toString());
                    if(c != null)
                    {
                        ret.append(c.charValue());
                    }
                    else
                    {
                        // We do not have a valid unicode so just append the
                        // slash and 'u' to the buffer and check the next
                        // character.
                        ret.append("\\u" + code.toString());
                    }
                }
                else
                {
                    // Just a regular slash so add it to the buffer.
                    ret.append('\\');
                    if (ch == CharacterIterator.DONE)
                        break;
                    ret.append(ch);
                }
            }
            else
            {
                ret.append(ch);
            }
        }

        return ret.toString();
    }

    /**
     * Given a file, this method will attempt to discover the encoding used in the file.
     * @param file the <b>instance</b> of <code>java.io.File</code> to test.
     * @return the name of the detected encoding or null if undectectable.
     * @see com.wm.util.EncodingNames
     */
    public static String detectEncoding(File file)
    {
        // first, try to see if UTF8
        if (testEncoding(file, UTF8))
            return UTF8;

        // next, try to see if default
        if (testEncoding(file, MimeUtility.getDefaultJavaCharset()))
            return MimeUtility.getDefaultJavaCharset();

        // finally, detect if Unicode
        if (testEncoding(file, UNICODE))
            return UNICODE;

        // couldn't detect, return null
        return null;
    }

    /**
     * Given a byte array, this method will attempt to discover the encoding used in it:
     * Unicode if it starts with a Unicode byte order mark, UTF8 if it can be read as UTF8,
     * otherwise the default Java charset.
     * @param b byte array that needs to be checked.
     * @return String (UTF8, Unicode, or default) which represents the encoding type of the dataset.
     * @see com.wm.util.EncodingNames
     */
    public static String detectEncoding(byte[] b) {
        // The byte order mark check runs before the UTF8 check; b must not be null, because
        // isUnicode reads its length.
        if (isUnicode(b))
            return(new String(UNICODE));
        else if (isUTF8(b))
            return(UTF8);
        else
            return(MimeUtility.getDefaultJavaCharset());
    }

    /**
     * Encodes a java string into code points, each code residing on 4 characters,
     * following the convention '&#92;u0000' to '&#92;uFFFF'. Characters below 256
     * are kept as they are. This can be very handy
     * for special types of conversions.
     * @param content the string to encode
     * @see com.wm.util.EncUtil#decodeUnicode(java.lang.String)
     */
    public static String encodeUnicode(String content) 
    {
    	if (content == null || content.length() == 0)
    		    return "";
    	StringBuffer ret = new StringBuffer();

    	StringCharacterIterator it = new StringCharacterIterator(content);

    	for (char ch = it.first() ; ch != CharacterIterator.DONE; ch = it.next())
    	{
    		// Characters below 256 stay literal, so this is not a full escape; decodeUnicode still
    		// reverses it.
    		if(ch>=256) {
    			ret.append("\\u");
    			String hex = Integer.toHexString((int)ch);
    			while(hex.length()<4)
    				hex = new StringBuffer("0").append(hex).toString();	
    			ret.append(hex);
    		} else 
    			ret.append(ch);
    	}

    	return ret.toString();
    }
    /**
     * Converts some full-width or Asian punctuation characters back to the
     * character usually intended: the ideographic full stop becomes a full-width
     * full stop, the katakana prolonged sound mark becomes '-' and the full-width
     * semicolon becomes ';'.
     *
     * <p>Note: This method <strong>does not</strong> normalize the string - that functionality
     * is provided by the normalize() function.
     * @param content the string that needs to be tested for "race cases."
     * @return The new string with the character case expected.
     * @see com.wm.util.EncUtil#normalize(java.lang.String)
     * @see com.wm.util.EncUtil#decodeUnicode(java.lang.String)
     * @see com.wm.util.EncUtil#encodeUnicode(java.lang.String)
     */
    public static String fixRaceCases(String content) {
        // content must not be null.
        char []cont = content.toCharArray();
        boolean found = false;
        for(int x = 0; x < content.length(); x++) {
        	if(cont[x]==(char) 0x3002) {	// 。
        		found = true;
        		cont[x] = '．';
        	} else
        		if(cont[x]==(char) 0x30fc) {	// ー
        			found = true;
        			cont[x] = '-';
        		} 
        		else
        			if(cont[x]==(char)0xff1b) { // ；
        				found = true;
        				cont[x] = ';';
        			}                		
        }

        // An unchanged input returns the same String instance.
        if (found)
            content = new String(cont);
        return content;
    }

    /**
     * Returns the byte representation for a string, given the type of encoding.
     * If the type of encoding does not exist, <code>getBytes()</code> is invoked.
     * This method
     * is used to convert strings between encoding types when the encoding types
     * have already been established.
     * @param type the encoding type.
     * @param payload the string.
     */
    public static final byte[] getBytes(int type, String payload)
    {
        // getEncoding returns null when file.encoding is unset, or when the property is empty or
        // "autodetect", which getJavaName maps to null.
        String mime = getEncoding(type);

        if (mime == null)
            return payload.getBytes();

        // An unsupported encoding name does not fail the call; the stack trace is printed and the
        // platform default is used.
        try {
            return payload.getBytes(mime);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return payload.getBytes();
        }
    }

    /**
     * Returns the encoding of the given document.
     * @param content char[] containing the document to test.
     * @param xml determines XML parsing or HTML parsing if true or false, respectively.
     * @return String the name of the encoding, or null if not found/available.
     * @see com.wm.util.EncodingNames
     */
    public static String getDocEncoding(char[] content, boolean xml)
    {
        if(content == null)
            return null;

        String enc = null;

        if(xml) {
            WmDocReaderXmlScanner docReader = new WmDocReaderXmlScanner();
            for(int i=0; i<content.length; i++) {
                // Whitespace is passed to the scanner except where it sits right next to '=', so
                // `encoding = "x"` reaches it as `encoding="x"`. The i<=5 and last-index tests
                // also keep content[i-1] and content[i+1] inside the array.
                if((!Character.isWhitespace(content[i]))||
                (i<=5)||
                (i>=(content.length-1))||
                ((content[i-1]!='=')&&(content[i+1]!='='))) {
                    // The scanner returns non-null once it has found the declaration, which ends
                    // the scan early.
                    enc = docReader.process(content[i]);
                    if(enc != null)
                        break;
                }
            }
        }
        else {
            WmDocReaderHtmlScanner docReader = new WmDocReaderHtmlScanner();
            for(int i=0; i<content.length; i++) {
                if((!Character.isWhitespace(content[i]))||
                (i<=5)||
                (i>=(content.length-1))||
                ((content[i-1]!='=')&&(content[i+1]!='='))) {
                    enc = docReader.process(content[i]);
                    if(enc != null)
                        break;
                }
            }
        }

        // An empty declared encoding is reported the same as no declaration.
        if(enc != null && enc.equals("")) {
            enc = null;
        }

        return enc;
    }

    /**
     * Returns the name of the encoding type of the <code>int</code> passed
     * to the method. If no property is set (and no default applies), the
     * value of the <code>file.encoding</code> property is returned.
     * @param type the encoding type:<br>
     * <code>FILE_ENCODING</code> - <i>watt.server.fileEncoding</i><br>
     * <code>LOG_ENCODING</code> - <i>watt.server.logEncoding</i><br>
     * <code>NET_ENCODING</code> - <i>watt.server.netEncoding</i>, UTF8 by default<br>
     * <code>URL_ENCODING</code> - <i>watt.server.netEncoding</i><br>
     * <code>LOG_FILE_ENCODING</code> - <i>watt.server.logEncoding</i>, UTF8 by default
     */
    public static final String getEncoding(int type)
    {
        String enc = null;
        // Only NET_ENCODING and LOG_FILE_ENCODING default to UTF8. URL_ENCODING reads the same
        // property as NET_ENCODING but falls back to file.encoding. Unknown type values also fall
        // back to file.encoding.
        switch(type)
        {
            case FILE_ENCODING:
                enc = System.getProperty(WATT_FILE_ENCODING);
                break;

            case NET_ENCODING:
                enc = System.getProperty(WATT_NET_ENCODING);
                if (enc == null)
                    enc = UTF8;
                break;

            case LOG_ENCODING:
                enc = System.getProperty(WATT_LOG_ENCODING);
                break;

            case URL_ENCODING:
                enc =  System.getProperty(WATT_NET_ENCODING);
                break;
            case LOG_FILE_ENCODING:
                enc =  System.getProperty(WATT_LOG_ENCODING);
                if (enc == null)
                    enc = UTF8;
                break;
        }

        // The file.encoding value is returned as is, without passing through EncodingNames.
        if (enc == null) return System.getProperty(SYSTEM_FILE_ENCODING);

        /*
         * do jdk encoding names conversion
         */
        enc = EncodingNames.getJavaName(enc);

        return enc;
    }

    /**
     * Returns the byte representation for a string in the file encoding.
     * This is used to write strings out to files.
     * If the property does not exist, <code>getBytes()</code> is invoked.
     * @param payload the string.
     * @see com.wm.util.EncUtil#getFileString
     */
    public static final byte[] getFileBytes(String payload) {
        return getBytes(FILE_ENCODING, payload);
    }

    /**
     * Returns the name of the file encoding.
     */
    public static final String getFileEncoding() {
        return getEncoding(FILE_ENCODING);
    }

    /**
     * Given a <code>java.io.File</code>, the code will attempt
     * to open and load the file into a string, handling conversion
     * from encoding type to encoding type. If the encoding is
     * invalid or undetectable, an exception is thrown.
     * @param file <code>java.io.File</code>
     * @exception java.io.IOException
     * @see com.wm.util.EncUtil#getFileString(java.io.File, java.lang.String)
     * @see com.wm.util.EncUtil#getFileBytes
     */
    public static final String getFileString(File file) throws IOException {
        return getFileString(file, null);
    }

    /**
     * Given a <code>java.io.File</code>, the code will attempt
     * to open and load the file into a string, handling conversion
     * from encoding type to encoding type (if given). If the encoding is
     * invalid or undetectable, an exception is thrown.
     * @param file <code>java.io.File</code>
     * @param encoding the input stream encoding (or null to detect it).
     * @exception java.io.IOException
     * @see com.wm.util.EncUtil#getFileString(java.io.File)
     * @see com.wm.util.EncUtil#getFileBytes
     */
    public static final String getFileString(File file, String encoding) throws IOException
    {
        // read in the file
        FileInputStream fis = new FileInputStream(file);
        // The whole file is buffered before any encoding check. detectEncoding and testEncoding
        // then open and read the file again.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte []buf = new byte[8192];
        int len = 0;
        while ((len = fis.read(buf)) > 0)
            baos.write(buf, 0, len);
        baos.flush();
        fis.close();

        // read file encoding
        if (encoding == null)
        {
            // Detection tries UTF8, then the default Java charset, then Unicode. An undetectable
            // file raises UNKNOWN_ENCODING with the file name.
            encoding = detectEncoding(file);
            if (encoding == null)
                throw new LocalizedIOException(
                    UtilExceptionBundle.class,
                    UtilExceptionBundle.UNKNOWN_ENCODING,
                    "",
                    file.getName());
        }
        else if (!testEncoding(file, encoding))
        {
            // A caller-supplied encoding that fails to decode the file raises INVALID_ENCODING
            // with the encoding and the file name.
            String [] subs = { encoding, file.getName() };
            throw new LocalizedIOException(
                UtilExceptionBundle.class,
                UtilExceptionBundle.INVALID_ENCODING,
                "",
                subs);
        }

        String ret = null;
        byte[] b = baos.toByteArray();
        // Converts the MIME charset name to the Java name before decoding.
        ret = new String(b, MimeUtility.javaCharset(encoding));
        return ret;
    }

    /**
     * Translates from the <i>file encoding</i> to a string.
     * This is used to read strings from files.
     * @param payload the input byte array
     * @see com.wm.util.EncUtil#getFileBytes
     */
    public static final String getFileString(byte[] payload) {
        return getString(FILE_ENCODING, payload);
    }

    /**
     * Returns the byte representation for a string in the log encoding.
     * This is used to write log entries.
     * If the property does not exist, <code>getBytes()</code> is invoked.
     * @param payload the string.
     * @see com.wm.util.EncUtil#getLogString
     */
    public static final byte[] getLogBytes(String payload) {
        return getBytes(LOG_ENCODING, payload);
    }

    /**
     * Returns the name of the log encoding.
     */
    public static final String getLogEncoding() {
        return getEncoding(LOG_ENCODING);
    }

    public static final String getLogFileEncoding() {
        return getEncoding(LOG_FILE_ENCODING);
    }

    /**
     * Translates from the <i>log encoding</i> to a string.
     * This is used to read log entries (strings) from files.
     * @param payload the input byte array
     * @see com.wm.util.EncUtil#getLogBytes
     */
    public static final String getLogString(byte[] payload) {
        return getString(LOG_ENCODING, payload);
    }

    /**
     * Returns the byte representation for a string in the network encoding.
     * This is used to write strings to the network.
     * If the property does not exist, <code>getBytes()</code> is invoked.
     * @param payload the string.
     * @see com.wm.util.EncUtil#getNetString
     */
    public static final byte[] getNetBytes(String payload) {
        return getBytes(NET_ENCODING, payload);
    }

    /**
     * Returns the name of the network encoding.
     */
    public static final String getNetEncoding() {
        return getEncoding(NET_ENCODING);
    }

    /**
     * Translates from the <i>network encoding</i> to a string.
     * This is used to read strings from the network.
     * @param payload the input byte array
     * @see com.wm.util.EncUtil#getNetBytes
     */
    public static final String getNetString(byte[] payload) {
        return getString(NET_ENCODING, payload);
    }

    // return the type of URL encoding
    public static final String getURLEncoding() {
        return getEncoding(URL_ENCODING);
    }

    /**
     * Translates from a specific encoding to a string.
     * @param type the encoding type
     * @param payload the input byte array
     * @see com.wm.util.EncUtil#getBytes
     */
    public static final String getString(int type, byte[] payload)
    {
        String enc = getEncoding(type);

        if (enc == null)
            return new String(payload);

        try {
            return new String(payload, enc);
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            return new String(payload);
        }
    }

    /**
     * Returns the string equivalent to the input stream.
     * @param is <code>InputStream</code>
     */
    public static final String getString(InputStream is)
    {
        // Reads the stream to its end but never closes it; that is left to the caller.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte []buf = new byte[8192];
        String ret;
        try
        {

            int len = 0;

            while ((len = is.read(buf)) > 0)
                baos.write(buf, 0, len);

            byte [] b = baos.toByteArray();
            // The charset is taken from the bytes themselves: Unicode byte order mark, then UTF8,
            // then the default Java charset.
            ret = new String(b, detectEncoding(b));

            b = null;
            baos = null;
            return ret;
        }
        catch (Exception ex)
        {
            // Any read or decode failure yields null instead of an exception.
            ret = null;
        }

        return ret;
    }

    /**
     * Will take a byte array and convert it to string using the platform's
     * default character encoding.
     * @param b a byte array.
     * @return String the byte array converted into a String, or null if it could not be converted
     * @see com.wm.util.EncUtil#getString(byte[], java.lang.String)
     * @see com.wm.util.EncodingNames
     */
    public static String getString(byte[] b) {
        return getString(b,null);
    }

    /**
     * Will take a byte array and convert it to string using the given character
     * encoding. If 'enc' is null, the platform's default character encoding is used.
     * For UTF8, null is returned if the bytes are not valid UTF8.
     * @param b a byte array.
     * @param enc the encoding to use for converting bytes to string.
     * @return String the byte array converted into a String using the parameter.
     * @see com.wm.util.EncodingNames
     */
    public static String getString(byte[] b, String enc) 
    {
        // Null input gives null; empty input gives an empty string, whatever enc is.
        if (b == null)
            return null;

        if (b.length == 0)
            return new String();

        // The name goes through getJavaName, so "utf-8" and "UTF8" both take this strict path.
        // Bytes that fail UTF8Utility.isUTF8 give null.
        if(UTF8.equalsIgnoreCase(EncodingNames.getJavaName(enc))) {
        	if (UTF8Utility.isUTF8(b)) {
            	try {
            		return(new String(b,UTF8));
            	}
            	catch(UnsupportedEncodingException ex) {
            		return(null);
            	}
            }
            return(null);
        }

        try {
            int bufsize;
            // The char buffer is at most 8192 and never larger than the byte count, because
            // decoding never yields more chars than input bytes.
            if (b.length < 8192)
                bufsize = b.length;
            else
                bufsize = 8192;

            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            InputStreamReader isr;
            if(enc!=null)
                isr = new InputStreamReader(bais,enc);
            else
                isr = new InputStreamReader(bais);
            CharArrayWriter out = new CharArrayWriter();
            int offset = 0;
            char[] cb = new char[bufsize];
            char[] chararray;
            int bytesread;
            while((bytesread=isr.read(cb,offset,bufsize))!=-1)
                out.write(cb,offset,bytesread);
            chararray = out.toCharArray();
            return new String(chararray);
        }	
        catch(Exception ex){
            // An unsupported enc name or a read failure gives null.
            return null;
        }
    }

    /*
     * Changes a 4-digit hex value into a character, or returns null
     * if the value is not valid hex.
     */
    private static Character getUnicodeChar(String unicode)
    {
        Character ret = null;
        try
        {
            char a = (char) ((Integer.parseInt(unicode.substring(0,2),16)) & 0xFF);
            char b = (char) ((Integer.parseInt(unicode.substring(2),16)) & 0xFF);
            char c = (char) ((a << 8) | b);

            ret = new Character(c);
        }
        catch(Exception e) {}

        // Null when the text is not hex, as the NumberFormatException is swallowed.
        return ret;
    }

    // Check if ASCII
    public static boolean isAscii(File file)
    {
        boolean ret = true;

        FileInputStream fis = null;

        try {
            // Any byte with the high bit set counts as non-ASCII. A missing or unreadable file
            // also returns false.
            fis = new FileInputStream(file.getCanonicalPath());
            byte []buf = new byte[8192];
            int len = 0;

            while ((len = fis.read(buf)) > 0)
                for (int i = 0; i < len; i++)
                    if (buf[i] < 0 || buf[i] > 127) {
                        ret = false;
                        // Leaves only the inner loop; the rest of the file is still read, but ret
                        // stays false.
                        break;
                    }

            return ret;
        } catch (Exception ex)
        {
            ret = false;
        }
        finally {
            try
            {
                if (fis != null)
                fis.close();
            }
            catch (Exception ex) { }
        }

        return ret;
    }

    public static boolean isAscii(String string)
    {
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            if ((c & 0xFF00) != 0)  // high bytes must be 0
                return false;
            byte b = (byte)(c & 0x00FF);
            if (b < 0 || b > 127) // ascii characters between 0 and 127
                return false;
        }
        return true;
    }

    /**
     * Checks if a file contains UTF8 characters.  If there is an error while
     * reading, we default to returning true.
     * @param file the file to check.
     * @return true if UTF8 or an error occurs, false if the file does not exist or is not UTF8.
     */
    public static boolean isUTF8(File file) {
        // A missing file gives false.
        boolean ret = false;
        BufferedInputStream bis = null;

        try {
            if(file.exists()) {
                bis = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4092];
                int amount_read = 0;

                // The chunks are joined before the check, so a sequence split across two chunks
                // is seen whole.
                while((amount_read=bis.read(buf,0,4092))!=-1)
                    bos.write(buf,0,amount_read);
                if(!UTF8Utility.isUTF8(bos.toByteArray()))
                    return(false);
            }
            else
                return(false);
        }
        catch(Exception ex) {
            // Any exception while reading counts as UTF8, as documented.
            return(true);
        }
        finally {
            try {
                if (bis != null)
                    bis.close();
            }
            catch (IOException ex) { }
        }
        return(true);

    }

    /**
     * Checks if a byte array is UTF8: either it starts with a UTF8 byte order mark
     * or it can be read as UTF8.
     * @param b the byte array we are inspecting
     * @return true if the byte array is UTF8, false if not or if it is null
     */
    public static boolean isUTF8(byte[] b) {
    	// do a quick check for UTF8-BOM
		if(b==null)
			return(false);

    	// The UTF8 byte order mark short-circuits the decode. At least three bytes are needed, so
    	// a lone mark qualifies.
    	if(b.length>2) {
    		if(((b[0]&0xFF)==0xEF)&&((b[1]&0xFF)==0xBB)&&((b[2]&0xFF)==0xBF)) {
                return(true);
    		}
    	}
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
            InputStreamReader isr;
            // A decoder of its own reports malformed input instead of replacing it.
            isr = new InputStreamReader(bais, java.nio.charset.Charset.forName("UTF8").newDecoder());
            int offset = 0;
            int bufsize = 8192;
            char[] cb = new char[bufsize];
            int bytesread = 0;
            while((bytesread=isr.read(cb,offset,bufsize))!=-1)
                ;
        	return(true);
		}
		catch(Exception ex) {
			// false only when reading throws.
			return(false);
		}		
    }

    public static boolean isUnicode(byte[] b)
    {
        // Either byte order of the Unicode mark is accepted. At least three bytes are needed, and
        // b must not be null.
        if (b.length > 2)
            if ((((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)))
                return true;
        return false;
    }

    /**
     * Demonstrates that 0x7F, the top ASCII value, is accepted.
     */
    public static void main(String[] argv)
    {
        String str = "\u007f";
        if (EncUtil.isAscii(str)) System.out.println("Is ascii");
        else System.out.println("Is not ascii");
    }

    /**
     * Normalizes the string with the configured normalizer.
     * @param content the string that needs to be normalized.
     * @return the normalized string, or "" if the string is null or empty.
     * @see com.wm.util.EncUtil#fixRaceCases(java.lang.String)
     * @see com.wm.util.EncUtil#decodeUnicode(java.lang.String)
     * @see com.wm.util.EncUtil#encodeUnicode(java.lang.String)
     */
    public static String normalize(String content)
    {
        // Null or empty input returns "" without reaching the normalizer.
        if (content == null || content.length() == 0)
            return "";
        return normalizer.normalize(content);
    }

    /**
     * Will try to read all bytes in a file using an arbitrary encoding.
     * Will return true if it was able to read all the bytes, false if
     * reading failed. The assumption here is that if it can convert all
     * the bytes, and we know the source is not binary, it is a valid encoding.
     * @param file <code>java.io.File</code> instance to test.
     * @param encoding the Java encoding (alias) to test.
     * @see com.wm.util.EncodingNames
     */
    public static boolean testEncoding(File file, String encoding)
    {
        // true when the whole file decodes without an exception. A missing file or an unknown
        // charset name gives false.
        boolean ret = true;
        InputStreamReader isr = null;
        try
        {
            isr = new InputStreamReader(new FileInputStream(file),
                java.nio.charset.Charset.forName(MimeUtility.javaCharset(encoding)).newDecoder());
            char [] b = new char[8192];

                while (isr.read(b) > 0)
                ;
        }
        catch (Exception ex)
        {
            ret = false;
        }
        finally
        {
            try
            {
                // The reader is always closed here, also closing the file stream beneath it.
                if (isr != null)
                    isr.close();
            }
            catch (Exception ex) { }
        }

        return ret;
    }
}
