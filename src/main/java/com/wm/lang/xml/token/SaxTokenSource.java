/*
 * Turns a SAX parse into a stream of tokens pushed to a TokenProcessor. The constructor registers
 * this object as the parser's document handler and entity resolver, then runs the whole parse
 * before it returns. Each callback clears and refills one shared Token and passes it to
 * processNextToken, so tokens are processed during the parse rather than pulled through nextToken.
 * Character data is appended to a shared SourceBuffer, and each text token records an offset range
 * into it. Exceptions from the processor leave the callbacks wrapped in SAXException, and the
 * constructor turns them back into TokenException.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.XmlName;
import com.wm.util.Name;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;

/**
* Creates a TokenSource from the the callback-based XML parsing of SAX.
*/
public final class SaxTokenSource
	implements TokenSource, DocumentHandler, EntityResolver
{
	/**
	 * Every callback reuses this one object, so a processor that keeps the reference after
	 * processNextToken returns will see it cleared and overwritten by the next event.
	 */
	Token token = new Token();
	TokenProcessor tp;
	InputSource is;
	SourceBuffer buf = new TrickleBlockInputBuffer();
	/**
	 * Running count of characters written to buf, and so the start offset of the next text token;
	 * it starts at 0 and only grows.
	 */
	int textOffset;
	/**
	 * Scratch object reused to split both element and attribute names into a prefix and a local
	 * part; each use calls setName first and reads the parts right after.
	 */
	XmlName xmlName = new XmlName();


	// ___________________________________________________________


	// ------------------------------------------------
	// Constructors
	// ------------------------------------------------

	  public SaxTokenSource(TokenProcessor tp, InputSource is, Parser parser)
      throws com.wm.lang.xml.token.TokenException
    {
		this.tp = tp;
		this.is = is;
		// These registrations must come before parse(), because the parser calls back into this
		// object, and through it into the processor, while parse(is) is still running.
		tp.setTokenSource(this);
		parser.setDocumentHandler(this);
		parser.setEntityResolver(this);

        // get (URL) System ID from tp
        String baseURL = tp.getBaseURL();
        		
        // ensure unix-style URL
        
        if (baseURL != null) {
            // Backslashes become forward slashes, so a base of C:\docs\a.xml is set as
            // C:/docs/a.xml; when the processor gives no base URL, the InputSource's system ID is
            // left unchanged.
            if (baseURL.indexOf('\\') >= 0) {
            	StringBuffer sb = new StringBuffer();
        	    for (int i=0; i<baseURL.length(); i++) {
        	    	char c = baseURL.charAt(i);
                	if (c == '\\') {
              		    sb.append('/');
                    } else {
                    	sb.append(c);
                    }
                }
                baseURL = sb.toString();
            }
        	is.setSystemId(baseURL);
        }
        
		try {
			parser.parse(is);
		} catch(org.xml.sax.SAXException x) {
			// The callbacks wrap processor failures in SAXException, so the cause is unwrapped
			// here: a TokenException is rethrown as it is, any other cause keeps only its message,
			// and a SAXException with no cause gets a "SAX: " prefix.
			Exception wrapped = x.getException();
			if (wrapped != null) {
				if (wrapped instanceof com.wm.lang.xml.token.TokenException)
					throw (com.wm.lang.xml.token.TokenException)wrapped;
				throw new com.wm.lang.xml.token.TokenException(wrapped.getMessage());
			}
			throw new com.wm.lang.xml.token.TokenException("SAX: " + x.getMessage());
		} catch(IOException x) {
			throw new com.wm.lang.xml.token.TokenException(x.getMessage());
		}
		// Reached only when the parse finishes without throwing.
		buf.close();
	}


	// ------------------------------------------------
	// DocumentHandler API
	// ------------------------------------------------

	public void characters(char[] ch, int start, int length)
		throws org.xml.sax.SAXException
	{
		// A zero-length chunk produces no token, so no empty text range reaches the processor.
		if (length > 0) {
		    token.clear();
		    token.type = 1;
		    token.startTextOffset = textOffset;
		    // Text is copied into buf, and the token carries offsets into it. For example,
		    // chunks of 5 and then 3 characters give ranges 0–5 and 5–8. SAX hands over the text
		    // with its references already resolved, so the token also carries it as text, which
		    // the text node escapes again when it generates markup.
		    buf.write(ch, start, length);
		    textOffset += length;
		    token.endTextOffset = textOffset;
		    token.text = new String(ch, start, length);
		    try {
			    tp.processNextToken(token);
		    } catch(com.wm.lang.xml.token.TokenException x) {
			    throw new org.xml.sax.SAXException(x);
		    } catch(IOException x) {
			    throw new org.xml.sax.SAXException(x);
            }
        }

	}

	public void close()
	{
		buf.close();
	}

	public void endDocument() throws org.xml.sax.SAXException
	{
	}

	public void endElement(String name) throws org.xml.sax.SAXException
	{
		token.clear();
		token.type = 4;

		xmlName.setName(name);
		token.nsPrefix = xmlName.nsPrefix;
		token.localName = xmlName.localName;

		try {
			tp.processNextToken(token);
		} catch(com.wm.lang.xml.token.TokenException x) {
			throw new org.xml.sax.SAXException(x);
		} catch(IOException x) {
			throw new org.xml.sax.SAXException(x);
		}

	}

	// ------------------------------------------------
	// TokenSource API
	// ------------------------------------------------

	public String getPublicID()
	{
		return is.getPublicId();
	}

	public SourceBuffer getSourceBuffer() {
		return buf;
	}

	public String getSystemID()
	{
		return is.getSystemId();
	}


	public void ignorableWhitespace(char[] ch, int start, int length)
		throws org.xml.sax.SAXException
	{
		// Works like characters(), except that the token carries only the offset range into buf
		// and no text string.
		if (length > 0) {
			token.clear();
			token.type = 1;
			token.startTextOffset = textOffset;
			buf.write(ch, start, length);
			textOffset += length;
			token.endTextOffset = textOffset;
			try {
				tp.processNextToken(token);
			} catch(com.wm.lang.xml.token.TokenException x) {
				throw new org.xml.sax.SAXException(x);
			} catch(IOException x) {
				throw new org.xml.sax.SAXException(x);
			}
		}
	}

	public Token nextToken() throws IOException, com.wm.lang.xml.token.TokenException
	{
		// NOT IMPLEMENTED
		return null;
	}

	public void processingInstruction(String target, String data)
		throws org.xml.sax.SAXException
	{
		token.clear();
		token.type = 204;
		token.localName = Name.create(target);
		if (data != null && data.length() > 0) {
		    // These offsets index into the data string itself, not into buf, and textOffset is not
		    // advanced, because nothing is written to the buffer for a processing instruction.
		    token.startTextOffset = 0;
		    token.endTextOffset = data.length();	
		    token.text = data;					
		} else {
		    token.text = "";
		}
		try {
			tp.processNextToken(token);
		} catch(com.wm.lang.xml.token.TokenException x) {
			throw new org.xml.sax.SAXException(x);
		} catch(IOException x) {
			throw new org.xml.sax.SAXException(x);
		}
	}

	public InputSource resolveEntity(String publicId, String systemId)
		throws org.xml.sax.SAXException, IOException
	{
		// external entities are not loaded; supply empty content
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}

	public void setDocumentLocator(org.xml.sax.Locator locator)
	{
	}

	public void startDocument() throws org.xml.sax.SAXException
	{
	}

	public void startElement(String name, AttributeList atts)
		throws org.xml.sax.SAXException
	{
		token.clear();
		token.type = 0;

		xmlName.setName(name);
		token.nsPrefix = xmlName.nsPrefix;
		token.localName = xmlName.localName;

		if (atts != null && atts.getLength() != 0) {
			// Attributes are added from the last index down to 0, so they reach the token in the
			// reverse of the AttributeList order.
			int attrIndex = atts.getLength();
			while(--attrIndex >= 0) {
				xmlName.setName(atts.getName(attrIndex));
				token.addAttribute(xmlName.nsPrefix,
                    xmlName.localName, atts.getValue(attrIndex));
			}
		}

		try {
			tp.processNextToken(token);
		} catch(com.wm.lang.xml.token.TokenException x) {
			throw new org.xml.sax.SAXException(x);
		} catch(IOException x) {
			throw new org.xml.sax.SAXException(x);
		}
	}

	public void terminate()
	{
		close();
	}

}
