/*
 * Sends mail through SmtpClient to a fresh SmtpSink per test and inspects the deliveries. The
 * cases are a multipart message with CC, BCC and a non-ASCII charset, null recipients, a raw MIME
 * stream with its own headers, and the program's main run in a separate JVM. Each delivery appears
 * in sink.data with its envelope, sender at index 0 and recipient at index 1. sink.message parses
 * a delivery back into a MimeMessage for the checks.
 */
package com.wm.net.email;

import static org.junit.Assert.*;

import com.wm.net.mime.DataContentHandlerFactory_WM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmtpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SmtpSink sink;

	// the program registers the handlers at its start; they can be set once per JVM
	@BeforeClass
	public static void handlers() {
		try {
			DataContentHandlerFactory_WM.init();
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void start() throws Exception {
		sink = new SmtpSink();
	}

	@After
	public void stop() {
		sink.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	@Test
	public void multipartWithCcBccAndCharset() throws Exception {
		File f = tmp.newFile("data.bin");
		Files.write(f.toPath(), new byte[] {1, 2, (byte) 0xfe});
		SmtpClient c = new SmtpClient("127.0.0.1", String.valueOf(sink.port()));
		c.setCharset("ISO-8859-1");
		c.setFrom("J\u00f6rg <j@x.test>");
		c.setTo("to@x.test");
		c.setCC("cc@x.test");
		c.setBCC("bcc@x.test");
		c.setSubject("Gr\u00fc\u00dfe");
		c.addBodyPart("Gr\u00fc\u00dfe\n");
		// A null first argument with a file path attaches the file, and its name becomes the
		// part's file name.
		c.addBodyPart(null, f.getPath(), "application/octet-stream", null, null);
		c.send();

		// To, CC and BCC each get their own delivery, three in all, with the envelope sender taken
		// from inside the angle brackets.
		assertEquals(3, sink.data.size());
		assertEquals("j@x.test", sink.envelopes.get(0)[0]);
		MimeMessage m = sink.message(0);
		assertEquals("Gr\u00fc\u00dfe", m.getSubject());
		assertEquals("J\u00f6rg", ((InternetAddress) m.getFrom()[0]).getPersonal());
		assertEquals("cc@x.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
		// BCC recipients are delivered but not written into the headers.
		assertNull(m.getHeader("Bcc"));
		assertEquals("sendmsg", m.getHeader("X-Mailer")[0]);
		MimeMultipart mp = (MimeMultipart) m.getContent();
		MimeBodyPart text = (MimeBodyPart) mp.getBodyPart(0);
		// The text part is base64 encoded and labelled with the charset, and its bytes decode back
		// to the original umlauts.
		assertEquals("base64", text.getEncoding());
		assertEquals("iso-8859-1", new javax.mail.internet.ContentType(text.getContentType()).getParameter("charset").toLowerCase());
		assertEquals("Gr\u00fc\u00dfe\n", new String(text.getInputStream().readAllBytes(), "ISO-8859-1"));
		MimeBodyPart file = (MimeBodyPart) mp.getBodyPart(1);
		assertEquals("data.bin", file.getFileName());
		assertArrayEquals(new byte[] {1, 2, (byte) 0xfe}, file.getInputStream().readAllBytes());
	}

	@Test
	public void nullRecipientEntriesAreSkipped() throws Exception {
		SmtpClient c = new SmtpClient("127.0.0.1", String.valueOf(sink.port()));
		c.setFrom("me@x.test");
		// Null entries are skipped, leaving one delivery.
		c.setTo(new String[] {null, "to@x.test", null});
		c.setContent("text", null);
		c.send();
		assertEquals(1, sink.data.size());
		assertEquals("to@x.test", sink.envelopes.get(0)[1]);
	}

	@Test
	public void rawStreamGoesOutAsItIs() throws Exception {
		SmtpClient c = new SmtpClient("127.0.0.1", String.valueOf(sink.port()));
		String raw = "From: Raw <raw@x.test>\r\nTo: a@x.test, b@x.test\r\nSubject: raw\r\n"
				+ "Content-Type: text/plain\r\n\r\nline one\n.dot line\r\n";
		// The envelope comes from the stream's From and To headers, with one delivery per To
		// address.
		c.setMimeObject(new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
		c.send();
		assertEquals(2, sink.data.size());
		assertEquals("raw@x.test", sink.envelopes.get(0)[0]);
		assertEquals("a@x.test", sink.envelopes.get(0)[1]);
		assertEquals("b@x.test", sink.envelopes.get(1)[1]);
		// The bare LF after "line one" goes out as CRLF; the rest of the stream is sent unchanged.
		assertTrue(new String(sink.data.get(1), "ISO-8859-1").endsWith(
				"Subject: raw\r\nContent-Type: text/plain\r\n\r\nline one\r\n.dot line\r\n"));

		// a stream without To, and a recipient the server refuses
		try {
			// setMimeObject itself rejects a stream with no To header, before any send.
			new SmtpClient("127.0.0.1", String.valueOf(sink.port())).setMimeObject(
					new ByteArrayInputStream("From: r@x.test\r\n\r\nbody\r\n".getBytes()));
			fail();
		} catch (EmailException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Invalid header To"));
		}
		c = new SmtpClient("127.0.0.1", String.valueOf(sink.port()));
		c.setMimeObject(new ByteArrayInputStream("From: r@x.test\r\nTo: nobody@x.test\r\n\r\nbody\r\n".getBytes()));
		try {
			// The sink refuses this recipient with 553, which send reports as an EmailException.
			c.send();
			fail();
		} catch (EmailException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected 25 got 553"));
		}
		// Neither failure added a delivery.
		assertEquals(2, sink.data.size());
	}

	@Test
	public void mainSendsTheTestMail() throws Exception {
		File utf8 = tmp.newFile("output.utf8");
		Files.write(utf8.toPath(), "\u00e4\u00f6\u00fc\n".getBytes("UTF-8"));
		File sjis = tmp.newFile("output.sjis");
		Files.write(sjis.toPath(), "\u65e5\u672c\n".getBytes("Shift_JIS"));
		// main runs in a separate JVM with the server and port as system properties and the two
		// files as arguments; it must print nothing.
		String out = com.wm.net.NetFixtures.runMain(Arrays.asList("-Dwatt.server.smtpServer=127.0.0.1",
				"-Dmail.smtp.port=" + sink.port()), SmtpClient.class.getName(), utf8.getPath(), sjis.getPath());
		assertEquals("", out);
		assertEquals(1, sink.data.size());
		assertEquals("user@mail.example", sink.envelopes.get(0)[1]);
		MimeMessage m = sink.message(0);
		assertEquals("This is a test of the SmtpClient", m.getSubject());
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertEquals(3, mp.getCount());
		assertEquals("output.utf8", mp.getBodyPart(0).getFileName());
		// The third part carries the Shift_JIS file's bytes unchanged.
		assertArrayEquals(Files.readAllBytes(sjis.toPath()), mp.getBodyPart(2).getInputStream().readAllBytes());
	}
}
