/*
 * Runs an in-process SMTP server on a free port of the loopback address and records each delivery.
 * accept refuses any recipient starting with "nobody@". deliver stores the raw message bytes and
 * the sender/recipient pair in two parallel lists that are safe for concurrent use, and message(i)
 * parses entry i back into a MimeMessage. The constructor starts the server, so callers read
 * port() to connect and call stop() when done.
 */
package com.wm.net.email;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** An SMTP server on 127.0.0.1 for the tests: keeps each delivery (one per recipient). */
public class SmtpSink implements SimpleMessageListener {
	public final List<String[]> envelopes = new CopyOnWriteArrayList<>();
	public final List<byte[]> data = new CopyOnWriteArrayList<>();
	final SMTPServer server;

	public SmtpSink() throws Exception {
		server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
				.simpleMessageListener(this).build();
		server.start();
	}

	public int port() {
		return server.getPortAllocated();
	}

	public void stop() {
		server.stop();
	}

	public boolean accept(String from, String recipient) {
		return !recipient.startsWith("nobody@");
	}

	public void deliver(String from, String recipient, java.io.InputStream in) throws java.io.IOException {
		// Bytes are stored before the envelope, so once an envelope appears its data is already at
		// the same index.
		data.add(in.readAllBytes());
		envelopes.add(new String[] {from, recipient});
	}

	public MimeMessage message(int i) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.get(i)));
	}
}
