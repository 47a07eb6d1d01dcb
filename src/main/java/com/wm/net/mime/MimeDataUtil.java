package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.net.mime.resources.MimeExceptionBundle;

import iaik.security.smime.EncryptedContent;
import iaik.security.smime.SignedContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Static helpers for MimeData objects, which hold a "headers" entry and "part" entries, and for
 * single-part MimePartData objects.
 */
public class MimeDataUtil 
{
	// Standard mime headers
	public static final String CTYPE_HDR                = "content-type";
	public static final String CID_HDR                  = "content-id";
	public static final String ENCODING_HDR             = "content-transfer-encoding";
	public static final String CDISP_HDR                = "content-disposition";
	public static final String CDESCRIPTION             = "content-description";
		
	/** Blank constructor for MimeDataUtil.
	 */
	public MimeDataUtil() { }
	
	/** Add a new body part to the already existing mime object.  If the 
	 * object being addded is a stream and the content type is a multipart 
	 * subtype, then the stream will be parsed.  Otherwise, it willbe added as 
	 * a single body part.
	 * 
	 * @param md The mime object to which the body part is to be added.
	 * @param o The stream or mime object containing the body part.
	 * @param contenttype The mime type of the body part.
	 * @param encoding The encoding of the body part.
	 * @param description The description of the body part.
	 * @param multipart Flag to handle multipart
	 * @param replace Flag to replace
	 * @param hdr Hash containing additional mime headers for this body part or 
	 *        null.
	 */
	public static void addBodyPart(MimeData md,
				Object o,
				String contenttype,
				String encoding,
				String description,
				boolean multipart,
				boolean replace,
				IData hdr) 	
	throws MimeDataException
	{
		// throw an error if the body part is null
		if (o == null) {
			throw new MimeDataException(
				MimeExceptionBundle.class, 
				MimeExceptionBundle.CONTENT_TYPE_NULL_MISSING, "");
		}
		IDataHashCursor idhc = md.getHashCursor();
		// Parts are inserted after the last entry, so a new part is appended after the existing
		// "headers" and "part" entries.
		idhc.last();
		try {
		if (o instanceof InputStream) {
			try {
				// A content type from the caller or from the headers means the stream is one body
				// part and must not be parsed. The MimeDataException thrown below carries the
				// stream to the catch block, which stores it as a single MimePartData. With no
				// content type anywhere, the stream is parsed as a whole MIME object instead.
				if ((contenttype != null) || (getHeaderValue(hdr, CTYPE_HDR) != null)) {
					// we have content type
					// lets go through later segment for this single part
					MimeDataException mde = new MimeDataException("");
					mde.setInputStream((InputStream)o);
					throw mde;
				}
				InputStream is = (InputStream)o;
				MimeData mdp = new MimeData(is);
				idhc.insertAfter("part", mdp);
			} catch (MimeDataException mde) {
				// Every MimeDataException raised in the try block lands here, including the one
				// thrown above. isSMime selects between two cases: an exception carrying S/MIME
				// headers and content, which are stored as-is, or one carrying a plain stream,
				// which is wrapped with the caller's headers.
				if (!mde.isSMime()){
					// this will be for single mimepart data stream
					InputStream is = mde.getInputStream();
					if (hdr == null) {
						hdr = IDataFactory.create();
					}
					setHeaderValue(hdr,CTYPE_HDR,contenttype);
					setHeaderValue(hdr,CDESCRIPTION,description);
					setHeaderValue(hdr,ENCODING_HDR,encoding);

					if (getHeaderValue(hdr, CTYPE_HDR) == null) {
						throw new MimeDataException(
							MimeExceptionBundle.class, 
							MimeExceptionBundle.INVALID_BODY_PART, "");
					}

					MimePartData mpd = MimePartData.create();
					mpd.setHeaders(hdr);
					mpd.setContent(is);
					idhc.insertAfter("part", mpd);
				}else{
					// this will be for encypted and signed data
					MimePartData mpd = MimePartData.create();
					IData hdrs = mde.getHeaders();
					mpd.setHeaders(hdrs);
					Object content = mde.getContent();
					mpd.setContent(content);
					mpd.setSMime(true);
					idhc.insertAfter("part", mpd);
				}
			}
		}
		else if (o instanceof MimeData) {
			MimeData mdp = (MimeData)o;
			idhc.insertAfter("part", mdp);
		}
		else {
			throw new MimeDataException(
				MimeExceptionBundle.class, 
				MimeExceptionBundle.INVALID_OBJECT, "", o.getClass().getName());
		}
		} finally {
			idhc.destroy();
		}
	}				
	public static void addBodyPart(MimeData md, 
	                               Object o,
	                               String contenttype,
	                               String encoding,
	                               String description,
	                               boolean multipart,
	                               boolean replace,
	                               IData hdr, 
	                               boolean isEnvStream) 
		throws MimeDataException 
		{
		// For an envelope stream, both the content type argument and any Content-Type header are
		// cleared. The called overload then sees no content type, so it parses the stream as a
		// whole MIME object instead of storing it as a single opaque part.
		if (isEnvStream) {
			contenttype = null;
			if (hdr != null) {
				// if incoming object is an envelope stream then clean the
				// provided headers from encrypted or signed content type
				IDataHashCursor idhc = hdr.getHashCursor();
				while (idhc.next()) {
					String key = idhc.getKey();
					if (key.equalsIgnoreCase(MimeDataUtil.CTYPE_HDR)) {
						// After a delete, the cursor is destroyed and a new one starts from the
						// first entry. The loop therefore goes on until no Content-Type key is
						// left, in any letter case.
						idhc.delete();
						idhc.destroy();
						idhc = hdr.getHashCursor();
					}
				}
				idhc.destroy();
			}
		} else if (contenttype == null) {
			// no content type passed: take it from the headers, or default
			// to text/plain
			contenttype = getHeaderValue(hdr, MimeDataUtil.CTYPE_HDR);
			// A non-envelope call always passes a non-null content type, so its stream is always
			// stored as a single part and never parsed.
			if (contenttype == null) {
				contenttype = "text/plain";
			}
		}
		addBodyPart(md,o,contenttype,encoding,description,multipart,
		    replace,hdr);
	}
			
	/** Add a mime header to the passed in object.
	 * 
	 * @param o The mime object to where the headers are to be added.
	 * @param headers The mime headers to be added to the mime object.
	 */
	public static void addMimeHeader(Object o, IData headers) 
	throws MimeDataException
	{
		if (headers == null)
			return;
		validateObject(o);
		IData hdrData = getMimeHeader(o);
		IDataCursor idcT = hdrData.getCursor();
		idcT.last();
		IDataCursor idcS = headers.getCursor();
		try {
		// Each header is inserted after the last existing entry instead of being merged, so a name
		// already in the target keeps its old entry. Values are cast to String.
		while(idcS.hasMoreData()) {
			idcS.next();
			String key = idcS.getKey(); 
			String value = (String)idcS.getValue();
			idcT.insertAfter(key,value);
		}
		}finally{
			idcS.destroy();
			idcT.destroy();
		}
	}
	
	/** Create a MimeData object.  
	 * 
	 * @param is The stream containing the mime type.
	 * @param subType The mime sub type as a string.
	 * @param headers The mime headers of the mime object.
	 * @return MimeData 
	 */
	public static Object createMimeMessage(InputStream is,
			String subType,
			IData headers)
	throws MimeDataException
	{
		MimeData md;
		// When a stream is given, it is parsed and subType and headers are not used. Without a
		// stream, an empty MimeData gets the subtype and headers.
		if (is != null){
			md = new MimeData(is);
		} else {
			md = new MimeData();
			md.setSubType(subType,headers);
			addMimeHeader(md,headers);
		}
		return md;
	}
	
	/**
	 * This is a routine to print out the contents of an IData object.
	 * 
	 * @param msg Header string to identify this dump
	 * @param idata IData object to dump to stderr
	 */
	public static void dumpIData(String msg, IData idata)
	{
		System.err.println("");
		System.err.println(msg);
		IDataCursor idhc = idata.getCursor();
		while (idhc.hasMoreData()) {
			idhc.next();
			String key = idhc.getKey();
			// Values are cast to String, so this dump expects only string values.
			String value = (String)idhc.getValue();
			System.err.println(key + " : " + value);
		}
		idhc.destroy();
	}
	
	/** Get the body part content on the passed in mime object.  If cid is 
	 * not null then the search for the body part will be with whose's content
	 * id match cid.  If cid is null then the search for the body part will use
	 * index.  If index is -1 then it is assumed that the top level mime data
	 * object is a single part.
	 * 
	 * @param o The object that contains the body parts.
	 * @param index The index where the body part can be found.  
	 * @param cid The content id to be used to locate the body part.
	 * @return Object containing the body part stream.
	 */
	public static Object getBodyPartContent(Object o, int index, String cid)
	throws MimeDataException
	{
		return getBodyPartContent(o,index,cid,true);
	}
	/**
	 * Private version of getBodyPartContent, which allows us to return the
	 * inner part as a MimePartData object, vs performing getEnvelopeStream()
	 * on it. This is needed for recursion on to getBodyPartContent when entering
	 * via getEnvelopeStream().
	 * 
	 * @param o
	 * @param index
	 * @param cid
	 * @param sstream
	 * @return Object containing the body part.
	 */
	private static Object getBodyPartContent(Object o, int index, String cid, boolean sstream) 
	throws MimeDataException{

		validateObject(o);
		if (o instanceof MimePartData) {
			MimePartData mpd = (MimePartData)o;
			// A false sstream returns the raw content even for signed, encrypted or certs-only
			// parts. The envelope builder relies on this when it recurses, so that the content is
			// not wrapped in a second envelope.
			if (sstream && (isEncrypted(mpd) ||
			               isSigned(mpd) || 
			               isCertsOnly(mpd))) {
			  // This routine is supposed to just return an InputStream
				return getEnvelopeStream(mpd); 
				                           
			}
			else {
				return mpd.getContent();
			}
		}
		else if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			// A cid lookup compares Content-ID values without regard to case and returns null when
			// no part matches. A nested MimeData match is returned as is.
			if (cid != null) {
				// search for body part tha has content id that matches this
				// content id
				IDataHashCursor idhc = md.getHashCursor();
				Object part;
				try {
				while (idhc.next("part")) {
					part = idhc.getValue();
					IData hdrs = getMimeHeader(part);	
					String current_cid = getHeaderValue(hdrs,CID_HDR);
					if (current_cid != null) {
						if (cid.equalsIgnoreCase(current_cid)) {
							if (part instanceof MimePartData) {
								if (sstream && (isEncrypted(part) || 
								                isSigned(part) || 
								                isCertsOnly(part))) {
								  return getEnvelopeStream((MimePartData)part);
								  	
								}
								else {
									// This recursion goes in with sstream false, so the part's
									// stored content is returned without a second S/MIME check.
									return getBodyPartContent(part,-1,null,false);
								}
							}	
							else {
								return part;
							}
						}
					}
				}
				} finally {
					idhc.destroy();
				}
				// if function gets to here, then no content id was actually
				// found 
			}
			else { // index specified
				if (index < 0) {
					index = 0;
				}
				IDataIndexCursor idxc = md.getIndexCursor();
				try {
				// Position 0 of the index cursor belongs to the "headers" entry when one exists,
				// so part index i sits at cursor position i + 1. This offset assumes the headers
				// entry comes first. A negative index was already mapped to 0 above.
				if (hasHeaders(md))
					index++;
				if (seek(idxc,index)) {
					Object part = idxc.getValue();
					if (part instanceof MimePartData) {
						if (sstream && (isEncrypted(part) || isSigned(part) || isCertsOnly(part))) {
							return getEnvelopeStream((MimePartData)part);
						}
						else {
							return getBodyPartContent(part,-1,null,false);
						}
					}	
					else {
						return part;
					}
				}
				} finally {
					idxc.destroy();
				}
			}
			return null;
		}
		else {
			MimeDataException mde = new MimeDataException(
				"Invalid mime object");
			throw mde;
		}
	}

	/** Get the body part headers on the passed in mime object.  If cid is 
	 * not null then the search for the body part headers will be with whose's 
	 * content id match the parameter cid.  If cid is null then the search for 
	 * the body part will use index.  If index is -1 then it is assumed that 
	 * the top level mime data object is a single part.
	 * 
	 * @param o The object that contains the body parts.
	 * @param index The index where the body part headers can be found.
	 * @param cid The content id to be used to locate the body part headers.
	 * @return Object containing the body part headers.
	 */
	public static IData getBodyPartHeader(Object o, int index, String cid)
	throws MimeDataException
	{
		validateObject(o);
		// A MimePartData returns its own headers, whatever index and cid are.
		if (o instanceof MimePartData) {
			MimePartData mpd = (MimePartData)o;
			return mpd.getHeaders();
		}
		else if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			if (cid != null) {
				// search for mime part data that has content id that matches 
				// what we are looking for
				IDataHashCursor idhc = md.getHashCursor();
				while (idhc.next("part")) {
					Object part = idhc.getValue();
					IData hdrs = getMimeHeader(part);	
					String current_cid = getHeaderValue(hdrs,CID_HDR);
					if (current_cid != null) {
						if (cid.equalsIgnoreCase(current_cid)) {
							return hdrs;
						}
					}
				}
			}
			else {
				if (index < 0) {
					index = 0;
				}
				IDataIndexCursor idxc = md.getIndexCursor();
				if (hasHeaders(md))
					index++;
				if (seek(idxc,index)) {
					Object part = idxc.getValue();
					return getMimeHeader(part);	
				}
			}
			return null;
		}
		else {
			MimeDataException mde = new MimeDataException(
				"Invalid mime object");
			throw mde;
		}
	}

	/** Get the content type for the object.
	 * @param hdrs The headers of the body part.
	 * @return String containing the content type of the mime object or if the
	 *         content type is null it will return "text/plain".
	 */
	public static String getContentType(IData hdrs)
	throws MimeDataException
	{
		// Only the base type is returned, without parameters. For example, "text/plain;
		// charset=utf-8" gives "text/plain". Null headers or a missing Content-Type header give
		// "text/plain", and an unparsable header raises MimeDataException.
		String content_type = getHeaderValue(hdrs,CTYPE_HDR);

		try{
			if (content_type !=null){
				ContentType ct = new ContentType(content_type);
				return ct.getBaseType();
			}
			return new String("text/plain");
		}
		catch(ParseException pe) {
			MimeDataException mde = new MimeDataException(
				"Invalid content-type header " +
				content_type);
			throw mde;
		}
	}

	/** Get the content type for the mime data object.
	 * 
	 * @param md The mime data object.
	 * @return String containing the content type of the mime object.
	 */
	public static String getContentType(MimeData md)
	throws MimeDataException
	{
		IDataHashCursor idhc = md.getHashCursor();
		try{
		// Returns null when the MimeData has no "headers" entry.
		if (idhc.first("headers")) {
			IData hdrs = (IData)idhc.getValue();
			return getContentType(hdrs);
		}
		return null;
		} finally{
			if (idhc != null)
			idhc.destroy();
		}
	}
	
	/** Get the content type for the mime part data object.
	 * 
	 * @param mpd The mime part data object.
	 * @return String containing the content type of the mime object.
	 */
	public static String getContentType(MimePartData mpd)
	throws MimeDataException
	{
		IData hdrs = mpd.getHeaders();
		return getContentType(hdrs);
	}
		
	/** Get the content type for the object.  The object can be a MimeData or
	 * a MimePartData.
	 * @param o The object containing the content type.
	 * @return String containing the content type of the mime object or if the content type is 
	 *         null it will return "text/plain".
	 */
	public static String getContentType(Object o)
	throws MimeDataException
	{
		validateObject(o);
		if (o instanceof MimePartData) {
			return getContentType((MimePartData)o);
		}
		else {
			return getContentType((MimeData)o);
		}
	}
				
	/** This function will return an inputstream representation of the mime 
	 * object after it has had it's envelope removed.  I.e. if the mime object 
	 * is an encrypted or signed body part then the envelope data will be 
	 * stripped.  This is done to enable extraction of the data from the 
	 * certificate.
	 * 
	 * @param md The object which the stream is to be obtained.
	 * @return InputStream containing the contents of md.
	 */
	public static InputStream getEnvelopeStream(MimeData md)
	throws MimeDataException
	{
		return getEnvelopeStream(md,null);
	}

	/** This function will return an inputstream representation of the mime 
	 * object after it has had it's envelope removed.  I.e. if the mime object 
	 * is an encrypted or signed body part then the envelope data will be 
	 * stripped.  This is done to enable extraction of the data from the 
	 * certificate.
	 * 
	 * @param md The object which the stream is to be obtained.
	 * @param ignoreList The names of the headers to leave out of the output.
	 * @return InputStream representation of the mime object after it has had 
	 * its envelope removed.
	 */
	public static InputStream getEnvelopeStream(MimeData md, String[] ignoreList)
	throws MimeDataException
	{
	  return getEnvelopeStream(md, ignoreList, false);
	}
		
	public static InputStream getEnvelopeStream(MimeData md, String[] ignoreList, boolean createMultipart)
	throws MimeDataException
	{	
		try {
			java.util.Properties props = System.getProperties();
			javax.mail.Session sess = javax.mail.Session.getDefaultInstance(props,null);
			javax.mail.internet.MimeMessage mmsg = new javax.mail.internet.MimeMessage(sess);
			
			int count = getNumParts(md);
			// One part, with no multipart requested: the message content is built from that single
			// part directly. Two or more parts, or none, always go through the multipart branch
			// below.
			if (count == 1 && ! createMultipart) {
				Object o = getBodyPartContent(md,0,null,false);
				// A nested MimeData is written out first and then reparsed as the only body part
				// of a multipart that keeps the nested object's subtype.
				if (o instanceof MimeData) {
					InputStream in = MimeDataUtil.getEnvelopeStream((MimeData)o);
					MimeData mdtmp = (MimeData)o;
					String subtype = mdtmp.getSubType();
					MimeMultipart_WM mp;
  				if (subtype != null) {
  					mp = new MimeMultipart_WM(subtype);
  				}
  				else {
  					mp = new MimeMultipart_WM();
  				}
				javax.mail.internet.MimeBodyPart mimeData = new javax.mail.internet
				    .MimeBodyPart(in);
				((javax.mail.Multipart)mp).addBodyPart(mimeData);
				mmsg.setContent(mp);
				setHeaders(mmsg,md);
				}
				else { 
				    IData bhdr = getBodyPartHeader(md,0,null);
				    String ctype = getContentType(bhdr);
				    if (ctype == null){
					 ctype = "text/plain";
				    }
				    // if the body part holds S/MIME content, give the data
				    // the mime type text/smime
				    if (isBodyPartSMime(md,0,null)){
					 mmsg.setContent(o,"text/smime");
				    }else{
					 mmsg.setContent(o,ctype);
				    }
				    String encoding = getHeaderValue(bhdr,ENCODING_HDR);
				    if (encoding == null){
					 encoding = "7bit";
				    }

				// The order of the header writes matters, because each setHeader replaces any
				// earlier value of the same name. The transfer encoding is written first, the
				// top-level headers next and the body part's headers last, so on a shared name the
				// body part's value wins. An encoding header in bhdr also overrides the "7bit"
				// default.
				mmsg.setHeader(ENCODING_HDR,encoding);
				setHeaders(mmsg,md);			
				
				if (bhdr != null) {
					IDataHashCursor idhc = bhdr.getHashCursor();
					while (idhc.next()) {
						String name = idhc.getKey();  
						String value = (String)idhc.getValue();
						if ((name != null) && (value != null)) {
							mmsg.setHeader(name,value);
						}
					}
					idhc.destroy();
				}
				}
			}
			else {
				// determine boundary and sub mime type
				javax.mail.internet.ParameterList pl = md.getParameterList();
				MimeMultipart_WM mp;
				if (md.getSubType() != null) {
					mp = new MimeMultipart_WM(
						md.getSubType(),pl);
				}
				else {
					mp = new MimeMultipart_WM();
				}
				for (int i = 0; i < count; i++) {
						// Each part is serialized with its own envelope and reparsed as a
						// MimeBodyPart. pl keeps the stored multipart parameters, such as the
						// boundary.
						InputStream is = getEnvelopeStream(md,i,null);
						javax.mail.internet.MimeBodyPart mbp = 
						    new javax.mail.internet.MimeBodyPart(is);
						mp.addBodyPart(mbp);
				}
				setHeaders(mmsg,md);
				mmsg.setContent(mp);
			}
			// saveChanges makes JavaMail fill in derived headers, such as MIME-Version and the
			// multipart boundary parameter, before the message is serialized.
			mmsg.saveChanges();
			// Headers in ignoreList are taken off every body part here. writeTo leaves the same
			// names out of the top-level header block.
			if (ignoreList != null) {
				Object o = mmsg.getContent();
				if (o instanceof javax.mail.internet.MimeMultipart) {
					javax.mail.internet.MimeMultipart mp = (javax.mail.internet
					                                        .MimeMultipart) o;
					for (int i=0; i < mp.getCount(); i++) {
						javax.mail.internet.MimeBodyPart mbp = (javax.mail.internet
						                                           .MimeBodyPart) mp.getBodyPart(i);
	          for (int j=0; j < ignoreList.length; j++) {
	            mbp.removeHeader(ignoreList[j]);
	          }
					}
				}
			}
			ByteArrayOutputStream ba = new ByteArrayOutputStream(); 
			mmsg.writeTo(ba, ignoreList);
			return new ByteArrayInputStream(ba.toByteArray());
		}
		catch(IOException ioe) {
			throw new MimeDataException(ioe.getMessage());
		}
		catch(javax.mail.MessagingException me) {
			String err = me.getMessage();
			if (err == null) {
				err = "Invalid mime object passed to getEnvelopeStream";
			}
			throw new MimeDataException(err);
		}
	}

	
	/** This function will return an inputstream representation of the mime 
	 * object after it has had it's envelope removed.  I.e. if the mime object 
	 * is an encrypted or signed body part then the envelope data will be 
	 * stripped.  This is done to enable extraction of the data from the 
	 * certificate.  
	 * 
	 * @param mpd The object which the stream is to be obtained.
	 * @return InputStream contents of the mpd.
	 */

	public static InputStream getEnvelopeStream(MimePartData mpd)
	throws MimeDataException
	{
		try {
			javax.mail.internet.MimeBodyPart mbp = new javax.mail.internet
			    .MimeBodyPart(new javax.mail.internet.InternetHeaders(),null);
			IData hdrs = mpd.getHeaders();
			String ctype = getContentType(hdrs);
			if (ctype == null) {
				throw new MimeDataException(
					MimeExceptionBundle.class, 
					MimeExceptionBundle.CONTENT_TYPE_NULL_MISSING, "");
			}
			Object content = mpd.getContent();
			IDataHashCursor idhc = hdrs.getHashCursor();
			try {
			// if the part holds S/MIME content, give the data the mime type
			// text/smime
			if (mpd.isSMime()){
				// setContent binds the content to this MIME type, which decides how the content is
				// written out. The header copy that follows then overwrites the Content-Type
				// header with the stored value, parameters included. The copy has to come after
				// setContent, or setContent would replace the stored header.
				mbp.setContent(content,"text/smime");
			}else{
				mbp.setContent(content,ctype);
			}	
			while (idhc.next()) {
				mbp.setHeader(idhc.getKey(),(String)idhc.getValue());
			}
			} finally {
				idhc.destroy();
			}
			ByteArrayOutputStream ba = new ByteArrayOutputStream(); 
			mbp.writeTo(ba);
			return new ByteArrayInputStream(ba.toByteArray());
		}
		catch(IOException ioe) {
			throw new MimeDataException(ioe.getMessage());
		}
		catch(javax.mail.MessagingException me) {
			throw new MimeDataException(me.getMessage());
		}
	}

	/** This function will return an inputstream representation of the mime 
	 * object after it has had it's envelope removed.  I.e. if the mime object 
	 * is an encrypted or signed body part then the envelope data will be 
	 * stripped.  This is done to enable extraction of the data from the 
	 * certificate.  We use the index value or the
	 * cid value to determine which body part to retrieve the envelope stream
	 * for.
	 * 
	 * @param o The object which the stream is to be obtained.
	 * @param index The index where the body part can be found.
	 * @param cid The content id to be used to locate the body part
	 * @return InputStream The stream that contains the mime object with the 
	 * envelope removed.
	 */
	public static InputStream getEnvelopeStream(
		Object o, 
		int index, 
		String cid)
	throws MimeDataException
	{
	  return getEnvelopeStream(o, index, cid, null, false);
	}
	
	public static InputStream getEnvelopeStream(
	    Object o, 
			int index, 
			String cid, 
			String[] ignoreList)
		throws MimeDataException
		{
	      return getEnvelopeStream(o, index, cid, ignoreList, false);
	    }

	
	public static InputStream getEnvelopeStream(
	    Object o, 
			int index, 
			String cid, 
			String[] ignoreList,
			boolean createMultipart)
		throws MimeDataException
		{
		validateObject(o);
		if (o instanceof MimePartData) {
			MimePartData mpd = (MimePartData)o;
			return getEnvelopeStream(mpd);
		}
		else if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			// A non-negative index selects one part, offset past the headers entry. A negative
			// index with no cid serializes the whole object. A negative index with a cid returns
			// null.
			if (index >= 0) {
				IDataCursor idc = md.getCursor();
				if (hasHeaders(md))
					index ++;
				if (seek(idc,index)) {
					Object part = idc.getValue();	
					if (part instanceof MimePartData) {
						MimePartData mpd = (MimePartData)part;
						return getEnvelopeStream(mpd);
					}
					else if (part instanceof MimeData) {
						return getEnvelopeStream((MimeData)part);
					}
				}
			} else {
	      // handle simple case of index < 0 and cid == null (as the default have the cid null)
	      if (cid == null) {
	        return getEnvelopeStream(md, ignoreList, createMultipart);
	      }
			}
			return null;
		}
		else {
			MimeDataException mde = new MimeDataException(
				"Invalid mime object");
			throw mde;
		}
	}
	
	public static String getHeaderValue(IData hdrs, String name)
	{
		if (hdrs == null) {
			return null;
		}
		IDataCursor idc = hdrs.getCursor();
		try{
			// Keys are compared without regard to case, and the first match wins. Null headers
			// give null.
			while (idc.hasMoreData()) {
				idc.next();
				String key = idc.getKey();
				key=key.toLowerCase();
				if (key.equalsIgnoreCase(name)) {
					return (String)idc.getValue();
				}
			}
			return null;
		}finally{	
			idc.destroy();
		}
}
	
	/** MimeDataUtils method to return the mime header for this object.  Object
	 * can be either a MimeData, IData or MimePartData object.
	 * This function is a convenience method for the other mime util function.
	 * 
	 * @param o The mime data object
	 * @return The header data of the mime data object.
	 */
	public static IData getMimeHeader(Object o)
	throws MimeDataException
	{
		IData headers = null;
		if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			IDataHashCursor idhc = md.getHashCursor();
			// A MimeData without a "headers" entry returns null. An IData argument is returned
			// unchanged.
			if (idhc.first("headers")) {
				headers = (IData)idhc.getValue();
			}
			idhc.destroy();
		}
		else if (o instanceof MimePartData) {
			MimePartData mpd = (MimePartData)o;
			headers = mpd.getHeaders();
		}
		else if (o instanceof IData) {
			headers = (IData)o;
			return headers;
		}
		else {
			MimeDataException mde = new MimeDataException(
				"Invalid mime object");
			throw mde;
		}
		return headers;
	}

	/** Get the number of body parts on the passed in mime object.
	 *
	 * @param o MIME object for which to return the number of parts. <br>
	 * @return the number of parts.
	 */
	public static int getNumParts(Object o)
	throws MimeDataException
	{
		validateObject(o);	
		if (o instanceof MimePartData) {
			return 1;
		}
		else if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			IDataHashCursor idhc = md.getHashCursor();
			int count = 0;
			// Every key other than "headers" counts as a part. A MimePartData always counts as one
			// part.
			while (idhc.next()) {
				if (!(idhc.getKey()).equalsIgnoreCase("headers"))
					count ++;
			}
			idhc.destroy();
			return count;
		}
		else {
			return 0;
		}
	}

	/** Get the primary content type for the passed in object.  The object is
	 * either a MimeData or MimePartData object.
	 * 
	 * @param o MIME object the primary content type of which is to be returned. <br>
	 * @return primary content type.
	 */
	public static String getPrimaryContentType(Object o)
	throws MimeDataException
	{
		String ctype = getContentType(o);
		try{
			// getContentType has already stripped the parameters, so for example "multipart/mixed"
			// gives "multipart". A parse failure is reported with the content-type-missing
			// message.
			return new javax.mail.internet.ContentType(ctype).getPrimaryType();
		}
		catch(javax.mail.internet.ParseException e) {
			throw new MimeDataException(
				MimeExceptionBundle.class, 
				MimeExceptionBundle.CONTENT_TYPE_NULL_MISSING, "");
		}
	}
	
	/** Get the specific smime type for given object.
	 * 
	 * @param obj Object to obtain the content type for. <br>
	 * @return String the smime content type.
	 */
	public static final String getSMimeContentType(Object obj) throws MimeDataException {
		String contentType = null;
		if ((obj != null) && (obj instanceof InputStream)) {
			InputStream in_stream = (InputStream)obj;
			Part message = null;
			java.util.Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props,null);
			// The stream is read as a full message first. If that fails, the same stream is read
			// again as a single body part.
			if (!in_stream.markSupported()) {
				in_stream = new BufferedInputStream(in_stream);
			}
			in_stream.mark(Integer.MAX_VALUE);
			try{
				message = new MimeMessage(session,in_stream);
			}
			catch(Exception e){
				// fall back to parsing a single body part
				try{
					in_stream.reset();
					message = new MimeBodyPart(in_stream);
				}
				catch(Exception ex){
					throw new MimeDataException(MimeExceptionBundle.class, MimeExceptionBundle.INPUT_DATA_BAD, "");
				}
			}
			try{
				obj = message.getContent();
			}
			catch (Exception e) {
				throw new MimeDataException(MimeExceptionBundle.class, MimeExceptionBundle.COULD_NOT_GET_CONTENT, "");
			}
			// Signed content reports its own smime-type. Encrypted content is always reported as
			// "enveloped-data". Any other content gives null.
			if (obj instanceof SignedContent) {
				SignedContent sc = (SignedContent) obj;
				contentType = sc.getSMimeType();
			}
			else if (obj instanceof EncryptedContent) {
				contentType = "enveloped-data";
			}
		} else {
			throw new MimeDataException(MimeExceptionBundle.class, MimeExceptionBundle.INVALID_OBJECT, "", obj.getClass().getName());
		}
		return contentType;
	}
	 
	/** Get the sub content type for the passed in object.  The object is
	 * either a MimeData or MimePartData object.
	 * 
	 * @param o MIME object the sub content type of which is to be returned. <br>
	 * @return sub content type.
	 */
	public static String getSubContentType(Object o)
	throws MimeDataException
	{
		String ctype = getContentType(o);
		try{
			return new javax.mail.internet.ContentType(ctype).getSubType();
		}
		catch(javax.mail.internet.ParseException e) {
			throw new MimeDataException(
				MimeExceptionBundle.class, 
				MimeExceptionBundle.CONTENT_TYPE_NULL_MISSING, "");
		}
	}

	/**
	 * Private function to determine if there are headers on the MimeData
	 * object.
	 * 
	 * @param md MIME data for which we are checking if there is a header. <br>
	 * @return boolean true if MIME data has a header, false if not.
	 */ 
	private static boolean hasHeaders(MimeData md)
	{
		boolean value;
		IDataHashCursor idhc = md.getHashCursor();
		value = idhc.first("headers");
		idhc.destroy();
		return value;
	}
	
	/**
	 * Uses the same cid and index lookup as getBodyPartContent. Any match that is not a
	 * MimePartData, and a missing part, both give false.
	 */
	private static boolean isBodyPartSMime(Object o, int index, String cid) throws MimeDataException{
		validateObject(o);
		if (o instanceof MimePartData) {
			MimePartData mpd = (MimePartData)o;
			return mpd.isSMime();
		}
		else if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			if (cid != null) {
				// search for body part tha has content id that matches this
				// content id
				IDataHashCursor idhc = md.getHashCursor();
				Object part;
				while (idhc.next("part")) {
					part = idhc.getValue();
					IData hdrs = getMimeHeader(part);	
					String current_cid = getHeaderValue(hdrs,CID_HDR);
					if (current_cid != null) {
						if (cid.equalsIgnoreCase(current_cid)) {
							if (part instanceof MimePartData) {
								MimePartData mpd = (MimePartData)part;
								return mpd.isSMime();
							}	
							else {
								return false;
							}
						}
					}
				}
				// if function gets to here, then no content id was actually
				// found 
			}
			else { // index specified
				if (index < 0) {
					index = 0;
				}
				IDataIndexCursor idxc = md.getIndexCursor();
				if (hasHeaders(md))
					index++;
				if (seek(idxc,index)) {
					Object part = idxc.getValue();
					if (part instanceof MimePartData) {
						MimePartData mpd = (MimePartData)part;
						return mpd.isSMime();
					}	
					else {
						return false;
					}
				}
			}
			return false;
		}
		else {
			MimeDataException mde = new MimeDataException(
				"Invalid mime object");
			throw mde;
		}
	}
	
	/** Determine whether the given mime data object is in certs_only format.
	 * The content type will be "application/pkcs7-mime; 
	 * smime-type=certs-only"
	 * 
	 * @param mimedata MIME data object for which we are checking for cert only info. <br>
	 * @return boolean true if mime object is certs only, otherwise false.
	 */
	public static boolean isCertsOnly(Object mimedata) throws MimeDataException{
		String content_type, bt, stype;
		IData headers = getMimeHeader(mimedata);
		if (headers == null) {
			return false;
		}
		content_type = getHeaderValue(headers,"content-type");
		if (content_type == null) {
			return false;
		}
		try {
			ContentType ct = new ContentType(content_type);
			bt = ct.getBaseType();
			// Only the exact base type application/pkcs7-mime is accepted here, unlike
			// isEncrypted, which takes any subtype containing pkcs7-mime.
			if (bt != null && bt.equalsIgnoreCase("application/pkcs7-mime")) {
				ParameterList pl = ct.getParameterList();
				stype = pl.get("smime-type");
				if (stype != null && stype.equalsIgnoreCase("certs-only")) {
					return true;
				}
			}
			return false;
		}
		catch	(ParseException pe) {
			throw new MimeDataException(pe.getMessage());
		}
	}
	
	/** Determine whether the given mime data object is of type encrypted.  The
	 * test for this is to determine if the base content type is of the form
	 * 
	 * "application/xxx;smime-type=enveloped-data"
	 * 
	 * @param mimedata object to determine if encrypted. <br>
	 * @return boolean true if MimeData is encrypted, otherwise false.
	 */
	public static boolean isEncrypted(Object mimedata) throws MimeDataException{
		String content_type,bt,name;
		String stype; 
		ContentType ct;
		IData headers = getMimeHeader(mimedata);
		content_type = getHeaderValue(headers,"content-type");
		try {
			if (content_type == null) {
				return false;
			}
			ct = new ContentType(content_type);
			String primType = ct.getPrimaryType().toLowerCase();
			String subType = ct.getSubType().toLowerCase();
			bt = ct.getBaseType();
			// A lastIndexOf result of 0 or more only means the subtype contains "pkcs7-mime", so a
			// subtype such as "x-pkcs7-mime" also matches here.
			if (bt != null && primType.equalsIgnoreCase("application") && subType.length() > 0 && subType.lastIndexOf("pkcs7-mime") >= 0 ) {
				ParameterList pl = ct.getParameterList();
				stype = pl.get("smime-type");
				if (stype != null 
					&& stype.equalsIgnoreCase("enveloped-data")) {
					return true;
				}
				else if (stype == null) {
					// need to actually get mpd from mimedata and look at
					// its content type.  the content type will tell us 
					// definitively whether it is encrypted or not.
					InputStream is = MimeDataUtil.getEnvelopeStream(mimedata,-1,null);
  					String ctype = getSMimeContentType(is);
	  				if (ctype != null &&
		    			ctype.equalsIgnoreCase("enveloped-data")) {
  						return true;
	  				}
				}
			}
			// pkcs7-mime data may also arrive as application/octet-stream
			else if (bt.equalsIgnoreCase("application/octet-stream")) {
				ParameterList pl = ct.getParameterList();
				name = pl.get("name");
				// The suffix test is case-sensitive and needs no dot, so "smime.p7m" matches but
				// "SMIME.P7M" does not.
				if (name != null && (name.endsWith("p7m") || name.endsWith("p7s") || name.endsWith("p7c"))) {
					return true;
				}
				// This labelled block lets a missing Content-Disposition header skip the filename
				// check with a break and fall through to return false.
				c_content_disp:{
				// the content-disposition header may carry the attachment
				// name, e.g. smime.p7m
         			content_type = getHeaderValue(headers,"content-disposition");
		         	if (content_type == null) {
					break c_content_disp;
				}
		        	HeaderTokenizer h = new HeaderTokenizer(content_type,HeaderTokenizer.MIME);
		        	// next() consumes the disposition type, so the remainder holds only the
		        	// parameters. For example, "attachment; filename=smime.p7m" leaves ";
		        	// filename=smime.p7m".
		        	h.next();
		        	String rem = h.getRemainder();
				pl = new ParameterList(rem);
				// now check name parameter
				name = pl.get("filename");
				if (name != null && (name.endsWith("p7m") || name.endsWith("p7s") || name.endsWith("p7c"))) {
					return true;
				}
				}
			}
			return false;
				
		}
		catch	(ParseException pe) {
			throw new MimeDataException(pe.getMessage());
		}
	}

	/** Determine whether the given mime data object is of type signed.  The
	 * test for this is to determine if the base content type is of the form
	 * 
	 * "multipart/signed"
	 * or
	 * 
	 * "application/pkcs7-mime;smime-type=signed-data"
	 * 
	 * @param mimedata object to determine if signed. <br>
	 * @return boolean true if MimeData is signed, otherwise false.
	 */
	public static boolean isSigned(Object mimedata) throws MimeDataException{
		String content_type,bt,stype;
		ContentType ct;
		IData headers = getMimeHeader(mimedata);
		if (headers == null) {
			return false;
		}
		content_type = getHeaderValue(headers,"content-type");
		if (content_type == null) {
			return false;
		}
		try {
			ct = new ContentType(content_type);
			bt = ct.getBaseType();
			// Any multipart/signed base type counts as signed, whatever its parameters are.
			if (bt != null && bt.equalsIgnoreCase("multipart/signed")) {
				return true;
			}
			else if (bt != null && bt.equalsIgnoreCase("application/pkcs7-mime")) {
				ParameterList pl = ct.getParameterList();
				stype = pl.get("smime-type");
				if (stype != null 
					&& stype.equalsIgnoreCase("signed-data")) {
					return true;
				}
				else if (stype == null) {
					// need to actually get mpd from mimedata and look at
					// its content type.  the content type will tell us 
					// definitively whether it is signed or not.
					InputStream is = MimeDataUtil.getEnvelopeStream(mimedata,-1,null);
  					String ctype = getSMimeContentType(is);
	  				if (ctype != null &&
		    			ctype.equalsIgnoreCase("signed-data")) {
  						return true;
	  				}
				}
			}
			return false;
		}
		catch	(ParseException pe) {
			throw new MimeDataException(pe.getMessage());
		}
	}
	
	/** Remove all of the body parts found in the object.  The passed in 
	 * object can be either a MimeData or MimePartData object.  If the 
	 * object passed in is an MimePartData then nothing is removed.
	 * 
	 * @param o The object to from which body parts are to be 
	 * removed.
	 */
	public static void removeAllBodyParts(Object o)
	throws MimeDataException
	{
		validateObject(o);
		if (o instanceof MimeData) {
			MimeData md = (MimeData)o;
			IDataHashCursor idhc = md.getHashCursor();
			// After each delete, the cursor is recreated and the scan starts over, so every "part"
			// entry is removed and the "headers" entry is kept.
			while (idhc.next("part")) {
				if (!(idhc.getKey()).equalsIgnoreCase("headers")) {
					idhc.delete();
					idhc.destroy();
					idhc = md.getHashCursor();
				}
			}
			idhc.destroy();
		}
	}

	/** This utility function returns false if idc is empty, otherwise sets
	 * the cursor to the index passed in and returns true.
	 * 
	 * @param idc The indexed data cursor to which we are setting the location.
	 * @param index The indexed location where we are setting the cursor.
	 * @return boolean True if idc contains data, false otherwise.
	 */
	protected static boolean seek(IDataCursor idc, int index)
	{
		// The first entry is position 0. Index 2 on a cursor with two entries runs out of entries
		// and returns false, as does any index on an empty cursor.
		int x = 0;
		if (idc.first() == false) {
			return false;
		}
		while(true) {
			if (x == index) {
				return true;
			}
			x++;
			if (idc.next() == false) {
				return false;
			}
		}
	}

	/** Set the IData header in the idata passed as value.
	 * 
	 * @param hdr The IData or header data to have value set with.
	 * @param name The name of the "key" in the IData.
	 * @param value The value of the key.
	 */
	private static void setHeaderValue(IData hdr, String name, String value)
	{
		// A null value leaves the headers unchanged. Every key that matches the name in any letter
		// case gets the new value. The name is appended only when no key matches.
		if (value == null) {
			return;
		}
		// A header IData created here is local to this call, so callers pass in a non-null IData
		// when they need to see the result.
		if (hdr == null) {
			hdr = IDataFactory.create();
		}
		boolean found = false;
		IDataHashCursor idhc_hdr = hdr.getHashCursor();
		while (idhc_hdr.next()) {
			String key = idhc_hdr.getKey();
			if (key.equalsIgnoreCase(name)) {
				idhc_hdr.setValue(value);
				found = true;
			}
		}
		if (!found) {
			idhc_hdr.last();
			idhc_hdr.insertAfter(name,value);	
		}
		idhc_hdr.destroy();
	}
		
	/** This utility function sets the MimeMessage header with the values found
	 * in the mimedata object.
	 * 
	 * @param msg The MimeMessage to have it's headers added.
	 * @param md The mime data object to have it's headers obtained.
	 */
	private static void setHeaders(javax.mail.internet.MimeMessage msg, Object md)
	throws MimeDataException, javax.mail.MessagingException
	{
		// A MimeData without a "headers" entry has null headers, and then nothing is copied.
		// Entries with a null name or value are skipped.
		IData hdrs = getMimeHeader(md);
		if (hdrs != null){
		    IDataHashCursor idhc = hdrs.getHashCursor();
 		    while (idhc.next()) {
				String name = idhc.getKey();
				String value = (String)idhc.getValue();
				if ((name != null) && (value != null)) {
					msg.setHeader(name,value);
				}
	    	}
		    idhc.destroy();
		}else{
		    return;
		}
	}
	
	/** Function used to validate that the object passed in is either a MimeData
	 * or MimePartData object.
	 * 
	 * @param o The object to be validated as a mime data object
	 */
	private static void validateObject(Object o)
	throws MimeDataException
	{
		// A null object and an object of any other type raise different bundle messages. The class
		// name is reported for the wrong type.
		if (o == null) 
			throw new MimeDataException(MimeExceptionBundle.class, MimeExceptionBundle.NULL_MIME_OBJECT, "");
		if (o instanceof MimePartData || o instanceof MimeData) {
		} else {
			throw new MimeDataException(MimeExceptionBundle.class, MimeExceptionBundle.INVALID_OBJECT, "", o.getClass().getName());
		}
	}

}
