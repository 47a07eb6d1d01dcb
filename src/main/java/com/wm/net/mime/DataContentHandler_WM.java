package com.wm.net.mime;

import com.wm.net.mime.resources.MimeExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
* DataContentHandler_WM
* This Class is included in DataContentHandlerFactory_WM
*/



public class DataContentHandler_WM implements DataContentHandler {

	/**
	 * Return an object representing the data in its most
	 * natural form: a MimeMultipart_WM for multiparts other
	 * than multipart/signed, a String for text, and the
	 * InputStream of the data source for everything else.
	 * Throws IOException if the content type cannot be parsed.
 	 */
	public Object getContent(DataSource ds) throws IOException{
		String contentType = ds.getContentType();
		ContentType ct;
		try {
			// A content type that cannot be parsed is reported as IOException, the only checked
			// exception this interface allows.
			ct = new ContentType(contentType);
		}
		catch(ParseException pe) {
			throw new IOException(pe.getMessage());
		}
		ct.getBaseType();
		String primtype = ct.getPrimaryType();
		String subtype  = ct.getSubType();
		//for multiparts, we want to send back a mimemultipart object
		//iaik works with object so null out the signed type for now and just return
		//the stuff underneath
		if (primtype.equalsIgnoreCase("multipart") &&
			!subtype.equalsIgnoreCase("signed")) {
			// multipart/signed skips this branch and falls through to the non-text branch, so it
			// comes back as the raw stream.
			try {
				return new MimeMultipart_WM(ds);
			}
			catch(MessagingException e) {
				throw new IOException(e.getMessage());
			}
		} else if (!primtype.equalsIgnoreCase("text")) {
			//if we got something other than text we want to send back
			//the raw binary bit so older callers stay backward compatible
			return ds.getInputStream();
		} else {
			//text is decoded with the declared charset, or a detected one
			//if none is declared
			InputStream instream = ds.getInputStream();
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			// The whole body is buffered in memory. The loop stops when read returns 0 or -1.
			try {
				while ((read = instream.read(buf)) > 0)
					outstream.write(buf,0,read);
			}
			finally {
				instream.close();
			}
			outstream.flush();
			String charset = ct.getParameter("charset");
			String content = null;
			byte[] b = outstream.toByteArray();
			// With no declared charset, the encoding is guessed from the buffered bytes, which is
			// why the stream is fully read first.
			if (charset == null) {
				charset = EncUtil.detectEncoding(b);
			}
			// javaCharset maps MIME charset names to Java names. An unsupported name throws
			// UnsupportedEncodingException, which is an IOException.
			content = new String(b,MimeUtility.javaCharset(charset));
			return content;
		}
	}
	/**
	 * Return a Transfer Data   of the specified type
	 * representing the data.  If a DataHandler is not
	 * provided, an InputStream cannot be constructed
	 * and the command fails, throw IOException.
	 **/
	public Object getTransferData(DataFlavor df, DataSource ds)
		throws IOException {
			// The flavor is ignored, so the result is the same object getContent returns, not
			// necessarily a String.
			return getContent(ds);
	}

 	/**
	 * Return a DataFlavors representing the supported
	 * Transfer DataFlavors.
	 */
	 public DataFlavor[] getTransferDataFlavors() {
		// Only string flavors are advertised, although getContent may return a multipart or a
		// stream.
		DataFlavor returnVal[] = new DataFlavor[2];
		returnVal[0] = DataFlavor.stringFlavor;
		returnVal[1] = DataFlavor.plainTextFlavor;
		return returnVal;
	 }

	 //write to has to be able to determine if we should be out putting a MimeMultipart write or a straight write, we also
	 //need to disambiguate what charset to use.
	/**
	 * return the Document as a stream of bytes of the type
	 * <code> mimeType </code>.
	 * Calling getContent() on this return type should give an
	 * object of the type returned by getTransferData() for that
	 * mime type.
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os)
		throws IOException {
			if (JournalLogger.isLogEnabled(2,13,7))
				JournalLogger.log(2,13,7, new Object[] {mimeType});
		//for multipart this expects a multipart object;
		//everything else is expected as a string (text), an inputstream,
		//a reader or a byte array

		//strip off all our parameters when checking mime types (look for the charset)
		ContentType ct;
		try {
			ct = new ContentType(mimeType);
		}
		catch(ParseException pe) {
			throw new IOException(pe.getMessage());
		}
		ct.getBaseType();
		String primtype = ct.getPrimaryType();
		String subtype  = ct.getSubType();
		//iaik works with object so the signed type is not treated
		//as a multipart here
		if (primtype.equalsIgnoreCase("multipart") &&
			!subtype.equalsIgnoreCase("signed")) {

			// MimeMultipart_WM is tested before the general MimeMultipart, so its own writeTo is
			// used.
			if (obj instanceof MimeMultipart_WM) {
				try {
					((MimeMultipart_WM)obj).writeTo(os);
				}
				catch(MessagingException e) {
					throw new IOException(e.getMessage());
				}
			}
			else if (obj instanceof MimeMultipart) {
				try {
					((MimeMultipart)obj).writeTo(os);
				}
				catch(MessagingException e) {
					throw new IOException(e.getMessage());
				}
			}
			else {
				// For multipart types, any object that is not a MimeMultipart is rejected rather
				// than written.
				throw new MimeDataException(MimeExceptionBundle.class,
					MimeExceptionBundle.CONTENT_DOES_NOT_MATCH,"",mimeType);
			}
		}
		else {
			if (obj instanceof String) {
				String charset = ct.getParameter("charset");
				String str = (String)obj;
				byte[] outarray;
				// With no charset parameter, the bytes come from EncUtil's network encoding
				// instead of a declared charset.
				if (charset == null) {
					outarray = EncUtil.getNetBytes(str);
				}
				else {
					outarray = str.getBytes(MimeUtility.javaCharset(charset));
				}
				os.write(outarray);
			}
			else if (obj instanceof InputStream) {
				InputStream instream = (InputStream)obj;
				byte[] b = new byte[8192];
				int read;
				// The input stream is read to the end but not closed, so the caller still owns it.
				while ((read = instream.read(b)) > 0)
					os.write(b,0,read);
			}
			else if (obj instanceof InputStreamReader) {
				String charset = ct.getParameter("charset");
				if (charset == null)
					charset = EncUtil.getNetEncoding();
				InputStreamReader isr = (InputStreamReader)obj;
				//we assume there is a decoder if there is an encoder
				OutputStreamWriter osw = new OutputStreamWriter(os,MimeUtility.javaCharset(charset));
				char[] b = new char[8192];
				int read;
				while ((read = isr.read(b,0,b.length)) > 0)
					osw.write(b,0,read);
				osw.flush();
			}
			else if (obj instanceof byte[]) {
				// Byte arrays are written as they are, and any charset parameter is ignored.
				os.write((byte[])obj);
			}
			//other object types are not written
		}


	}
}
