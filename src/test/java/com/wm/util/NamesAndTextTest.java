/*
 * Covers the name, encoding and text helpers: XML name validation and decoding, qualified-name
 * composition, character set detection, Unicode escapes, Base64 passwords, tokenizing and wildcard
 * matching, zipping with a manifest, path containment and serialization of a localized exception.
 * Files are created in a TemporaryFolder that JUnit removes after each test.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.util.resources.UtilExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NamesAndTextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ncnameSelfTestSucceeds() {
		// NCName.main writes its results to System.out, so output is captured and the old stream
		// restored in finally even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			NCName.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		// split returns one more piece than there are separators, hence minus one; exactly 25
		// successes are expected.
		assertEquals(text, 25, text.split("result=SUCCESS").length - 1);
		assertFalse(text, text.contains("FAILED"));
	}

	@Test
	public void laoToneMarkIsANameCharacter() {
		assertTrue(NCName.VALIDATOR.validate("\u0e81\u0ec8"));
	}

	@Test
	public void qualifiedNames() throws Exception {
		// The prefix is dropped and the given namespace is used, so the result equals a QName
		// built from that namespace and po.
		QName q = QNameComposer.compose("oag:po", "http://www.oag.org/", false);
		assertEquals("po", q.getLocalName().toString());
		assertEquals(QName.create("http://www.oag.org/", "po"), q);
		// With the flag true and no namespace, the colon is encoded into the local name as _x003A_
		// instead of being refused.
		assertEquals("oag_x003A_po", QNameComposer.compose("oag:po", null, true).getLocalName().toString());
		try {
			// With no namespace and no encoding, the prefixed name is rejected and the message
			// includes it.
			QNameComposer.compose("oag:po", null, false);
			fail();
		} catch (LocalizedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("oag:po"));
		}
		try {
			// A local name that starts with a digit is invalid, and the message ends with that
			// name.
			QName.validate("urn:x", "5amount");
			fail();
		} catch (LocalizedException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("5amount"));
		}
	}

	@Test
	public void encodingDetection() throws Exception {
		// The same word in two encodings: multi-byte sequences in UTF-8, one byte per character in
		// Latin-1.
		byte[] utf8 = "gr\u00fc\u00dfe".getBytes("UTF-8");
		byte[] latin1 = "gr\u00fc\u00dfe".getBytes("ISO-8859-1");
		assertEquals("UTF8", EncUtil.detectEncoding(utf8));
		assertFalse(EncUtil.isUTF8(latin1));
		// A leading FE FF byte order mark is reported as Unicode.
		assertEquals("Unicode", EncUtil.detectEncoding(new byte[] { (byte) 0xFE, (byte) 0xFF, 0, 'a' }));
		File f = tmp.newFile("latin1.txt");
		Files.write(f.toPath(), latin1);
		// Only UTF8 is ruled out for the Latin-1 file; which other name is returned is not
		// checked.
		assertNotEquals("UTF8", EncUtil.detectEncoding(f));
		assertTrue(EncUtil.testEncoding(f, "ISO-8859-1"));
		assertEquals("UTF8", EncodingNames.getJavaName("utf-8"));
		assertEquals("\\u0443x", EncUtil.encodeUnicode("\u0443x"));
		assertEquals("\u0443x", EncUtil.decodeUnicode("\\u0443x"));
	}

	@Test
	public void longFilesTrailingBackslashAndLongEscapes() throws Exception {
		StringBuilder sb = new StringBuilder();
		// With 4089 a's followed by 1234gr, the Latin-1 ü lands at byte 4095 and ß at 4096; in the
		// UTF-8 file the two-byte characters fill bytes 4091 to 4094, so detection has to reach
		// that far into the file.
		for (int i = 0; i < 4089; i++)
			sb.append('a');
		File f = tmp.newFile("long.txt");
		Files.write(f.toPath(), (sb + "1234gr\u00fc\u00dfe").getBytes("ISO-8859-1"));
		assertFalse(EncUtil.isUTF8(f));
		Files.write(f.toPath(), (sb + "gr\u00fc\u00dfe").getBytes("UTF-8"));
		assertTrue(EncUtil.isUTF8(f));
		// A trailing backslash with nothing after it is kept as it is.
		assertEquals("a\\", EncUtil.decodeUnicode("a\\"));
		assertEquals("IBM037", EncodingNames.getIANAName("Cp037"));
		// An escape with eight hex digits decodes to a character outside the 16-bit range, which
		// Java holds as a surrogate pair.
		assertEquals("a\uD83D\uDE00", NCName.decode("a_x0001F600_"));
	}

	@Test
	public void base64PasswordsAndStrings() throws Exception {
		// getPasswd returns the stored Base64 form; setPasswd takes an encoded value and
		// getClearPasswd returns it decoded.
		assertEquals("U2FtcGxl", new Password("Sample", Password.PASSWORD_BASE64).getPasswd());
		Password p = new Password("", Password.PASSWORD_BASE64);
		p.setPasswd("ZGVtbw==");
		assertEquals("demo", p.getClearPasswd());
		assertEquals("gr\u00fc\u00dfe", Base64.decodeUTF8(Base64.encodeUTF8("gr\u00fc\u00dfe")));

		// Commas split tokens except inside quotes, the quotes stay in the token, and two adjacent
		// commas give an empty token.
		StringParser sp = new StringParser("a,'b,c',,d", ',', '\'');
		assertArrayEquals(new String[] { "a", "'b,c'", "", "d" }, sp.getTokens());
		assertTrue(new StringMatcher("*.txt").match("notes.txt"));
		// ? stands for exactly one character, so ac does not match a?c.
		assertFalse(new StringMatcher("a?c").match("ac"));
		// With true, each $ captures the text it matches, and the captures are returned joined by
		// a space.
		assertEquals("first second", new StringMatcher("get $ from $", true).getTokens("get first from second"));
		// Only the first three x's are replaced; the two left over are too short for another
		// match.
		assertEquals("123xx", Strings.replace("xxxxx", "xxx", "123"));
		// The replace turns the input into a,b before getCSL splits it on commas.
		assertArrayEquals(new String[] { "a", "b" }, Strings.getCSL("a, ,b".replace(" ,", "")));
	}

	@Test
	public void zipWithManifestAndUnzip() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "d").mkdir();
		Files.write(new File(src, "d/x.txt").toPath(), "data".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "a.zip");
		FileOutputStream fo = new FileOutputStream(zip);
		// The tree goes in under the prefix pkg, so unzipping gives out/pkg/d/x.txt plus a
		// META-INF/MANIFEST.MF listing that entry with a SHA digest.
		Files_zip(src, fo);
		fo.close();
		File out = tmp.newFolder("out");
		FileInputStream in = new FileInputStream(zip);
		com.wm.util.Files.unzip(in, out);
		assertEquals("data", new String(Files.readAllBytes(new File(out, "pkg/d/x.txt").toPath()), "UTF-8"));
		String mf = new String(Files.readAllBytes(new File(out, "META-INF/MANIFEST.MF").toPath()), "UTF-8");
		// The expected digest: SHA, which Java treats as SHA-1, over the file's bytes, in Base64
		// as written in the manifest.
		String sha = new String(Base64.encode(MessageDigest.getInstance("SHA").digest("data".getBytes("UTF-8"))));
		assertTrue(mf, mf.contains("Name: pkg/d/x.txt"));
		assertTrue(mf, mf.contains("SHA-Digest: " + sha));
	}

	@Test
	public void siblingWithTheRootsNameIsNoChild() throws Exception {
		File root = tmp.newFolder("out");
		assertTrue(com.wm.util.Files.isChildOf(root, new File(root, "x")));
		// out2 starts with the same characters as the root out but is not inside it, so
		// containment cannot be a plain string-prefix test.
		assertFalse(com.wm.util.Files.isChildOf(root, new File(tmp.getRoot(), "out2/x")));
	}

	@Test
	public void exceptionWithALoaderSerializes() throws Exception {
		// Built from a bundle name, a key and a class loader; after a round trip through Java
		// serialization the message must be the same.
		LocalizedException e = new LocalizedException("com.wm.util.resources.UtilExceptionBundle",
				UtilExceptionBundle.FILE_IO_DIR, getClass().getClassLoader());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(e);
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(e.getMessage(), ((LocalizedException) back).getMessage());
	}

	/**
	 * com.wm.util.Files is written in full because the simple name Files refers to the imported
	 * java.nio.file.Files in this class.
	 */
	private static void Files_zip(File src, FileOutputStream fo) throws Exception {
		com.wm.util.Files.zip(src, "pkg", false, fo, null);
	}
}
