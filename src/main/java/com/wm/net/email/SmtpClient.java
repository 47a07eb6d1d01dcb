package com.wm.net.email;

import com.sun.mail.smtp.SMTPTransport;
import com.wm.net.email.resources.EmailExceptionBundle;
import com.wm.net.mime.DataContentHandlerFactory_WM;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * This class supports multipart MIME format sending
 * of email over SMTP.  A number of the message setup
 * methods take a charset parameter which refers to
 * the charset of the data in the given String.  If
 * the charset is not specified (or null) then the 
 * charset is assumed to be the global charset specified 
 * through the setCharset method. If this method was
 * not called the global charset will be the one specified 
 * in the properties file under "watt.server.email.charset"
 * or else it will be set to "utf-8".
 *
 * <p>The client checks to see if the file exists before
 * trying to send it.
 */
public class SmtpClient {
    private Object mimeObject = null;
    private Session session = null;
    private URLName urlName = null;
    private MimeMessage msg;
    private MimeMultipart mp = null;	// to hold mime parts

    private SmtpStream smtpstream = null;
    private InternetHeaders streamheaders = null;

    private boolean multipart = false; // false if no multipart MIME elements
    private boolean useMimeStream = false;

    private String charset = null;
    private String hdrCharSet = null;

    private boolean setcc = false;
    private boolean setbcc = false;
    private boolean setmailer = false;
    private String _from=null;
    private String _to=null;
    private String _subject=null;
    private Vector attachedFiles=new Vector();

    /**
     * Constructs an empty message using the default mailhost.
     */
    SmtpClient() throws MessagingException  {
	this(null, null, null);
    }

    /**
     * Constructs an empty message with <code>mailhost</code>
     * as the mailhost.
     */
    public SmtpClient(String mailhost) throws MessagingException {
	this(mailhost, null, null);
    }

    /**
     * Constructs an empty message with <code>mailhost</code>
     * as the mailhost. Also supports the creation of a 
     * SmtpClient via a byte array representing
     * an internet mail message.
     */
    public SmtpClient(String mailhost, 
		      InputStream mimeStream) throws MessagingException {
	this(mailhost, null, mimeStream);
    }
    
    /**
     * Constructs and empty message with <code>mailhost</code> as the
     * mailhost, using <code>port</code> as the listen port. If <code>port</code>
     * is null, the default port is used. No connection timeout is set.
     *
     * @param mailhost Mail Server
     * @param port     Mail Port
     * @exception MessagingException     Exception in setting up mail object.
     * @see SmtpClient
     */
    public SmtpClient(String mailhost, String port) throws MessagingException {
       this(mailhost, port, -1);
    }

    /**
     * Constructs and empty message with <code>mailhost</code> as the
     * mailhost, using <code>port</code> as the listen port. If <code>port</code>
     * is null, the default port is used.
     *
     * @param mailhost Mail Server
     * @param port     Mail Port
     * @param timeout  SMTP_CONNECTION timeout in millisecond.
     * @exception MessagingException     Exception in setting up mail object.
     * @see SmtpClient
     */
    public SmtpClient(String mailhost, String port, int timeout) throws MessagingException {
       this(mailhost, port, null, timeout);
    }

    /**
     * Constructs an SmtpClient using <code>mailhost</code>, <code>port</code>
     * and <code>mimeStream</code> which is assumed to be an
     * internet mail message. If <code>port</code> is null, the default
     * port is used. No connection timeout is set.
     *
     * @param mailhost Mail Server
     * @param port     Mail Port
     * @param mimeStream A byte array representating a mime mailt message
     * @exception MessagingException     Exception in setting up mail object.
     * @see SmtpClient
     */
    public SmtpClient(String mailhost, String port, 
		      InputStream mimeStream) throws MessagingException {
	this(mailhost, port, mimeStream, -1);
    }

    public SmtpClient(String mailhost, String port,
		      InputStream mimeStream, int timeout) throws MessagingException  {
	Properties props = System.getProperties();
	if (mailhost != null)
	    props.put("mail.smtp.host", mailhost);
	    int intPort = -1;
	    if (port != null) {        
	        // add port
	        // similar to the mailhost
	        props.put("mail.smtp.port", port);
	        intPort = Integer.parseInt(port);
	    }
            if (timeout > 0) {  
                // add default connection timeout
                props.put("mail.smtp.timeout", String.valueOf(timeout));
            }

	    session = Session.getInstance(props, null);

        if (JournalLogger.getLevel() >= 6) {
	    // set to true for debugging
	    session.setDebug(false);
	}
	if (mimeStream == null)  {
	    useMimeStream = false;	
	    msg = new MimeMessage(session);
	} else {
	    useMimeStream = true;
	    urlName = new URLName("smtp", mailhost, intPort, null, null,null);  
	    msg = new MimeMessage(session, mimeStream);
	}
	setCharset(Config.getProperty("watt.server.email.charset"));
    }

    /**
     * Adds the specified object as a BodyPart of a MIME message
     * with the default mime type of "text/plain". Since no charset
     * was specified the current global default charset is will be assumed 
     * or else "utf-8".
     */
    public void addBodyPart(Object content) throws MessagingException, 
    						   FileNotFoundException,
    						   EmailException {
	addBodyPart(content, null);
    }

    /**
     * Adds the specified object as a BodyPart of a MIME message
     * with the default mime type of "text/plain". If the object
     * is null <code>filename</code> must specify the path of a 
     * file to attach.  Note that the files are checked for 
     * existence and if the filename doesn't specify an existing
     * file then an EmailException is thrown. Since no charset
     * was specified the current global default charset is will be assumed 
     * or else "utf-8".
     */
    public void addBodyPart(Object content, 
			    String filename) throws MessagingException, 
						    FileNotFoundException,
		                            EmailException {
	addBodyPart(content, filename, null);
    }

    /**
     * Adds the specified object as a BodyPart of a MIME message
     * with the mime type specified. If the object
     * is null <code>filename</code> must specify the path of a 
     * file to attach.  Note that the files are checked for 
     * existence and if the filename doesn't specify an existing
     * file then an EmailException is thrown. Since no charset
     * was specified the current global default charset is will be assumed 
     * or else "utf-8".
     */
    public void addBodyPart(Object content, String filename, 
                            String contenttype) throws MessagingException, 
					               FileNotFoundException,
                                                       EmailException {
	addBodyPart(content, filename, contenttype, null, null);
    }

    /**
     * Adds the specified object as a BodyPart of a MIME message
     * with the mime type specified. If the object
     * is null <code>filename</code> must specify the path of a 
     * file to attach.  Note that the files are checked for 
     * existence and if the filename doesn't specify an existing
     * file then an EmailException is thrown.
     */
    public void addBodyPart(Object content, String filename, String contenttype,
    			    String encoding, String ccharset) throws MessagingException,
						             FileNotFoundException,
		                                             EmailException {
	if (mp == null)  {
	    multipart = true;
	    mp = new MimeMultipart();
	}
	if (contenttype == null || contenttype.length() == 0)
	    contenttype = "text/plain";
	if (encoding == null || encoding.length() == 0)
	    encoding = "7bit";
	if (content == null && filename != null){ 
	    addFile(filename, contenttype, encoding, ccharset);
	} else if (content == null) {
	    throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_NO_FILE_CONTENT,"");
	} else {
	    if (ccharset == null || ccharset.length() == 0)
		// use global charset
		ccharset = getCharset();
	    addContent(content, filename, contenttype, encoding, ccharset);
	}
    }
    
    private void addContent(Object content, 
    			    String filename, 
    			    String contenttype, 
    			    String encoding, 
    			    String ccharset) throws MessagingException,
						    FileNotFoundException,
		                                    EmailException {
	MimePart nextPart = null;
	Object part;
	if ( multipart ) { 
	    part = new MimeBodyPart(); 
	} else {
	    part = msg;
	}
	if (contenttype.toLowerCase().startsWith("text")) {
	    contenttype = contenttype + "; charset=" +
		MimeUtility.mimeCharset(ccharset);
	    if (content instanceof String) {
		((Part)part).setContent(content,contenttype);
		
		if ( !EncUtil.isAscii((String)content) )
		    encoding = "base64";
    
	    } else if (content instanceof InputStream) {
		// get() the string to see if it's ASCII
		String text = EncUtil.getString((InputStream)content);
		((Part)part).setContent(text,contenttype);

		if ( !EncUtil.isAscii(text) )
		    encoding = "base64";
		
	    } else {
		((Part)part).setContent(content, contenttype);
	    }

	} else {
	    if (content instanceof String && 
		!EncUtil.isAscii((String)content))
		encoding = "base64";
			    
	    ((Part)part).setContent(content, contenttype);
	}

	try {
	    if (filename != null && filename.length() > 0)
		((Part)part).setFileName(MimeUtility.encodeText(filename, ccharset, "B"));
	    if (encoding != null && encoding.length() > 0) {
	        ((Part)part).setHeader("Content-Transfer-Encoding",
	               	  MimeUtility.encodeText(encoding, ccharset, "B"));
	    }
	    if (mp != null)
		mp.addBodyPart((MimeBodyPart)part);
	} catch (UnsupportedEncodingException e) {
	    throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_INVALID_CHARSET, "", ccharset);
	}
    }

    private void addFile(String filename, 
    			 String contenttype, 
    			 String encoding, 
    			 String ccharset) throws MessagingException,
						 FileNotFoundException,
                                                 EmailException {
	Object content = null;
	File file = new File(filename);
	MimePart nextPart = null;
	Object part;
	if (multipart ) {
	    part = new MimeBodyPart(); 
	} else {
	    part = msg;
	}
	if ( !file.exists() ) 
	    throw new EmailException(EmailExceptionBundle.class, 
	    		 EmailExceptionBundle.SMTP_NO_FILE_CONTENT,"");
	//set encoding to be base64 for non-ascii files
	if ( !EncUtil.isAscii(file) )
	    encoding = "base64";
	// set content-type
	if (ccharset != null)
	    contenttype=contenttype+"; charset="+MimeUtility.mimeCharset(ccharset);
	content = (Object)new FileInputStream(filename);
	try {
	    attachedFiles.addElement(content); //so that they can be closed.
			    
	    ((Part)part).setContent(content, contenttype);
	    ((Part)part).setHeader("Content-Transfer-Encoding", encoding);
	    int last=filename.lastIndexOf(System.getProperty("file.separator"));
	    String disp = null;
	    if (last>=0)
		disp = filename.substring(last+1);
	    else
		disp = filename;
            ((Part)part).setFileName(MimeUtility.encodeText(disp, ccharset, "B"));
	} catch (UnsupportedEncodingException e) {
	    throw new EmailException(EmailExceptionBundle.class, 
	    		 EmailExceptionBundle.SMTP_INVALID_CHARSET, "", ccharset);
	}
	if (mp != null)
	    mp.addBodyPart((MimeBodyPart)part);
    }

    private final String checkHeader(String key, String defval, 
				     InternetHeaders hdrs) throws Exception {
	if (defval == null || defval.length() == 0) {
	    defval = hdrs.getHeader(key, null);
	    if (defval == null || defval.length() == 0)
		throw new EmailException(EmailExceptionBundle.class, 
		    	EmailExceptionBundle.SMTP_INVALID_HEADER, "", key);
	} else {
	    hdrs.removeHeader(key);
	    hdrs.setHeader(key, MimeUtility.encodeText(defval,
						       hdrCharSet, "B"));
	}
	return defval;
    }

    private void closeFiles() {
	FileInputStream  _input;
	for (int i=0; i<attachedFiles.size(); i++) {
	    _input = (FileInputStream) attachedFiles.elementAt(i);
	    if (_input != null) {
                try {
                    _input.close(); //close the original file stream
                    _input=null;
                } catch (IOException e) {
                	//ignore any exception
                }
            }
	}
    }

    public String getCharset() {
	return charset;
    }


    static public void main(String args[]) {
        try {
    	    DataContentHandlerFactory_WM.init();
    
    	    String filename1 = "/home/user/xml/mets.xml";
    	    String filename2 = "/home/user/I18N/output.utf8";
    	    // the mail host comes from watt.server.smtpServer, the files from the arguments
    	    String utf8File = args.length > 0 ? args[0] : filename2;
    	    String sjisFile = args.length > 1 ? args[1] : "/home/user/I18N/output.sjis";
    
    	    SmtpClient i = new SmtpClient(Config.getProperty("mail.example", "watt.server.smtpServer"));
    
    	    i.setTo("user@mail.example");
    	    i.setFrom("user@mail.example");
    	    i.setSubject("This is a test of the SmtpClient");
    	    i.addBodyPart(null, utf8File, "text/plain",
    					    null, null);
    	    i.addBodyPart(null, sjisFile, "text/plain",
    					    null, null);
    	    i.addBodyPart(null, sjisFile,
    					"application/plain", null, null);
	    i.send();
        } catch (Exception e) {
		System.out.println("Caught excpection: " + e);	    
        }
    }

    private final void outputHeaders(InternetHeaders headers, PrintWriter out) {
	if (headers == null || out == null)
	    return;

	Enumeration e = headers.getAllHeaderLines();
	while (e.hasMoreElements()) {
	    out.println(e.nextElement());
	}
	// body goes here
	out.println("");
    }
    
    public void send() throws Exception {
	if (!setcc)
	    setCC(null);
	if (!setbcc)
	    setBCC(null);
	if (!setmailer)
	    setMailer("sendmsg");
	if (smtpstream == null) {
	    
	    try {
	    msg.setSentDate(new Date());
	    if ( mp != null ) {
		msg.setContent(mp);
	    }
	    
		if ( !useMimeStream )
		Transport.send(msg);
	    else {
		Transport transport = new SMTPTransport(session, urlName);
		try {
		    msg.setHeader("Mime-Version","1.0");
		    transport.connect();
		    transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
		    if (transport.isConnected())
		        transport.close();
		}
	    }
	    } finally {
	    closeFiles(); // closes all the attached file streams
	    }
	} else {
	    PrintWriter outstream = smtpstream.getOutputStream();
	    // first output all headers
	    outputHeaders(streamheaders, outstream);
	    // send it finally
	    smtpstream.sendMessage();
	    smtpstream.close();
	}
    }

    /**
     * Sets the blind carbon copy line with addresses from <i>bcc</i>.
     * The format should be multiple email addresses separated by commas
     */
    public void setBCC(String bcc) throws AddressException, 
    	MessagingException, EmailException, UnsupportedEncodingException {
	InternetAddress[] bccaddress;
	setbcc = true;
	if(bcc == null || bcc.length() == 0)
	    return;
	bccaddress = InternetAddress.parse(bcc, false);
	if (bccaddress == null)
		throw new EmailException(EmailExceptionBundle.class, 
	    	EmailExceptionBundle.SMTP_INVALID_BCC_FIELD, "", bcc);		

	// set up personals correctly
	for( int i = 0; i < bccaddress.length; i++ ) {
	    String persona = bccaddress[i].getPersonal();
	    bccaddress[i].setPersonal(persona, MimeUtility.mimeCharset(hdrCharSet));
	}
	msg.setRecipients(Message.RecipientType.BCC, bccaddress);
    }

    /**
     * Sets the carbon copy line with addresses from <i>cc</i>.
     * The format should be multiple email addresses separated by commas
     */
    public void setCC(String cc) throws AddressException, 
    	MessagingException, EmailException, UnsupportedEncodingException {
	setcc = true;
	InternetAddress[] ccaddress;
	if(cc == null || cc.length() == 0)
	    return;
	ccaddress = InternetAddress.parse(cc, false);
	if (ccaddress == null)
		throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_INVALID_CC_FIELD, "", cc);		
	// set up personals correctly
	for( int i = 0; i < ccaddress.length; i++ ) {
	    String persona = ccaddress[i].getPersonal();
	    ccaddress[i].setPersonal(persona, MimeUtility.mimeCharset(hdrCharSet));
	}
	msg.setRecipients(Message.RecipientType.CC, ccaddress);
    }

    /**
     * This method sets the global charset to be <code>_charset</code>
     * <code>charset</code> should be a standard IANA charset name.
     * If the <code>_charset</code> is null or empty then, the global charset
     * is set to the one specified under "watt.server.email.charset".
     * If that is also null then the global charset will be set to "utf-8".
     */
    public void setCharset(String _charset) {
	if (_charset == null || _charset.length() == 0) {
	    String e_charset = Config.getProperty("watt.server.email.charset");
	    if (e_charset == null || e_charset.length() == 0)
		setCharset("utf-8");
	    else
		setCharset(e_charset);
	    return;
	}
	charset = EncodingNames.getIANAName(_charset);
	if (hdrCharSet == null)
	    hdrCharSet = charset;
    }

    /**
     * Sets the comment text in the top-level body part
     */
    public void setComment(String comment) throws MessagingException {
	MimeBodyPart firstPart;

	if (mp == null)  {	// If not yet multipart, then make it multipart
	    multipart = true;
	    mp = new MimeMultipart();
	}

	if (comment != null && comment.length() > 0)  {
	    firstPart = new MimeBodyPart();
	    firstPart.setText(comment, MimeUtility.mimeCharset(charset));
	    mp.addBodyPart(firstPart);
	}
    }

    /**
     * Sets the Content of the body part. The mimetype is set to be 
     * <code>contentType</code> if it is non-null, else the default
     * of "text/plain" is used. A default content encoding of "7bit" is 
     * assumed and the charset of the Object (if the object is 
     * a String) is assused to be the default charset for the client/server.
     *
     * @param content    Can be an Object or a String
     * @param contentType String specifying the mimetype
     */
    public void setContent(Object content, 
			   String contentType) throws EmailException, 
                                                      FileNotFoundException {
	setContent(content, contentType, null, null);
    }

    /**
     * Sets the Content of the body part. The mimetype is set to be 
     * <code>contentType</code> if it is non-null, else the default
     * of "text/plain" is used. The supplied <code>contentEncoding</code>
     * is placed in the Content-Transfer-Encoding header. If <code>contentEncoding</code>
     * is null the default encoding of "7bit" is used.  The character set
     * <code>ccharset</code> is assumed to be the charset of the <code>content</code>
     * object. 
     *
     * @param content    Can be an Object or a String
     * @param contentType String specifying the mimetype
     * @param contentEncoding String specifying the encoding of the content
     * @param ccharset    String specfiying the charset of the object.
     * @throws           EmailException, FileNotFoundException.                              
     */
    public void setContent(Object content, String contentType,
			   String contentEncoding, String ccharset) throws EmailException,
				FileNotFoundException {
	if (contentType == null || contentType.length() == 0)
	    contentType = "text/plain";

	if (contentEncoding == null || contentEncoding.length() == 0)
	    contentEncoding = "7bit";
	
	if (ccharset == null || ccharset.length() == 0)
	    ccharset = charset;

	try {
	    addContent(content, null, contentType, contentEncoding, ccharset);
	} catch (MessagingException e) {
	    throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_NO_FILE_CONTENT,"");
	  }
    }

    /**
     * Sets the Internet address of the "From" header.
     */
    public void setFrom(String from) throws AddressException, 
					    MessagingException, UnsupportedEncodingException {
	if(from == null || from.length() == 0) {
	    Address[] _from_addr = msg.getFrom();
	    if (_from_addr == null || _from_addr[0] == null){
		// nothing already exists so, by Javamail convention, we should set it
		msg.setFrom();		
	    }
	} else {
	    _from=from;
	    InternetAddress _from_addr = new InternetAddress(from);
	    String persona = _from_addr.getPersonal();
		    _from_addr.setPersonal(persona, MimeUtility.mimeCharset(hdrCharSet));
		    msg.setFrom(_from_addr);
	}
    }

    /**
     * This method sets the header charset. The charset specifies how 
     * the data in the headers are encoded. Standard IANA charset 
     * names should be used.
     */
    public void setHeaderCharset(String _hdrCharset) {
	if (_hdrCharset == null || _hdrCharset.length() == 0)
	    return;
	else {
	   hdrCharSet = EncodingNames.getIANAName(_hdrCharset);
	}
    }

    /**
     * Sets the "X-mailer" header value to the specified <code>mailer</code>
     * string. If <code>mailer</code> is null the header is not set at all.
     */
    public void setMailer(String mailer) throws MessagingException, EmailException {
		setmailer = true;
		try {
			if (mailer != null) {
   		    	String persona = mailer;
   		    	msg.setHeader("X-Mailer", MimeUtility.encodeText(persona, hdrCharSet, "B"));
			} 
		} catch (UnsupportedEncodingException e) {
			throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_INVALID_CHARSET, "", charset);
		}
    }

    /**
     * Sets MIME object in stream form.
     * Only a <code>value</code> that is an instance of java.io.InputStream is processed.
     *
     * setMimeObject is supposed to be called by SMTP services only and will do much of its work in silenced
     * mode.
     *
     */
    public void setMimeObject(Object value) throws Exception {
	mimeObject = value;
	String from=null, subject=null, to=null;
	if (mimeObject instanceof InputStream) {
	    InputStream mimeStream = (InputStream)mimeObject;

	    // Is this a "buffered" stream ? If not - turn it into one - we will need to re-read data
	    if (!(mimeStream instanceof ByteArrayInputStream) && !(mimeStream instanceof java.io.BufferedInputStream))
		mimeStream = new java.io.BufferedInputStream(mimeStream);

	    // convert to mime headers and validate headers found in the stream.
	    streamheaders = new InternetHeaders(mimeStream);

	    validateHeaders(streamheaders);

	    // Scan for from, to, subject
	    // To : and From : are mandatory, Subject : is optional
	    from = checkHeader("From", _from, streamheaders);
	    to = checkHeader("To", _to, streamheaders);
	    try {
			subject = checkHeader("Subject", _subject, streamheaders);
		} catch (Exception e){
			//ignore
			}

	    smtpstream = new SmtpStream();
	    smtpstream.from(MimeUtility.encodeText(from, MimeUtility.mimeCharset(hdrCharSet),"B"));
	    smtpstream.to(MimeUtility.encodeText(to, MimeUtility.mimeCharset(hdrCharSet),"B"));
	    // pass on the wheel
	    smtpstream.setInputStream(mimeStream);
	}   
    }

    /**
     * Sets the subject line with <i>subject</i>, using the global
     * header charset. A null <i>subject</i> is ignored.
     */
    public void setSubject(String subject) throws MessagingException {
	if(subject == null)
	    return;
	_subject=subject;
	msg.setSubject(subject, MimeUtility.mimeCharset(hdrCharSet));
    }

    /**
     Sets the Destination line with the list of addresses from <i>to</i>.
     * The format should be multiple email addresses separated by commas
     */
    public void setTo(String to) throws AddressException, 
			       	        MessagingException, EmailException, UnsupportedEncodingException {
	if(to == null)
	    return;

	InternetAddress[] recipients = InternetAddress.parse(to, false);
	if (recipients == null)
		throw new EmailException(EmailExceptionBundle.class, 
	    		EmailExceptionBundle.SMTP_INVALID_TO_FIELD, "", to);		
	_to=to;
	// set up personals correctly
	for( int i = 0; i < recipients.length; i++ ) {
	    String persona = recipients[i].getPersonal();
	    recipients[i].setPersonal(persona, MimeUtility.mimeCharset(hdrCharSet));
	}
	msg.setRecipients(Message.RecipientType.TO, recipients);
    }

    /**
     Sets the Destination line with the list of addresses from <i>to</i>.
     */
    public void setTo(String to[]) throws AddressException, 
			       	        MessagingException, EmailException, UnsupportedEncodingException {
		int         i;
		if(to == null)
	    	return;
	    	InternetAddress[] recipients = new InternetAddress[to.length];
		int n = 0;

		for( i = 0; i < to.length; i++ ) {
            if(to[i] != null) {
			recipients[n] = new InternetAddress(to[i]);
			String persona = recipients[n].getPersonal();
			recipients[n].setPersonal(persona, MimeUtility.mimeCharset(hdrCharSet));
			n++;
		    }
		}
		if (n < recipients.length) {
		    InternetAddress[] all = recipients;
		    recipients = new InternetAddress[n];
		    System.arraycopy(all, 0, recipients, 0, n);
		}
		msg.setRecipients(Message.RecipientType.TO, recipients);
    }

    private static final void validateHeaders(InternetHeaders hdrs) throws Exception{
	Header h;
	for (Enumeration e = hdrs.getAllHeaders(); e.hasMoreElements() ;) {
	    h = (Header) e.nextElement();
	    if (h.getName().trim().indexOf(" ")!=-1) 
		// no spaces allowed in the header name
		throw new EmailException(EmailExceptionBundle.class, 
	    	EmailExceptionBundle.SMTP_INVALID_HEADER, "", h.getName());
	    if (h.getValue() == null || h.getValue().length() == 0)
		throw new EmailException(EmailExceptionBundle.class, 
	    	EmailExceptionBundle.SMTP_INVALID_HEADER, "", h.getName());
	    // also weed out the case where header value matches header name
	    if (h.getName().equals(h.getValue()))
		throw new EmailException(EmailExceptionBundle.class, 
	    	EmailExceptionBundle.SMTP_INVALID_HEADER, "", h.getName());
	}
    }
}
