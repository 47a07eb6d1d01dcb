/*
 * Parses a MIME message or body part from a stream into an ordered list of key/value entries that
 * the IData cursor interfaces expose: one "headers" entry followed by one "part" entry per body
 * part. Streams that are not already a ByteArrayInputStream are first copied into memory. The
 * constructor can then rewind the stream: it tries a MimeMessage, falls back to a MimeBodyPart,
 * and reads the raw bytes again when the content is S/MIME. Multipart content is walked by
 * loadMultipart, which builds a nested MimeData for each inner multipart. Top-level S/MIME content
 * is not loaded; the constructor throws a MimeDataException carrying the flags, headers and
 * decoded body instead.
 */
package com.wm.net.mime;

import com.sun.mail.util.ASCIIUtility;
import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.HashCursor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IndexCursor;
import com.wm.data.TreeCursor;
import com.wm.net.mime.resources.MimeExceptionBundle;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.List;

import iaik.security.smime.EncryptedContent;
import iaik.security.smime.SignedContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

public class MimeData implements IData, Serializable
{
    /**
     * Entry keys: HEADERS holds the header IData, and PART is repeated once per body part, in
     * document order.
     */
    public static final String HEADERS = "headers";
    public static final String PART = "part";
    public static final String MULTIPART = "multipart";

    static final long serialVersionUID = 932528005360284573L;
    final int version = 1;

    /**
     * Parsed content type; getContentType and getPrimaryType read it, and it is text/plain until
     * headers say otherwise.
     */
    ContentType ctype;
    InputStream input;

    /**
     * Headers as loaded; setContentType reads content-type from it, so it must be set before that
     * call.
     */
    IData hdrData = null;
    int pIndex = 0;
    int numParts = 0;
    /**
     * When set, takes precedence over ctype's subtype in getSubType; setSubType(IData) sets it
     * only for multipart content types.
     */
    private String subType = null;
    private ParameterList parameterList = null;

    /**
     * isSMime sets these three as side effects, and the constructor copies them into the S/MIME
     * exception.
     */
    String scontenttype = null;
    boolean sign = false;
    boolean encrypted = false;

    // IData implemtation
    DataElement first = null;
    /**
     * Tail of the singly linked element list that addElement appends to; size counts the elements.
     */
    DataElement last = null;
    int size;
    /**
     * Pool of cursors that getCursor takes from; being transient, it is null after
     * deserialization, which getCursor checks for.
     */
    transient List oldCursors = new List();
    /**
     * Set while toString runs, so a value whose toString leads back to this object prints a marker
     * instead of recursing forever.
     */
    private transient boolean recurse_flag = false;

    public MimeData()
    {
        IData headers = IDataFactory.create();
        addElement(HEADERS, (Object )headers);
        // no content-type header yet, which counts as text/plain
        ctype = new ContentType("text", "plain", null);
    }

    /**
     * Used by loadMultipart for nested multiparts. Any failure, even a MimeDataException with a
     * bundle key, is replaced by one generic message, which aborts the whole enclosing parse.
     */
    private MimeData(IData hdrs, MimeMultipart_WM mp) throws MimeDataException
    {
        try
        {
           if(hdrs != null)
              addElement(HEADERS, (Object)hdrs);

           setSubType(hdrs);
           // hdrData is assigned before setContentType because that method reads the content type
           // from it.
           hdrData = hdrs;
           setContentType();
           loadMultipart(mp);
        } catch (Exception e)
        {
            MimeDataException mde = new MimeDataException("Error parsing mime message");
            throw mde;
        }
    }

    public MimeData(InputStream is) throws MimeDataException
    {
        boolean smime = false;
        InputStream in;
        try {
           // ByteArrayInputStream ignores the mark read limit, so mark(0) followed by reset can
           // rewind any distance; other streams are copied whole into one. A ByteArrayInputStream
           // passed in is marked at its current position, not at zero.
           if (!(is instanceof java.io.ByteArrayInputStream))
              in = cloneStream(is);
           else
              in = is;
        } catch(IOException ioex) {
           throw new MimeDataException(MimeExceptionBundle.class,
                                       MimeExceptionBundle.INVALID_INPUT_STREAM,"");
        }
        in.mark(0);

        Object o = null;
        MimePart mimeData = null;

        try
        {
            Properties props = System.getProperties();
            Session sess = Session.getDefaultInstance(props, null);
            // A stream that is not a full message is rewound and reread as a body part; the
            // finally block rewinds after either attempt.
            try {
                    mimeData = new MimeMessage(sess,in);
            } catch(MessagingException mex) {
                    in.reset();
                    in.mark(0);
                    mimeData = new MimeBodyPart(in);
            } finally {
                    in.reset();
            }

            in.reset();

            // loadHeaders keeps every header and appends defaults for a missing
            // content-transfer-encoding (7bit) or content-type (text/plain).
            hdrData = loadHeaders(mimeData.getAllHeaders());

            // The bare exception carries no message and only routes control into the S/MIME branch
            // of the catch block.
            if (isSMime(hdrData)) {
                smime = true;
                throw new Exception();
            }

            // Headers are added before any part so HEADERS is always the first entry.
            addElement(HEADERS, hdrData);
            setContentType();
            // as for nested multiparts: keep the subtype and parameters for writing it back
            setSubType(hdrData);

            // Multipart content must come back as MimeMultipart_WM; a plain MimeMultipart is
            // neither String nor stream and ends in the COULD_NOT_PARSE_STREAM branch below.
            o = mimeData.getContent();
            if(! inputVerified(o)) {
                throw new MimeDataException(MimeExceptionBundle.class,
                                            MimeExceptionBundle.COULD_NOT_PARSE_STREAM,"");
            }
            // The second check catches content decoded into SignedContent or EncryptedContent,
            // which also records the S/MIME type.
            if (isSMime(o)) {
                smime = true;
                throw new Exception();
            }
            
            if (o instanceof MimeMultipart_WM)   {
                MimeMultipart_WM mp = (MimeMultipart_WM)o;
                loadMultipart(mp);
            } else   {
                MimePartData mpd = MimePartData.create();
                mpd.setSMime(false);
				
				// For a single part only content-* headers are kept, whereas the HEADERS entry
				// holds all of them.
				IData hdrs = loadPartHeaders(mimeData.getAllHeaders());
				mpd.setHeaders(hdrs);
                
                if (o instanceof String)
               {
                   mpd.setContent((String)o);
                   addElement(MimeData.PART, (Object) mpd);
               } else   if (o instanceof java.io.InputStream)
                  {
                      mpd.setContent((java.io.InputStream)o);
                      addElement(MimeData.PART, (Object) mpd);
                  } else
                  {
                     throw new MimeDataException(MimeExceptionBundle.class,
                                                 MimeExceptionBundle.COULD_NOT_PARSE_STREAM,"",
                                                 o.getClass().getName());
                  }
            }

        } catch (Exception e)
        {
              try
              {
                 // Rewinding to the mark means the stream attached to the exception starts where
                 // parsing started.
                 in.reset();
              } catch(IOException ioex) {
                 throw new MimeDataException(MimeExceptionBundle.class,
                                             MimeExceptionBundle.BAD_STREAM,"");
              }
              MimeDataException mde;

              // Every failure, including the S/MIME signal, is rethrown as a new
              // MimeDataException; an earlier MimeDataException keeps only its message.
              if (e.getMessage() != null)
                 mde = new MimeDataException(e.getMessage());
              else
                 mde = new MimeDataException();
              if (smime) {
                     // retrieve input stream here (embedded)

                 String encoding = MimeDataUtil.getHeaderValue(hdrData,"content-transfer-encoding");
                 InputStream decode_stream;

                 try
                 {
                    // InternetHeaders consumes the header lines up to the blank line, leaving the
                    // stream at the start of the body.
                    in.mark(0);
                    // skip past the headers to reach the body
                    InternetHeaders hdrs = new InternetHeaders(in);
                    byte []content;
                    try {
                        // The remaining bytes are the still-encoded body; the finally block
                        // rewinds so the stream can be attached below.
                        content = ASCIIUtility.getBytes (in);
                    } catch(IOException ioex) {
                        throw new MimeDataException(ioex.getMessage());
                    } finally {
                       in.reset();
                    }
                    is = new java.io.ByteArrayInputStream(content);
                    // The body is decoded using content-transfer-encoding from hdrData, which
                    // loadHeaders defaults to 7bit.
                    decode_stream = MimeUtility.decode(is,encoding);
                 } catch(MessagingException me)
                 {
                    throw new MimeDataException(me.getMessage());
                 } catch(IOException ioe)
                 {
                    throw new MimeDataException(ioe.getMessage());
                 }
                 mde.setSMime();
                 mde.setSigned(sign);
                 mde.setEncrypted(encrypted);
                 mde.setContentype(scontenttype);
                 mde.setHeaders(hdrData);
                 mde.setContent(decode_stream);
              }
            // In the S/MIME and the error cases alike, the caller gets the rewound raw stream.
            mde.setInputStream(in);
            throw mde;
        }
    }

    /**
     * Appends at the tail without checking keys, so several PART entries can coexist.
     */
    private void addElement(String key, Object value)
    {
        DataElement data = new DataElement(this, key, value);
        if(first == null)
        {
            first = data;
            last = first;
        }
        else
        {
            data.insert(data, last);
            last = data;
        }
        size++;
    }

    /**
     * Reads to end of stream in chunks of up to 32768 bytes, writing only the count each read
     * returns; a 70000-byte stream read in full chunks takes reads of 32768, 32768 and 4464. The
     * whole stream is held in memory, and the input is not closed.
     */
    private static ByteArrayInputStream cloneStream(InputStream input)
        throws IOException
    {
        ByteOutputBuffer out = new ByteOutputBuffer();
        byte[] buffer = new byte[32768];
        int bytesread;
        while(true)
        {
            bytesread = input.read(buffer);
            if(bytesread == -1)
                break;
            out.write(buffer, 0, bytesread);
        }
        ByteArrayInputStream output = new ByteArrayInputStream(out.toByteArray());
        out = null;
        buffer = null;
        return output;
    }

    /**
     * new MimeData() already adds an empty headers entry, so the list is cleared before copying.
     * Values are shared references, and ctype, subType and parameterList are not carried over, so
     * the copy reports text/plain.
     */
    public IData copy()
    {
        MimeData copy = new MimeData();
        copy.first = null;
        copy.last = null;
        copy.size = 0;
        for(DataElement e = first; e != null; e = e.next)
        {
            copy.addElement(e.key, e.value);
        }
        return copy;
    }

    public static IData create()
    {
        return (IData)new MimeData();
    }

    /**
     * Returns null on any failure, including S/MIME input, so the payload of the exception is
     * lost; use the constructor to get it.
     */
    public static com.wm.net.mime.MimeData create(InputStream is)
    {
        try
        {
            return new MimeData(is);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private String getBoundary() {
        return ctype.getParameter("boundary");
    }

    /**
     * Type without parameters: "multipart/mixed; boundary=b" gives "multipart/mixed".
     */
    public String getContentType()
    {
        return ctype.getBaseType();
    }

    public IDataCursor getCursor()
{
    return getCursor(null);
}

    /**
     * A pooled cursor is removed from the pool, so it is never handed to two callers at once; init
     * rebinds even a fresh cursor to item and this.
     */
    private DataCursor getCursor(DataElement item)  {
        DataCursor ret = null;

        if(oldCursors != null && oldCursors.size() > 0)
        {
            ret = (DataCursor)oldCursors.removeLastElement();
        }
        if(ret == null)
        {
            ret = new DataCursor(item, this);
        }
        ret.init(item, this);

        return ret;
    }

    public final IDataHashCursor getHashCursor()
    {
        return HashCursor.create(getCursor());
    }

    public IDataIndexCursor getIndexCursor()
    {
        return IndexCursor.create(getCursor());
    }

    /**
     * Always returns null; the raw stream is exposed only through the MimeDataException.
     */
    public InputStream getInputStream()
    {
         return null;
    }

    public ParameterList getParameterList()
    {
        return parameterList;
    }

    public String getPrimaryType() 
    {
        return ctype.getPrimaryType();
    }

    public IDataSharedCursor getSharedCursor() {
        return DataSharedCursorEmulator.create(getCursor());
    }

    /**
     * The default constructor yields "plain" from its text/plain ctype.
     */
    public String getSubType() 
    {
        if (subType != null)
            return subType;

        if (ctype != null)
            return ctype.getSubType();

        return null;
    }

    public IDataTreeCursor getTreeCursor() 
    {
        return TreeCursor.create(getCursor());
    }

    /**
     * Rejects an empty String or a stream whose available() is 0; other types pass, and an
     * IOException from available() leaves the result true.
     */
    private boolean inputVerified(Object o) {
        boolean rtn = true;
        if(o instanceof String) {
            String s = (String)o;
            if(s.length() == 0) {
                rtn = false;
            }
        } else if(o instanceof InputStream) {
            InputStream in = (InputStream)o;
            try {
                if(in.available() == 0) {
                    rtn = false;
                }
            } catch(IOException ioex) {
                // ignore
            }
        }
        return rtn;
    }

    /**
     * Besides answering, records sign or encrypted, and for the iaik content types scontenttype.
     * For header IData, encrypted is tested before signed, scontenttype stays unset, and a
     * MimeDataException from the checks counts as false.
     */
    private boolean isSMime(Object obj) {

            if (obj instanceof SignedContent) {
                SignedContent sc =  (SignedContent) obj;
                scontenttype = sc.getSMimeType();
                sign = true;
                return true;
            }
            if (obj instanceof EncryptedContent) {
                scontenttype = "enveloped-data";
                encrypted = true;
                return true;
            }
        try {
            if (obj instanceof IData) {
                    if (MimeDataUtil.isEncrypted((IData)obj)) {
                        encrypted = true;
                        return true;
                    }
                    else if (MimeDataUtil.isSigned((IData)obj)) {
                        sign = true;
                        return true;
                    }
            }
        } catch (MimeDataException mde) {
        }
    return false;
    }

    /**
     * Header names keep their received case, and repeated headers stay separate entries. Defaults
     * go at the end: headers holding only Content-Type: text/html give Content-Type, then
     * content-transfer-encoding=7bit.
     */
    private IData loadHeaders(Enumeration headers) throws Exception
    {
        IData headersData = IDataFactory.create();

        IDataCursor idc = headersData.getCursor();

        boolean encoding_found = false;
        boolean ctype_found = false;

        while(headers.hasMoreElements()) {
                Header hdr = (Header) headers.nextElement();
           if(hdr.getName().equalsIgnoreCase("content-transfer-encoding"))
              encoding_found = true;

           if(hdr.getName().equalsIgnoreCase("content-type"))
              ctype_found = true;

           idc.insertAfter(hdr.getName(),hdr.getValue());
        }
        if(! encoding_found)
           idc.insertAfter("content-transfer-encoding", "7bit");
        
        if(! ctype_found)
           idc.insertAfter("content-type", "text/plain");

    idc.destroy();          
        return headersData;
    }

    /**
     * Handles each body part by its content object. A nested multipart becomes a MimeData, and a
     * stream is stored as is. A String is converted to bytes with EncUtil.getNetBytes, so every
     * MimePartData holds a stream. Any other object is kept only when its headers mark it
     * certs-only, encrypted or signed, storing the part's decoded stream with the S/MIME flag.
     * Unlike the single-part path, each part keeps all of its headers.
     */
    private void loadMultipart(MimeMultipart_WM mp) throws Exception
    {
        int count = ((MimeMultipart)mp).getCount();
        for (int i = 0; i < count; i++) {
            BodyPart mbp = ((MimeMultipart)mp).getBodyPart(i);
            Object o = mbp.getContent();

            if (o instanceof MimeMultipart_WM)   {
                IData hdrs = loadHeaders(mbp.getAllHeaders());
                MimeMultipart_WM mp1 = (MimeMultipart_WM)o;
                MimeData md = new MimeData(hdrs, mp1);
                addElement(MimeData.PART, md);
            }      
            else if (o instanceof java.io.InputStream) {
                MimePartData mpd = MimePartData.create();
                mpd.setSMime(false);

                IData hdrs = loadHeaders(mbp.getAllHeaders());
                mpd.setHeaders(hdrs);
                mpd.setContent((java.io.InputStream)o);
                addElement(MimeData.PART, (Object)mpd);
            }
            else if (o instanceof String) {
                String content = (String)o;
                MimePartData mpd = MimePartData.create();
                mpd.setSMime(false);
                ByteArrayInputStream out = new ByteArrayInputStream(EncUtil.getNetBytes(content));

                IData hdrs = loadHeaders(mbp.getAllHeaders());
                mpd.setHeaders(hdrs);
                mpd.setContent((java.io.InputStream)out);

                addElement(MimeData.PART, (Object)mpd);
            }
            else {
                IData hdrs = loadHeaders(mbp.getAllHeaders());
                if (MimeDataUtil.isCertsOnly(hdrs) ||
                    MimeDataUtil.isEncrypted(hdrs) ||
                    MimeDataUtil.isSigned(hdrs)) {
                    MimePartData mpd = MimePartData.create();
                    mpd.setHeaders(hdrs);
                    mpd.setContent(mbp.getInputStream());
                    mpd.setSMime(true);
                    addElement(MimeData.PART, mpd);
                }
                else {
                    throw new MimeDataException(MimeExceptionBundle.class,
                                                MimeExceptionBundle.UNKNOWN_CONTENT,"",
                                                o.getClass().getName());
                }
            }
        }
    }

    /**
     * Keeps only headers whose names start with "content" in any case, so Content-ID stays and
     * Subject is dropped. It defaults the transfer encoding but, unlike loadHeaders, adds no
     * content-type.
     */
    private IData loadPartHeaders(Enumeration headers) throws Exception
    {
        IData headersData = IDataFactory.create();

        IDataCursor idc = headersData.getCursor();

        boolean encoding_found = false;
        while(headers.hasMoreElements()) 
		{
			String toSearch = "content";
            Header hdr = (Header) headers.nextElement();
			String name = hdr.getName().toLowerCase();
			if (name.startsWith(toSearch))
			{
				if(name.equalsIgnoreCase("content-transfer-encoding"))
				{
				   encoding_found = true;
				}

				idc.insertAfter(hdr.getName(),hdr.getValue());
			}
        }
        if(! encoding_found)
           idc.insertAfter("content-transfer-encoding", "7bit");

        return headersData;
    }

    /**
     * Registers the tree's mail handlers, loads the file named by the first argument and reports
     * whether a part entry was found.
     */
    public static void main (String[] args) {
        try {
            // Runs before parsing, because content objects are created during the parse.
            DataContentHandlerFactory_WM.init();
            String filename =  args[0];
            InputStream in = new BufferedInputStream(new FileInputStream(filename));
            MimeData p = MimeData.create(in);
            // check that a part was loaded from the document
            IDataHashCursor idhc = p.getHashCursor();
            String searchKey = "part";
            if (idhc.next(searchKey))
               System.err.println("Key found");
            else
               System.err.println("Key not found");
        } catch (Exception e) {
            System.err.println("Caught exception: " + e.getMessage());
        } 

    }

    /**
     * Without a content-type header the type falls back to text/plain; a malformed value throws
     * ParseException, which is a MessagingException.
     */
    private void setContentType() throws MessagingException
    {
        // header names keep their case as received, so the lookup ignores case
        String value = MimeDataUtil.getHeaderValue(hdrData, "content-type");
        ctype = new ContentType(value != null ? value : "text/plain");
    }

    /**
     * Stops at the first content-type key in any case, and only multipart values change state. For
     * "multipart/related; type=text/xml; boundary=b" the subtype becomes related and the
     * parameters type and boundary are kept. Other types leave subType and parameterList
     * unchanged.
     */
    public void setSubType(IData headers) throws MimeDataException
    {
        IDataHashCursor idhc = headers.getHashCursor();
        String name;

        while (idhc.next()) {
            name = idhc.getKey().toLowerCase();
            if (name.equalsIgnoreCase("content-type")) {
                String value = (String) idhc.getValue();
                if (value.toLowerCase().startsWith("multipart")) {
                    try {
                        ContentType ct = new ContentType(value);
                        String stype = ct.getSubType();
                        if (stype != null)
                            setSubType(stype);
                        parameterList = ct.getParameterList();
                    } 
                    catch (ParseException pe) {
                        throw new MimeDataException(MimeExceptionBundle.class,
                                                    MimeExceptionBundle.INVALID_CONTENT_TYPE,"");
                    }
                }
                break;
            }
        }
    idhc.destroy();
    }

    public void setSubType(String stype) 
    {
            subType = stype;
    }

    /**
     * An explicit subtype wins; headers are consulted only when stype is null.
     */
    public void setSubType(String stype, IData headers) throws MimeDataException 
    {
            if (stype != null)
                    setSubType(stype);
            else 
                if (headers != null) {
                    setSubType(headers);
            }
    }

    public String toString()
    {
        if (recurse_flag)
            return " >>> IData object recursed <<< ";
        recurse_flag = true;

        DataElement de=first;
        StringBuffer sb = new StringBuffer();
        // Entries are printed in list order, for example ">>>MimeData:headers=...,part=...<<<",
        // with commas only between entries.
        sb.append(">>>MimeData:");

        while (de != null) {
            sb.append(de.key);
            sb.append("=");
            sb.append(de.value); 
            de=de.next;
            if (de == null)
                break; // done iterating
            sb.append(",");
        }
        sb.append("<<<");
        recurse_flag = false;
        return sb.toString();
    }

}
