package com.wm.lang.xml;

import com.wm.util.EncodingNames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Utility methods for detecting the encoding of XML documents
 * and loading documents from a url.
 *
 */
public class XmlUtil {
 
	/**
	 * get the "Java" encoding identifier (can be passed to
	 * new String(bytes, encoding), for example) for an XML
	 * document in an <code>InputStream</code>
	 * to determine the encoding that was used to write
	 * the document. If no encoding can be found, the
	 * default of <code>UTF8</code> will be returned.
	 * The stream is closed afterwards.
	 * 
	 * @param anXmlInputStream an XML document to read
	 * 
	 * @return the encoding used to write the document
	 */
    public static final String getEncodingJavaName(InputStream anXmlInputStream) throws IOException {
    	
    	String result = null;
    	PushbackInputStream s = null;
    	
    	try {
    	    // The pushback buffer must hold the 64 bytes that getEncodingSpec reads and unreads; a
    	    // smaller buffer would make unread throw.
    	    s = new PushbackInputStream(anXmlInputStream, 8192);
    	    result = EncodingNames.getJavaName(XmlUtil.getEncodingSpec(s));
    	} finally {
    	    if (s != null) s.close();
    	}
    	
    	// Falls back to UTF8 whenever the lookup yields null.
    	if (result == null) {
    	    result = "UTF8";
    	}
    	
    	return result;
    }
    
/**
 * Peeks at the optional encoding attribute within an XML
 * declaration to determine its encoding name. The bytes read
 * are pushed back onto the stream.
 *
 * @param	in	stream to examine
 * @return	encoding name or <code>null</code>.
 */
 
    public static String getEncodingSpec(PushbackInputStream in) {

		final String encodingNameStart = "encoding=";
		int i1, i2 ;                                   
		char quot;

		byte ba[] = new byte[64]; // best worst case guess
		String s;

		try {
			// A single read may return fewer than 64 bytes. If the declaration is cut off, the
			// method returns null.
			int len = in.read(ba, 0, ba.length); // read up to 64 bytes
			if (len <= 0) {
				return null;
			}
			// The bytes are pushed back before any check, so after a successful read the caller's
			// stream still starts at its first byte on every return path.
			in.unread(ba, 0, len);
			s = new String(ba, 0, len, "ASCII"); // ASCII is only good guess
		} catch (UnsupportedEncodingException exc) {
			return null;
		} catch (IOException exc2) {
			return null;
		}

		// byte order mark of a UTF-16 document
		if((ba[0] & 0x000000FF) == 0xFF && (ba[1] & 0x000000FF) == 0xFE ||
               (ba[0] & 0x000000FF) == 0xFE && (ba[1] & 0x000000FF) == 0xFF)      
			return "Unicode";    
    
		//Get the encoding name
		i1 = s.indexOf(encodingNameStart);

		// Only the exact text encoding= followed directly by a quote is recognized. With
		// whitespace around the = sign, null is returned.
		if (i1 == -1) return null;    
		i1 += encodingNameStart.length();
		if (i1 >= s.length()) return null;
		quot = s.charAt(i1);

		if (quot != '"' && quot != '\'')
			return null;

		i1++;
		// The closing quote must be the same kind as the opening one.
		i2 = s.indexOf(quot, i1);

		if (i2 == -1) return null;

		return s.substring(i1, i2);
	}

static public void main(String argv[]) {
	// For this input the method prints result="EUC-JP".
	String xml = "<?xml version=\"1.0\" encoding=\"EUC-JP\"?><tag1>text<\tag1>";
	byte ba[] = xml.getBytes();
	
	PushbackInputStream pbis = 
			new PushbackInputStream(new ByteArrayInputStream(ba), 64);
		
	String result = XmlUtil.getEncodingSpec(pbis);
	
	System.out.println("result=\"" + result + "\"");
}			
		
	/**
	 * read an HTML or XML document from the specified url and return
	 * it as a fully loaded document.
	 * 
	 * @param htmlOrXmlUrl the url to read
	 * @return the loaded document
	 */
	public static final Document urlToDocument(String htmlOrXmlUrl) 
		throws 	IOException, 
				WMDocumentException {

		// The url is opened twice: once to detect the encoding (that stream is closed), then again
		// for the parse.
		if (htmlOrXmlUrl == null) {
			throw new IllegalArgumentException();
		}
		
		//read and close the stream for this url just to get 
		//the correct encoding
		String encoding = 
			XmlUtil.getEncodingJavaName(
				Document.getHostServices().getInputStream(htmlOrXmlUrl));
	
		//*now* create the real document
		Document result = new Document(
										Document.getHostServices().getInputStream(htmlOrXmlUrl), 
										htmlOrXmlUrl, 
										encoding, 
										true,
										true);
						
		result.completeLoad(); 
		return result;
	}

}
