package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/************************
 * =============================================================
 *
 * This class provides the basic functionality of sending email.
 *
 * class EmailMessage
 * -----------------------
 * The SMTP server to use is determined from:
 *     the Config property watt.server.smtpServer
 *     or from
 *     the Config property mail.smtp.host
 *
 * Usage :
 *   EmailMessage em;
 *   em = new EmailMessage(recipients, from, subject);
 *   If you want an attachment :
 *   em.addAttachment(attConts, attFname, attCT, attEnc);
 *   em.addBody(message);
 *   em.send();
 *   The recipients param cannot be null or empty, or
 *   instantiation will fail.
 *   If attConts is null, no attachment is added.
 *
 *
 */

public class EmailMessage {

	private String smtp_server = null;     /* smtp server to use */
	private MimeMessage msg = null;
	private Multipart mp = null;
	private Session rsession = null;
	private MimeBodyPart bodyPart = null;  /* body text, first part once there are attachments */

	/** Create an email message.
	 * if from is null, the from address is determined from the
	 * operating system. The smtp_server is determined from the
	 * Config properties watt.server.smtpServer and mail.smtp.host,
	 * in that order.
	 * @param sendto list of destination recipient email addresses
	 * @param from originator
	 * @param subject subject
	 */
	public EmailMessage(String [] sendto, String from, String subject)
		throws Exception {
		// These are the live system properties, so putting mail.smtp.host below changes it for the
		// whole JVM.
		Properties props = System.getProperties();

		// support both the "watt.server.smtpServer" Config property name
		// and the "mail.smtp.host" name that is standardized by JavaMail
		smtp_server = Config.getProperty((String)null, "watt.server.smtpServer");
		if (smtp_server == null) {
			// When only mail.smtp.host is set, it is already in the properties, so nothing is
			// copied.
			smtp_server = Config.getProperty((String)null, "mail.smtp.host");
		} else {
			props.put ("mail.smtp.host", smtp_server);
		}
		// JavaMail keeps one default session, and properties passed on later calls don't replace
		// those it was first created with.
		rsession = Session.getDefaultInstance(props, null);
		msg = new MimeMessage(rsession);
		// Null or empty recipient lists are rejected only after the session and message exist.
		if (sendto == null || sendto.length == 0) {
			throw new NetException(NetExceptionBundle.class,
			NetExceptionBundle.EMAIL_NO_RECPT, "");
		}
		List<InternetAddress> recipients = new ArrayList<InternetAddress>();
		for (int i = 0; i < sendto.length; i++) {
			if (sendto[i] == null || sendto[i].length() <= 0) {
				continue;
			}
			recipients.add(new InternetAddress(sendto[i]));
		}
		msg.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[recipients.size()]));
		if (from != null) {
			InternetAddress pfrom = new InternetAddress(from);
			msg.setFrom(pfrom);
		} else
			msg.setFrom();  // set from using operating system user
		msg.setSubject(subject);
		msg.setSentDate(new Date());
	}

	/** Add an attachment to this email message.
	 * @param content object to send
	 * @param filename the file name of the attachment
	 * @param contenttype the MIME type of the content
	 * @param encoding the content transfer encoding, typically 'base64'
	 */
	public void addAttachment(Object content, String filename,
		String contenttype, String encoding) {
		// Any failure is passed to the caller as an unchecked exception.
		try {
			if (mp == null)
				mp = new MimeMultipart();
			// The multipart is created before this check, so even a null content makes send() use
			// the multipart.
			if (content == null) return;
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setContent(content, contenttype);
			if (filename != null)
				mbp.setFileName(filename);
			if (encoding != null)
				mbp.setHeader("Content-Transfer-Encoding", encoding);
			mp.addBodyPart(mbp);
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Add an attachment to this email message without a content type.
	 * @param bob byte array to send
	 * @param filename the file name of the attachment
	 */
	public void addAttachment(byte [] bob, String filename) {
		addAttachment(bob, filename, null);
	}

	/** Add an attachment to this email message
	 * @param bob byte array to send
	 * @param filename the file name of the attachment
	 * @param contenttype the MIME type of the content
	 */
	public void addAttachment(byte [] bob, String filename,
				String contenttype) {
		try {
			if (mp == null)
				mp = new MimeMultipart();
			// The Content-Type header is set only when a content type is given; the bytes become
			// the part's raw content.
			InternetHeaders hdrs = new InternetHeaders();
			String encodings = null;
			if (contenttype != null) {
				encodings = new StringBuffer(contenttype).append("; name=").append(filename).toString();
				hdrs.setHeader("Content-Type", contenttype);

			}
            ByteArrayInputStream bais = new ByteArrayInputStream(bob);
            MimeBodyPart mbp = new MimeBodyPart(hdrs, bob);
			if (filename != null)
			   mbp.setFileName(filename);
			mp.addBodyPart(mbp);
		}
		catch (Exception ex) {
		}
	}


	/**
	 * Add a text body to a message
	 * @param body body of message, cannot be null
	 */
	public void addBody(String body) {
		try {
			// Replaces any earlier content; plain text only.
			msg.setContent(body, "text/plain");
			bodyPart = new MimeBodyPart();
			bodyPart.setContent(body, "text/plain");
		}
		catch (Exception ex) {
		}
	}

    /** Send the email.
     */
    public void send() throws MessagingException {
		if (msg == null) return;
		// Once any addAttachment call has run, the multipart becomes the whole content, with the
		// text set by addBody as its first part.
		if (mp != null) {
			if (bodyPart != null && bodyPart.getParent() != mp)
				mp.addBodyPart(bodyPart, 0);
			msg.setContent(mp);
		}
        // Sends through the SMTP host in the session properties.
        Transport.send(msg);
    }
}
