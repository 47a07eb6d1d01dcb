package com.wm.net.email;

import com.sun.mail.smtp.SMTPOutputStream;
import com.wm.net.email.resources.EmailExceptionBundle;
import com.wm.util.Config;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Sends a MIME message that is already in stream form over SMTP, as it is:
 * the header lines written to getOutputStream, then the rest of the input
 * stream as the body. The server is the one in mail.smtp.host and
 * mail.smtp.port (SmtpClient puts its mail host there).
 */
public class SmtpStream {
    private String from = null;
    private Vector recipients = new Vector();
    private InputStream body = null;

    private ByteArrayOutputStream headerBuf = null;
    private PrintWriter headerOut = null;

    private Socket socket = null;
    private BufferedReader replies = null;
    private OutputStream out = null;

    public SmtpStream() {
    }

    /**
     * Sets the envelope sender from a From header value.
     */
    public void from(String from) throws AddressException {
	InternetAddress[] a = InternetAddress.parse(from, false);
	if (a.length > 0)
	    this.from = a[0].getAddress();
    }

    /**
     * Adds the envelope recipients of a To header value.
     */
    public void to(String to) throws AddressException {
	InternetAddress[] a = InternetAddress.parse(to, false);
	for (int i = 0; i < a.length; i++)
	    recipients.addElement(a[i].getAddress());
    }

    /**
     * The stream whose remaining bytes are the message body.
     */
    public void setInputStream(InputStream in) {
	body = in;
    }

    /**
     * Where the caller writes the message header lines, ended by an empty line.
     */
    public PrintWriter getOutputStream() throws IOException {
	if (headerOut == null) {
	    headerBuf = new ByteArrayOutputStream();
	    headerOut = new PrintWriter(new OutputStreamWriter(headerBuf, "ISO-8859-1"));
	}
	return headerOut;
    }

    /**
     * Connects to the mail host and delivers the header lines and the body.
     */
    public void sendMessage() throws IOException, EmailException {
	connect();
	command("MAIL FROM:<" + (from == null ? "" : from) + ">", "250");
	for (int i = 0; i < recipients.size(); i++)
	    command("RCPT TO:<" + recipients.elementAt(i) + ">", "25");
	command("DATA", "354");

	SMTPOutputStream data = new SMTPOutputStream(out);
	if (headerOut != null) {
	    headerOut.flush();
	    headerBuf.writeTo(data);
	}
	if (body != null) {
	    byte[] buf = new byte[8192];
	    int n;
	    while ((n = body.read(buf)) >= 0)
		data.write(buf, 0, n);
	}
	data.ensureAtBOL();
	command(".", "250");
    }

    /**
     * Ends the session and closes the connection.
     */
    public void close() throws IOException {
	if (socket == null)
	    return;
	try {
	    command("QUIT", "221");
	} catch (EmailException e) {
	    // the message is sent; a bad answer to QUIT does not matter
	} finally {
	    socket.close();
	    socket = null;
	}
    }

    private void connect() throws IOException, EmailException {
	if (socket != null)
	    return;
	String host = Config.getProperty("localhost", "mail.smtp.host");
	int port = Integer.parseInt(Config.getProperty("25", "mail.smtp.port"));
	Socket s = new Socket();
	try {
	    s.connect(new InetSocketAddress(host, port),
		      Integer.parseInt(Config.getProperty("0", "mail.smtp.connectiontimeout")));
	    s.setSoTimeout(Integer.parseInt(Config.getProperty("0", "mail.smtp.timeout")));
	    replies = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
	    out = new BufferedOutputStream(s.getOutputStream());
	} catch (IOException e) {
	    s.close();
	    throw e;
	}
	socket = s;
	check(readReply(), "220");

	String me = Config.getProperty("mail.smtp.localhost");
	if (me == null) {
	    try {
		me = InetAddress.getLocalHost().getHostName();
	    } catch (java.net.UnknownHostException e) {
		me = "localhost";
	    }
	}
	if (!reply("EHLO " + me).startsWith("250"))
	    command("HELO " + me, "250");
    }

    private void command(String cmd, String code) throws IOException, EmailException {
	check(reply(cmd), code);
    }

    private String reply(String cmd) throws IOException {
	out.write((cmd + "\r\n").getBytes("ISO-8859-1"));
	out.flush();
	return readReply();
    }

    private void check(String r, String code) throws EmailException {
	if (!r.startsWith(code))
	    throw new EmailException(EmailExceptionBundle.class,
				     EmailExceptionBundle.SMTP_INVALID_REPLY, "",
				     new Object[] {code, r});
    }

    // a reply ends with the line whose code is followed by a space
    private String readReply() throws IOException {
	String line;
	do {
	    line = replies.readLine();
	    if (line == null)
		throw new IOException("SMTP connection closed");
	} while (line.length() > 3 && line.charAt(3) == '-');
	return line;
    }
}
