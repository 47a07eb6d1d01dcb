/*
 * Sends mail through EmailMessage to a local SmtpSink and checks what arrived: recipients, sender,
 * subject and MIME parts. Each test points the client at the sink through system properties that
 * start sets and stop removes, so one test's server port never leaks into the next.
 */
package com.wm.net;

import static org.junit.Assert.*;

import com.wm.net.email.SmtpSink;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EmailMessageTest {
	SmtpSink sink;

	@Before
	public void start() throws Exception {
		sink = new SmtpSink();
		System.setProperty("watt.server.smtpServer", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(sink.port()));
	}

	@After
	public void stop() {
		sink.stop();
		System.clearProperty("watt.server.smtpServer");
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	@Test
	public void textAndAttachmentsAreDelivered() throws Exception {
		EmailMessage em = new EmailMessage(new String[] {"to@x.test", "other@x.test"}, "me@x.test", "report");
		em.addAttachment("a,b;1,2".getBytes(), "data.csv", "text/csv");
		em.addBody("see attached");
		em.send();

		// Two recipients produce two deliveries; each envelope holds the sender at index 0 and the
		// recipient at index 1.
		assertEquals(2, sink.data.size());
		assertEquals("me@x.test", sink.envelopes.get(0)[0]);
		MimeMessage m = sink.message(0);
		assertEquals("report", m.getSubject());
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertEquals(2, mp.getCount());
		// the body set with addBody stays, as the first part
		assertEquals("see attached", new String(mp.getBodyPart(0).getInputStream().readAllBytes()));
		assertEquals("data.csv", mp.getBodyPart(1).getFileName());
		assertEquals("a,b;1,2", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));

		em = new EmailMessage(new String[] {"to@x.test"}, "me@x.test", "plain");
		em.addBody("just text");
		em.send();
		// message(2) is the third delivery, because the two from the first message come first.
		assertEquals("just text", sink.message(2).getContent().toString().trim());
		try {
			new EmailMessage(new String[0], "me@x.test", "none");
			fail();
		} catch (NetException e) {
			assertTrue(e.getMessage().endsWith("No recipients to reply to"));
		}
	}

	@Test
	public void emptyRecipientEntriesAreSkipped() throws Exception {
		// The null and the empty entry are dropped, so only one delivery reaches the sink.
		EmailMessage em = new EmailMessage(new String[] {"to@x.test", null, ""}, "me@x.test", "gaps");
		em.addBody("text");
		em.send();
		assertEquals(1, sink.data.size());
		assertEquals("to@x.test", sink.envelopes.get(0)[1]);
	}
}
