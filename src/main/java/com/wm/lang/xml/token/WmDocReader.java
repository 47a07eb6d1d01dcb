package com.wm.lang.xml.token;

import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * The Reader every Document reads through. It works out the encoding of the document bytes
 * before the first char is read: a byte-order mark decides first; otherwise the encoding the
 * caller assigned, or the one the document declares (the XML declaration, or for HTML the meta
 * charset) where none is assigned or where transcoding is allowed. Without any of these, XML is
 * read as UTF-8, and other text as UTF-8 when its first bytes are valid UTF-8, else in the file
 * encoding.
 */
public class WmDocReader extends Reader
{
	/**
	 * Bytes looked at for a declaration before decoding starts.
	 */
	static final int PRESCAN_SIZE = 4096;

	static final Charset UTF_8 = Charset.forName("UTF-8");
	static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	InputStream in;
	String url;
	Charset assigned;
	/**
	 * 0 = undecided, 1 = XML, 2 = HTML
	 */
	int syntax;
	boolean transcoding = true;
	Reader reader;
	Charset charset;

	WmDocReader(InputStream in, String url, String encoding, int syntax) throws UnsupportedEncodingException
	{
		this.in = in;
		this.url = url;
		this.syntax = syntax;
		if (encoding != null)
		{
			assigned = lookup(encoding);
			if (assigned == null)
				throw new UnsupportedEncodingException(encoding);
		}
	}

	public static WmDocReader create(InputStream in, String url) throws UnsupportedEncodingException
	{
		return new WmDocReader(in, url, null, 0);
	}

	public static WmDocReader create(InputStream in, String url, String encoding) throws UnsupportedEncodingException
	{
		return new WmDocReader(in, url, encoding, 0);
	}

	public static WmDocReader create(InputStream in, String url, boolean isXMLElseHTML) throws UnsupportedEncodingException
	{
		return new WmDocReader(in, url, null, isXMLElseHTML ? 1 : 2);
	}

	public static WmDocReader create(InputStream in, String url, String encoding, boolean isXMLElseHTML)
		throws UnsupportedEncodingException
	{
		return new WmDocReader(in, url, encoding, isXMLElseHTML ? 1 : 2);
	}

	/**
	 * Whether an encoding the document declares replaces the one the caller assigned. Bytes made
	 * from text in a known encoding must not allow it.
	 */
	public void allowTranscoding(boolean allow)
	{
		transcoding = allow;
	}

	/**
	 * Returns the URL or file name the document was read from, to resolve relative system IDs.
	 */
	public String getBaseStreamUrl()
	{
		return url;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (reader == null)
			open();
		try
		{
			return reader.read(cbuf, off, len);
		}
		catch (CharacterCodingException e)
		{
			throw new CharConversionException(charset.name() + ": " + e.getMessage());
		}
	}

	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
		else
			in.close();
	}

	/**
	 * Reads the first bytes, settles the encoding and sets up the decoder.
	 */
	void open() throws IOException
	{
		byte[] head = new byte[PRESCAN_SIZE];
		int count = 0;
		int n;
		while (count < head.length && (n = in.read(head, count, head.length - count)) > 0)
			count += n;

		int bomLength = 0;
		Charset bom = null;
		if (count >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF)
		{
			bom = UTF_8;
			bomLength = 3;
		}
		else if (count >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF)
		{
			bom = Charset.forName("UTF-16BE");
			bomLength = 2;
		}
		else if (count >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE)
		{
			bom = Charset.forName("UTF-16LE");
			bomLength = 2;
		}
		else if (count >= 4 && head[0] == 0 && head[1] == '<' && head[2] == 0 && head[3] == '?')
		{
			bom = Charset.forName("UTF-16BE");
		}
		else if (count >= 4 && head[0] == '<' && head[1] == 0 && head[2] == '?' && head[3] == 0)
		{
			bom = Charset.forName("UTF-16LE");
		}

		Charset cs = (bom != null) ? bom : assigned;

		if (bom == null && (assigned == null || transcoding))
		{
			String declared = scan(head, count, cs);
			Charset dcs = (declared != null && declared.length() > 0) ? lookup(declared) : null;
			// a declaration read through ASCII bytes can only name an ASCII-based encoding
			if (dcs != null && isAsciiBased(dcs) && (cs == null || isAsciiBased(cs)))
				cs = dcs;
		}

		if (cs == null)
		{
			if (syntax == 1 || isUtf8(head, count))
				cs = UTF_8;
			else
				cs = lookup(EncUtil.getFileEncoding());
			if (cs == null)
				cs = UTF_8;
		}

		charset = cs;
		CharsetDecoder decoder = cs.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		InputStream rest = new SequenceInputStream(new ByteArrayInputStream(head, bomLength, count - bomLength), in);
		reader = new InputStreamReader(rest, decoder);
	}

	/**
	 * Looks for a declared encoding in the first bytes, read as ISO-8859-1 unless a wider
	 * encoding is known.
	 */
	String scan(byte[] head, int count, Charset cs)
	{
		String text = new String(head, 0, count, (cs == null || isAsciiBased(cs)) ? ISO_8859_1 : cs);
		String enc = null;

		if (syntax != 2)
		{
			WmDocReaderXmlScanner xmlScanner = new WmDocReaderXmlScanner();
			for (int i = 0; i < text.length() && enc == null; i++)
				enc = xmlScanner.process(text.charAt(i));
		}
		if (syntax != 1 && (enc == null || enc.length() == 0))
		{
			WmDocReaderHtmlScanner htmlScanner = new WmDocReaderHtmlScanner();
			enc = null;
			for (int i = 0; i < text.length() && enc == null; i++)
				enc = htmlScanner.process(text.charAt(i));
		}
		return enc;
	}

	/**
	 * Returns the charset for a Java or IANA encoding name (including "Unicode"), or null.
	 */
	static Charset lookup(String name)
	{
		try
		{
			return Charset.forName(name);
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			return Charset.forName(EncodingNames.getJavaName(name));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	static boolean isAsciiBased(Charset cs)
	{
		if (!cs.canEncode())
			return false;
		byte[] b = "<?xml".getBytes(cs);
		return b.length == 5 && b[0] == '<' && b[4] == 'l';
	}

	/**
	 * True when the bytes decode as UTF-8; a sequence cut off at the end is not held against them.
	 */
	static boolean isUtf8(byte[] b, int count)
	{
		CharsetDecoder decoder = UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		return !decoder.decode(ByteBuffer.wrap(b, 0, count), CharBuffer.allocate(count), false).isError();
	}
}
