/*
 * Exercises the toolkit's utility classes, one behaviour per test. The first test sends one
 * 400-character value through an ini file on disk, a hex round trip and CRCs, then computes
 * CBC-MACs over it and compares them with Bouncy Castle's engines. The other tests each pin one
 * rule of the ini reader, the MAC, the transport reader, authorization codes, the CRC, the digest
 * chainer, secure buffers, sets, maps or the transaction counter. Security providers and the
 * transaction counter are shared by the whole JVM, so providers are registered only when absent
 * and counts are read as baselines rather than absolute values.
 */
package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.CertificateSelector;
import com.solrator.toolkit.LoginCounter;
import com.solrator.toolkit.PKCS7Counter;
import com.solrator.toolkit.Set;
import com.solrator.toolkit.exceptions.AuthorizationCodeException;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.security.cipher.SecretKey;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The toolkit utilities: ini files, byte arrays, CRC, CAST5 and triple DES MACs, extended hasher,
 * secure strings, authorization codes, PEM text, sets and maps, transaction counting.
 */
public class UtilitiesTest {

  /**
   * Gives each test a fresh directory that JUnit deletes afterwards, so files written by different
   * tests never collide.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void utilitiesWorkTogetherOnAFile() throws Exception {
    // an ini file with a long value written and read back through a file
    StringBuffer longValue = new StringBuffer();
    // Forty copies of ten digits make a 400-character value, which checks that a long ini value
    // survives a write and a read.
    for (int i = 0; i < 40; i++)
      longValue.append("0123456789");
    IniFile ini = new IniFile();
    ini.putString("Entrust Settings", "Server", "127.0.0.1+389");
    ini.putInt("Entrust Settings", "Timeout", 30);
    ini.putString("Data", "Blob", longValue.toString());
    File f = folder.newFile("client.ini");
    FileOutputStream out = new FileOutputStream(f);
    ini.writeStream(out);
    out.close();
    // Reading back through the path checks what writeStream actually put on disk, not the map held
    // in memory.
    IniFile read = new IniFile(f.getPath());
    assertEquals("127.0.0.1+389", read.getString("Entrust Settings", "Server"));
    assertEquals(30, read.getInt("Entrust Settings", "Timeout"));
    // The same stored text answers both getInt and getString.
    assertEquals("30", read.getString("Entrust Settings", "Timeout"));
    assertEquals(longValue.toString(), read.getString("Data", "Blob"));
    // A key missing from an existing section reads as the empty string, not null.
    assertEquals("", read.getString("Data", "Missing"));

    // its bytes through ByteArray, CRC and PEM text
    ByteArray bytes = new ByteArray(longValue.toString().getBytes("iso_8859-1"));
    ByteArray copy = new ByteArray();
    // Encoding to hex and decoding again must give back the same 400 bytes.
    copy.fromHexString(bytes.toHexString());
    assertTrue(copy.isEqual(bytes));
    CRC crc = new CRC();
    // The string overload with length 400 must cover the same bytes as the array, which holds
    // because each digit is one byte in ISO-8859-1.
    assertEquals(crc.calculateCRC(bytes.getArray()), crc.calculateCRC(longValue.toString(), 400));
    // The dashed line, the space and the line breaks are dropped, leaving only the encoded
    // characters and the padding.
    assertEquals("QUJD=", new PEMString("-----\nQU JD\r\n=").getPemString());

    // CAST5 and triple DES CBC-MACs through the installed providers, as Bouncy Castle computes them
    if (Security.getProvider("Entrust") == null)
      Security.insertProviderAt(new Entrust(), 1);
    // Providers are process-wide, so each is inserted only when absent; positions 1 and 2 put
    // Entrust and IAIK ahead of the providers already installed.
    if (Security.getProvider("IAIK") == null)
      Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
    // Key bytes run 0, 7, 14 and so on; each algorithm below takes only the prefix it needs.
    byte[] key = new byte[24];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte) (i * 7);
    // Each row holds the toolkit algorithm string, the key algorithm name, the matching Bouncy
    // Castle engine and the key length: 16 bytes for CAST5 and all 24 for triple DES.
    Object[][] macs = { { MacGenerator.ALG_STRING_CAST, "CAST128", new CAST5Engine(), 16 },
        { MacGenerator.ALG_STRING_3DES, "3DES", new DESedeEngine(), 24 } };
    for (Object[] m : macs) {
      byte[] k = Arrays.copyOf(key, (Integer) m[3]);
      byte[] mac = MacGenerator.generate((String) m[0], new SecretKey(k, (String) m[1]), bytes.getArray());
      // A 64-bit MAC size gives the 8-byte result compared below; 400 bytes are exactly 50 blocks
      // of 8, so no block padding is involved.
      CBCBlockCipherMac bc = new CBCBlockCipherMac((BlockCipher) m[2], 64);
      bc.init(new KeyParameter(k));
      bc.update(bytes.getArray(), 0, bytes.getLength());
      byte[] expected = new byte[8];
      bc.doFinal(expected, 0);
      // The algorithm string serves as the failure message, naming the row that disagreed.
      assertArrayEquals((String) m[0], expected, mac);
    }

    // an authorization code typed with look-alike digits
    AuthorizationCode code = new AuthorizationCode(new StringBuffer("ABCD-EFGH-1JK3"));
    // The dashes are removed, the look-alike 1 reads as I, and the trailing 3 is not part of the
    // 11 validated characters.
    assertEquals("ABCDEFGHIJK", code.getValidatedAuthorizationCode().toString());
  }

  /**
   * The ten-second limit turns a reader that keeps retrying a failing stream into a failure
   * instead of a hang.
   */
  @Test(timeout = 10000)
  public void anIniStreamThatFailsMidSectionEndsTheSection() {
    // Only the array read is overridden, and at end of input it throws instead of returning -1, so
    // the reader must keep the lines it already read when the stream fails.
    java.io.InputStream failing = new java.io.FilterInputStream(new java.io.ByteArrayInputStream("[S]\na=1\n".getBytes())) {
      public int read(byte[] b, int off, int len) throws java.io.IOException {
        int n = super.read(b, off, len);
        if (n < 0)
          throw new java.io.IOException("gone");
        return n;
      }
    };
    // The pair a=1, read before the failure, is still there.
    assertEquals(1, new IniFile(failing).getInt("S", "a"));
  }

  @Test
  public void linesBeforeTheFirstIniSectionBelongToNoSection() {
    // A leading blank line must not keep the first section from being read.
    IniFile blank = new IniFile(new java.io.ByteArrayInputStream("\n[S]\na=1\n".getBytes()));
    assertEquals(1, blank.getInt("S", "a"));
    IniFile note = new IniFile(new java.io.ByteArrayInputStream("; note\nx=2\n[S]\na=1\n".getBytes()));
    // The note and the x=2 pair before any header create no section, so S is the only name listed.
    Enumeration names = note.getSectionNames();
    assertEquals("S", names.nextElement());
    assertFalse(names.hasMoreElements());
  }

  @Test
  public void theMacOfEmptyInputIsTheMacOfAZeroBlock() throws Exception {
    if (Security.getProvider("Entrust") == null)
      Security.insertProviderAt(new Entrust(), 1);
    if (Security.getProvider("IAIK") == null)
      Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
    byte[] key = new byte[16];
    Arrays.fill(key, (byte) 7);
    // With no data, Bouncy Castle's unpadded CBC-MAC processes one all-zero block; the toolkit's
    // MAC of an empty array must equal that result.
    CBCBlockCipherMac bc = new CBCBlockCipherMac(new CAST5Engine(), 64);
    bc.init(new KeyParameter(key));
    byte[] expected = new byte[8];
    bc.doFinal(expected, 0);
    assertArrayEquals(expected, MacGenerator.generate(MacGenerator.ALG_STRING_CAST, new SecretKey(key, "CAST128"), new byte[0]));
  }

  @Test
  public void aTransportMessageArrivingInPiecesIsReadWhole() throws Exception {
    final byte[] message = { 0x30, 0x03, 0x02, 0x01, 0x05 };
    // Each read hands over at most one byte, so the reader has to loop until all five bytes of the
    // message have arrived.
    java.io.InputStream trickle = new java.io.ByteArrayInputStream(message) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }
    };
    assertArrayEquals(message, ManagerTransport.readManagerTransportMessage(trickle));
  }

  @Test
  public void malformedAuthorizationCodesAreRefused() {
    // The first code lacks its last character and the second is too long. The third differs from
    // the accepted code, once 1 is read as I, only in its last character, 4 instead of 3. The
    // fourth holds a character that is neither a letter nor a digit.
    String[] bad = { "ABCD-EFGH-IJK", "ABCDEFGHIJIJK3", "ABCD-EFGH-IJK4", "ABCD-EF!H-IJK3" };
    for (int i = 0; i < bad.length; i++) {
      StringBuffer input = new StringBuffer(bad[i]);
      try {
        new AuthorizationCode(input);
        fail(bad[i]);
      } catch (AuthorizationCodeException expected) {
      }
      // A refused code still empties the caller's buffer, so the typed text is cleared whether
      // validation succeeds or fails.
      assertEquals("", input.toString());
    }
  }

  @Test
  public void crcFollowsItsPolynomialOverTheLeadingBytes() {
    byte[] data = "123456789xyz".getBytes();
    // The test computes its own reference value: start at 0xffff, XOR in each byte, then shift
    // right eight times, XORing 0x8404 whenever the bit shifted out was set, with no final XOR.
    int crc = 0xffff;
    for (int i = 0; i < 9; i++) {
      crc ^= data[i] & 0xff;
      for (int k = 0; k < 8; k++)
        crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8404 : crc >> 1;
    }
    // A length of 9 limits the toolkit's CRC to "123456789", so the trailing xyz must not change
    // the result.
    assertEquals(crc, new CRC().calculateCRC(data, 9));
  }

  @Test
  public void extendedHasherChainsDigestsAndKeepsLeftovers() throws Exception {
    byte[] input = "seed".getBytes();
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    ExtendedHasher h = new ExtendedHasher();
    h.setInput(input);
    // With a second argument of 1 the output is one SHA-1 of the input.
    assertArrayEquals(sha.digest(input), h.getOutput(20, 1));
    h = new ExtendedHasher();
    h.setInput(input);
    // With 2, the digest is taken again over the first digest.
    assertArrayEquals(sha.digest(sha.digest(input)), h.getOutput(20, 2));
    // bytes left over from one request come first in the next
    ExtendedHasher b = new ExtendedHasher();
    b.setInput(input);
    // This returns 12 of the 20 digest bytes; the other 8 are kept and make up the whole next
    // 8-byte request, so the two pieces rebuild the one digest.
    byte[] first = b.getOutput(12, 1);
    byte[] second = b.getOutput(8, 1);
    assertArrayEquals(sha.digest(input), ExtendedHasher.concatenate(first, second));
  }

  @Test
  public void secureStringsWipeTheirSources() {
    StringBuffer source = new StringBuffer("secret");
    SecureStringBuffer s = new SecureStringBuffer(source);
    // The constructor empties the buffer it was given, so the text exists only in the secure
    // buffer until wipe clears it.
    assertEquals("", source.toString());
    assertEquals("secret", s.toString());
    s.wipe();
    assertEquals("", s.toString());
  }

  @Test
  public void setsAndMapsKeepOrderAndContentClass() {
    Set strings = new Set(String.class);
    // addElement returns true for a new element and false for a duplicate, which leaves the set
    // unchanged.
    assertTrue(strings.addElement("a"));
    assertTrue(strings.addElement("b"));
    assertFalse(strings.addElement("a"));
    Set others = new Set(String.class);
    others.addElement("b");
    others.addElement("c");
    // Union keeps this set's order and then appends the other set's new elements, giving a, b, c.
    assertArrayEquals(new Object[] { "a", "b", "c" }, strings.union(others).getElements());
    assertArrayEquals(new Object[] { "b" }, strings.intersect(others).getElements());
    assertArrayEquals(new Object[] { "a" }, strings.substract(others).getElements());
    // Sets of different content classes cannot be combined, and adding an element of another class
    // is refused the same way.
    try {
      strings.union(new Set(Integer.class));
      fail();
    } catch (ClassCastException expected) {
    }
    try {
      strings.addElement(Integer.valueOf(1));
      fail();
    } catch (ClassCastException expected) {
    }
    try {
      strings.apply(new CertificateSelector());
      fail();
    } catch (NullPointerException expected) {
    }
    try {
      // Twice the highest key usage flag lies outside the accepted values.
      new CertificateSelector().setKeyUsage(CertificateSelector.DECIPHER_ONLY * 2);
      fail();
    } catch (IllegalArgumentException expected) {
    }

    Map map = new Map();
    map.put("k1", "v1");
    map.put("k2", "v2");
    // put returns the value it replaced.
    assertEquals("v1", map.put("k1", "v3"));
    Enumeration keys = map.keys();
    // Keys come back in insertion order, so k1 is first.
    assertEquals("k1", keys.nextElement());
    assertEquals("v3", map.get("k1"));
    assertEquals("v2", map.remove("k2"));
    assertNull(map.get("k2"));
    assertEquals(1, map.size());
  }

  @Test
  public void transactionsAreCountedOnlyWhileCountingIsOn() {
    // getInstance returns one counter shared by the whole JVM.
    TransactionCounter counter = TransactionCounter.getInstance();
    assertSame(counter, TransactionCounter.getInstance());
    // Other tests may already have raised these counts, so they are recorded as baselines.
    int logins = counter.getCount(TransactionCounter.LOGIN);
    int signings = counter.getCount(TransactionCounter.PKCS7_SIGNING);
    counter.setCountingMode(false);
    // A trigger while counting is off leaves the count unchanged.
    LoginCounter.getInstance().trigger(TransactionCounter.LOGIN);
    assertEquals(logins, counter.getCount(TransactionCounter.LOGIN));
    counter.setCountingMode(true);
    try {
      LoginCounter.getInstance().trigger(TransactionCounter.LOGIN);
      PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_SIGNING);
      int unknown = counter.getCount(TransactionCounter.UNKNOWN_TRANSACTION);
      // 99 is not a known transaction type, so it is counted under UNKNOWN_TRANSACTION.
      PKCS7Counter.getInstance().trigger(99);
      assertEquals(logins + 1, counter.getCount(TransactionCounter.LOGIN));
      assertEquals(signings + 1, counter.getCount(TransactionCounter.PKCS7_SIGNING));
      assertEquals(unknown + 1, counter.getCount(TransactionCounter.UNKNOWN_TRANSACTION));
      assertTrue(counter.toString().indexOf("LOGIN = " + (logins + 1)) >= 0);
    } finally {
      // Counting is switched off again even when an assertion fails, so later tests start with
      // counting off.
      counter.setCountingMode(false);
    }
  }
}
