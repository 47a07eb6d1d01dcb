/*
 * Exercises the MIME tree reader and writer. A raw message is parsed into nested MimeData nodes
 * read through MimeDataUtil. Messages are built part by part and written back as an envelope
 * stream that JavaMail must be able to re-parse. S/MIME input is refused with a MimeDataException
 * that carries the signed or encrypted payload, and the SMimeCanonicalizer rewrites line endings.
 * The content handlers are installed once before the class runs, and every test builds its input
 * from in-memory strings or temporary files.
 */
package com.wm.net.mime;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import iaik.security.smime.SMimeSigned;
import iaik.security.smime.SignedContent;
import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the program registers the handlers at its start; they can be set once per JVM
	@BeforeClass
	public static void handlers() {
		try {
			DataContentHandlerFactory_WM.init();
		} catch (Error alreadySet) {
		}
	}

	/**
	 * A three-part message: a text part, a nested multipart/alternative holding one HTML part, and
	 * a base64 part with Content-ID <bin1> that the tree test expects to decode to the bytes 0, 1,
	 * 2, -1. Every line ends in CRLF.
	 */
	static final String MSG = "From: a@x.test\r\nSubject: hi\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"BB\"\r\n\r\npreamble\r\n"
			+ "--BB\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nhello\r\n"
			+ "--BB\r\nContent-Type: multipart/alternative; boundary=\"CC\"\r\n\r\n"
			+ "--CC\r\nContent-Type: text/html\r\n\r\n<b>x</b>\r\n--CC--\r\n"
			+ "--BB\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
			+ "Content-ID: <bin1>\r\n\r\nAAEC/w==\r\n--BB--\r\n";

	static InputStream in(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
	}

	/**
	 * This is the reverse of in: it reads the whole stream and maps each byte back to one char. It
	 * takes an Object because MimeDataUtil returns part content as Object.
	 */
	static String text(Object stream) throws Exception {
		return new String(((InputStream) stream).readAllBytes(), "ISO-8859-1");
	}

	/**
	 * Swaps System.err for a buffer while r runs and restores it in finally, even if r throws, so
	 * later tests still write to the real stream. It returns the captured text decoded as UTF-8.
	 */
	String stderrOf(Runnable r) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			r.run();
		} finally {
			System.setErr(old);
		}
		return err.toString("UTF-8");
	}

	@Test
	public void mainsReadTheirFiles() throws Exception {
		File f = tmp.newFile("msg.eml");
		Files.write(f.toPath(), MSG.getBytes("ISO-8859-1"));
		// MimeData registers the handlers itself, so it runs in a JVM of its own
		assertEquals("Key found\n", com.wm.net.NetFixtures.runMain(java.util.Collections.emptyList(), MimeData.class.getName(), f.getPath()));
		assertTrue(com.wm.net.NetFixtures.runMain(java.util.Collections.emptyList(), MimeData.class.getName(), f.getPath() + ".none")
				.startsWith("Caught exception"));
		// MimePartData.main runs in this JVM. A readable file prints nothing to stderr, while a
		// missing file prints a message starting with "Caught exception" instead of throwing.
		assertEquals("", stderrOf(() -> MimePartData.main(new String[] {f.getPath()})));
		assertTrue(stderrOf(() -> MimePartData.main(new String[] {f.getPath() + ".none"})).startsWith("Caught exception"));
	}

	@Test
	public void parsesMultipartIntoTree() throws Exception {
		MimeData md = new MimeData(in(MSG));
		assertEquals("multipart/mixed", MimeDataUtil.getContentType(md));
		assertEquals("mixed", md.getSubType());
		assertEquals("BB", md.getParameterList().get("boundary"));
		assertEquals("hi", MimeDataUtil.getHeaderValue(MimeDataUtil.getMimeHeader(md), "subject"));
		// Only top-level parts count, so the nested alternative counts as one and the total is 3.
		assertEquals(3, MimeDataUtil.getNumParts(md));

		assertEquals("hello", text(MimeDataUtil.getBodyPartContent(md, 0, null)));
		// A nested multipart comes back as a MimeData node, not as a stream.
		MimeData alt = (MimeData) MimeDataUtil.getBodyPartContent(md, 1, null);
		assertEquals("alternative", alt.getSubType());
		assertEquals("<b>x</b>", text(MimeDataUtil.getBodyPartContent(alt, 0, null)));
		assertEquals("text/html", MimeDataUtil.getContentType(MimeDataUtil.getBodyPartHeader(alt, 0, null)));
		// Index -1 selects the part by Content-ID. "<BIN1>" finds the part declared as "<bin1>",
		// so the match ignores case, and the content comes back base64-decoded.
		assertArrayEquals(new byte[] {0, 1, 2, -1},
				((InputStream) MimeDataUtil.getBodyPartContent(md, -1, "<BIN1>")).readAllBytes());
		// An unknown Content-ID gives null rather than an exception.
		assertNull(MimeDataUtil.getBodyPartContent(md, -1, "<nope>"));

		// written back with its own subtype and boundary
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), MimeDataUtil.getEnvelopeStream(
				new MimeData(in(MSG.replace("multipart/mixed", "multipart/related")))));
		javax.mail.internet.ContentType ct = new javax.mail.internet.ContentType(m.getContentType());
		assertEquals("multipart/related", ct.getBaseType());
		assertEquals("BB", ct.getParameter("boundary"));
		assertEquals(3, ((MimeMultipart) m.getContent()).getCount());

		// a lone part keeps only its content headers; text without a type is text/plain
		MimeData single = new MimeData(in("Subject: s\r\n\r\njust text\r\n"));
		assertEquals(1, MimeDataUtil.getNumParts(single));
		assertEquals("text/plain", MimeDataUtil.getContentType(single));
		IData ph = MimeDataUtil.getBodyPartHeader(single, 0, null);
		assertNull(MimeDataUtil.getHeaderValue(ph, "subject"));
		// The part header gains a 7bit transfer encoding even though the input declared none.
		assertEquals("7bit", MimeDataUtil.getHeaderValue(ph, "content-transfer-encoding"));
	}

	@Test
	public void buildsPartsAndHeadersAndWritesTheEnvelope() throws Exception {
		IData hdrs = IDataFactory.create();
		IDataCursor c = hdrs.getCursor();
		c.insertAfter("Subject", "made");
		c.destroy();
		// With subtype "mixed" the envelope written later parses as multipart/mixed, and its
		// headers start from hdrs.
		MimeData md = (MimeData) MimeDataUtil.createMimeMessage(null, "mixed", hdrs);
		MimeDataUtil.addBodyPart(md, in("one"), "text/plain", "7bit", "first", false, false, null);
		// base64 content holding the byte 0xFF checks that non-ASCII bytes survive encoding and
		// decoding.
		MimeDataUtil.addBodyPart(md, in("two\u00ff"), "application/x-test", "base64", null, false, false, null);
		// The overload with the extra trailing true takes MSG as an already formed MIME entity
		// with no type given; it comes back below as a nested MimeData with its own three parts.
		MimeDataUtil.addBodyPart(md, in(MSG), null, null, null, true, false, null, true);
		IData extra = IDataFactory.create();
		c = extra.getCursor();
		c.insertAfter("X-Extra", "yes");
		c.destroy();
		MimeDataUtil.addMimeHeader(md, extra);
		assertEquals(3, MimeDataUtil.getNumParts(md));

		// Headers named in the array are left out of the written envelope, so X-Extra, added just
		// above, is missing from the parsed message.
		byte[] env = MimeDataUtil.getEnvelopeStream(md, new String[] {"X-Extra"}).readAllBytes();
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(env));
		assertEquals("made", m.getSubject());
		assertNull(m.getHeader("X-Extra"));
		assertTrue(m.getContentType().startsWith("multipart/mixed"));

		// The same bytes are parsed again with MimeData to check the round trip part by part.
		MimeData back = new MimeData(new ByteArrayInputStream(env));
		assertEquals(3, MimeDataUtil.getNumParts(back));
		IData first = MimeDataUtil.getBodyPartHeader(back, 0, null);
		assertEquals("first", MimeDataUtil.getHeaderValue(first, "content-description"));
		assertEquals("one", text(MimeDataUtil.getBodyPartContent(back, 0, null)));
		assertEquals("base64", MimeDataUtil.getHeaderValue(MimeDataUtil.getBodyPartHeader(back, 1, null),
				"content-transfer-encoding"));
		assertEquals("two\u00ff", text(MimeDataUtil.getBodyPartContent(back, 1, null)));
		MimeData nested = (MimeData) MimeDataUtil.getBodyPartContent(back, 2, null);
		assertEquals(3, MimeDataUtil.getNumParts(nested));

		MimeDataUtil.removeAllBodyParts(md);
		assertEquals(0, MimeDataUtil.getNumParts(md));
		try {
			// Content given as a String rather than an InputStream is rejected with
			// MimeDataException.
			MimeDataUtil.addBodyPart(md, "not a stream", "text/plain", null, null, false, false, null);
			fail();
		} catch (MimeDataException e) {
		}
	}

	@Test
	public void unparsableStreamWithoutTypeIsRefused() throws Exception {
		MimeData md = (MimeData) MimeDataUtil.createMimeMessage(null, "mixed", null);
		InputStream broken = in("Content-Type: multipart/mixed\r\n\r\nno boundary\r\n");
		try {
			// The multipart header has no boundary, so the stream cannot be parsed, and with no
			// fallback content type the add fails. The count staying at 0 shows that no half-built
			// part is left behind.
			MimeDataUtil.addBodyPart(md, broken, null, null, null, true, false, null, true);
			fail();
		} catch (MimeDataException e) {
		}
		assertEquals(0, MimeDataUtil.getNumParts(md));
	}

	@Test
	public void signedAndEncryptedAreRecognised() throws Exception {
		java.security.KeyStore ks = com.wm.net.NetFixtures.selfSigned(tmp.getRoot(), "CN=signer");
		java.security.PrivateKey key = (java.security.PrivateKey) ks.getKey("s", "changeit".toCharArray());
		java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) ks.getCertificate("s");
		// false gives a clear-signed body. Parsing it must throw with isSigned set and the
		// readable text as the exception's content.
		SignedContent clear = new SignedContent(false);
		clear.setText("signed text");
		clear.addSigner(key, cert);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		clear.writeTo(body);
		try {
			new MimeData(in("From: a@x.test\r\nContent-Type: " + clear.getContentType() + "\r\n\r\n" + body));
			fail();
		} catch (MimeDataException e) {
			assertTrue(e.isSMime() && e.isSigned() && !e.isEncrypted());
			assertTrue(text(e.getContent()).contains("signed text"));
		}

		// true gives opaque signed data. It is sent base64, so the content in the exception must
		// already be decoded for IAIK to verify the signer.
		SignedContent opaque = new SignedContent(true);
		opaque.setText("opaque text");
		opaque.addSigner(key, cert);
		body = new ByteArrayOutputStream();
		opaque.writeTo(body);
		try {
			new MimeData(in("Content-Type: " + opaque.getContentType() + "\r\nContent-Transfer-Encoding: base64\r\n\r\n"
					+ Base64.getMimeEncoder().encodeToString(body.toByteArray()) + "\r\n"));
			fail();
		} catch (MimeDataException e) {
			assertTrue(e.isSMime() && e.isSigned());
			// the transfer encoding is undone: the PKCS#7 signed data itself
			assertEquals(cert, new SMimeSigned((InputStream) e.getContent()).verify());
		}

		try {
			// Enveloped data is flagged as encrypted and not signed, and its content is the
			// decoded body, so "AAECAw==" yields the bytes 0, 1, 2, 3.
			new MimeData(in("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
					+ "Content-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n"));
			fail();
		} catch (MimeDataException e) {
			assertTrue(e.isSMime() && e.isEncrypted() && !e.isSigned());
			assertArrayEquals(new byte[] {0, 1, 2, 3}, ((InputStream) e.getContent()).readAllBytes());
		}
		IData h = IDataFactory.create();
		IDataCursor c = h.getCursor();
		c.insertAfter("Content-Type", "application/octet-stream; name=smime.p7m");
		c.destroy();
		// A generic octet-stream type also counts as encrypted when its name parameter is
		// smime.p7m, and such a header is not certs-only.
		assertTrue(MimeDataUtil.isEncrypted(h));
		assertFalse(MimeDataUtil.isCertsOnly(h));
	}

	// application/pkcs7-mime with signed data is read as an opaque SignedContent and written back
	@Test
	public void opaqueSignedPartInMultipart() throws Exception {
		java.security.KeyStore ks = com.wm.net.NetFixtures.selfSigned(tmp.getRoot(), "CN=signer");
		SignedContent opaque = new SignedContent(true);
		opaque.setText("inner text");
		opaque.addSigner((java.security.PrivateKey) ks.getKey("s", "changeit".toCharArray()),
				(java.security.cert.X509Certificate) ks.getCertificate("s"));
		javax.mail.internet.MimeBodyPart signedPart = new javax.mail.internet.MimeBodyPart();
		signedPart.setContent(opaque, opaque.getContentType());
		javax.mail.internet.MimeBodyPart textPart = new javax.mail.internet.MimeBodyPart();
		textPart.setText("plain");
		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(textPart);
		mixed.addBodyPart(signedPart);
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setContent(mixed);
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);

		MimeData md = new MimeData(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, MimeDataUtil.getNumParts(md));
		// The header still reports application/pkcs7-mime, even though the content is kept as a
		// raw stream.
		assertEquals("application/pkcs7-mime", MimeDataUtil.getContentType(MimeDataUtil.getBodyPartHeader(md, 1, null)));
		// the S/MIME part is kept whole (headers and body)
		SignedContent back = (SignedContent) new javax.mail.internet.MimeBodyPart(
				(InputStream) MimeDataUtil.getBodyPartContent(md, 1, null)).getContent();
		// verify returns the signer's certificate, which must match the one that signed.
		assertEquals(ks.getCertificate("s"), back.verify());
		assertEquals("signed-data", back.getSMimeType());
	}

	@Test
	public void mainListsTheSignedHandlers() throws Exception {
		// The handler factory can be set only once per JVM, so the main method runs in a process
		// of its own.
		String out = com.wm.net.NetFixtures.runMain(java.util.Collections.emptyList(),
				DataContentHandlerFactory_WM.class.getName());
		// The output begins and ends with the IAIK signed_content handler for text, and the
		// "Preferred is" line before the last pair has nothing after it.
		assertTrue(out, out.startsWith("class for text is iaik.security.smime.signed_content\n"));
		assertTrue(out, out.endsWith("Preferred is \nclass for text is iaik.security.smime.signed_content\n"
				+ "name  for text is content-handler\n"));
	}

	@Test
	public void canonicalizerMakesCrlfLines() throws Exception {
		SMimeCanonicalizer can = new SMimeCanonicalizer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For text with 7bit encoding, LF, a lone CR and CRLF each become one CRLF. The final "\r"
		// followed by "\ne" in the next write gives a single break, so "d", "\n", "\r", "\ne"
		// produce "d\r\n\r\ne".
		try (java.io.OutputStream o = can.canonicalizeOutputStream(out, "text/plain", "7bit")) {
			o.write("a\nb\rc\r\nd".getBytes());
			o.write('\n');
			o.write("\r".getBytes());
			o.write("\ne".getBytes());
		}
		assertEquals("a\r\nb\r\nc\r\nd\r\n\r\ne", out.toString());
		// Content that is not text, or is binary, gets the underlying stream back without
		// wrapping.
		assertSame(out, can.canonicalizeOutputStream(out, "application/x", "binary"));

		// The input side stops at the line "--outer" and drops the break before it. The header
		// lines and the blank line become CRLF, but the bare LF between line1 and line2 in the
		// body is kept.
		InputStream ci = can.canonicalizeInputStream(new LineInputStream(in(
				"Content-Type: text/plain\n\nline1\nline2\r\n--outer\nafter")), "outer");
		assertEquals("Content-Type: text/plain\r\n\r\nline1\nline2", text(ci));
	}

	@Test
	public void parsedDataKnowsItsTypeAndCopiesOnce() throws Exception {
		MimeData md = new MimeData(in(MSG));
		assertEquals("multipart/mixed", md.getContentType());
		// A MimeData built with no input reports text/plain.
		assertEquals("text/plain", new MimeData().getContentType());
		// The copy must hold exactly one HEADERS entry, and counting keys over a cursor would
		// catch a duplicate.
		IDataCursor c = md.copy().getCursor();
		int headers = 0;
		while (c.next())
			if (MimeData.HEADERS.equals(c.getKey()))
				headers++;
		assertEquals(1, headers);
	}

	@Test
	public void canonicalizerKeepsLinesAcrossCalls() throws Exception {
		SMimeCanonicalizer can = new SMimeCanonicalizer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A CR at the end of one write is held until the next byte: "a\r" then "b" gives "a\r\nb",
		// and a following "\nc" after a non-CR byte becomes its own break.
		try (java.io.OutputStream o = can.canonicalizeOutputStream(out, "text/plain", "7bit")) {
			o.write("a\r".getBytes());
			o.write("b".getBytes());
			o.write("\nc".getBytes());
		}
		assertEquals("a\r\nb\r\nc", out.toString());

		// byte by byte, and a first line that is empty
		InputStream ci = can.canonicalizeInputStream(new LineInputStream(in("one\ntwo\n--outer\nafter")), "outer");
		StringBuilder sb = new StringBuilder();
		// Reading one byte at a time must give the same text as a bulk read: "one\r\ntwo", with
		// the break before the boundary dropped.
		for (int b = ci.read(); b >= 0; b = ci.read())
			sb.append((char) b);
		assertEquals("one\r\ntwo", sb.toString());
		ci = can.canonicalizeInputStream(new LineInputStream(in("\nx\n--outer\n")), "outer");
		byte[] buf = new byte[10];
		// An empty first line still becomes CRLF, so "\r\n" plus "x" makes 3 bytes, and the break
		// before "--outer" is dropped.
		assertEquals(3, ci.read(buf, 0, 10));
	}
}
