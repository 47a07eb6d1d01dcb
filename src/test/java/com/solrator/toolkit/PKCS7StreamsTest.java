/*
 * Encodes a short text from Alice with PKCS7EncodeStream and reads it back as Bob with
 * PKCS7DecodeStream, for operations 1 to 4 and for a signature kept apart from the text. The
 * StandInPki and the three users enrolled in start are shared by every test, and the PKI is
 * stopped after the last one. Other tests check that Carol is refused for operations 1 and 2, that
 * one flipped bit fails signature checking on read or on close, and that the encoder's buffer
 * turns writes away once the encoder has failed.
 */
package com.solrator.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PKCS#7 messages between logged-in users: each operation encoded by PKCS7EncodeStream and read
 * back by PKCS7DecodeStream.
 */
public class PKCS7StreamsTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInPki pki;
  private static User alice, bob, carol;
  private static final byte[] TEXT = "A message from Alice to Bob.".getBytes();

  @BeforeClass
  public static void start() throws Exception {
    pki = new StandInPki();
    alice = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    bob = pki.enrol("CN=Bob,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    carol = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
  }

  @AfterClass
  public static void stop() {
    pki.stop();
  }

  /**
   * Signs as Alice and addresses Bob's encryption certificate for the given operation, so the same
   * call serves every test that needs a message only Bob may read.
   */
  private static byte[] encode(int operation) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PKCS7EncodeStream encoder = new PKCS7EncodeStream(alice, out, operation);
    CertificateSet to = new CertificateSet();
    to.addElement(bob.getEncryptionCertificate());
    assertNull(encoder.setRecipients(to));
    // Writing the text in two pieces, 10 bytes and then the rest, makes the encoder join separate
    // writes into one message.
    encoder.write(TEXT, 0, 10);
    encoder.write(TEXT, 10, TEXT.length - 10);
    encoder.close();
    return out.toByteArray();
  }

  /**
   * Reads a byte at a time until -1 and then closes the stream, so any check the decoder does at
   * end of input or at close runs before the bytes are returned.
   */
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0)
      b.write(c);
    in.close();
    return b.toByteArray();
  }

  @Test
  public void readsBackEachOperation() throws Exception {
    // Entry n-1 is the number of signatures expected for operation n: operations 1 and 3 carry
    // Alice's signature and operation 2 none.
    int[] signed = { 1, 0, 1 };
    for (int operation = 1; operation <= 3; operation++) {
      PKCS7DecodeStream decoder = new PKCS7DecodeStream(bob, new ByteArrayInputStream(encode(operation)));
      assertEquals(operation, decoder.getOperation());
      assertArrayEquals(TEXT, readAll(decoder));
      // The signature count is checked after readAll, once the decoder has seen the whole message.
      assertEquals(signed[operation - 1], decoder.getNumberOfSignatures());
      if (signed[operation - 1] == 1) {
        assertEquals(alice.getVerificationCertificate(), decoder.getSignerCertificate(0));
        assertEquals(3, decoder.getIncludedCertificates().size());
      }
    }
    // Operation 4 carries the three certificates but no content, so reading it yields zero bytes.
    PKCS7DecodeStream certificates = new PKCS7DecodeStream(bob, new ByteArrayInputStream(encode(4)));
    assertEquals(4, certificates.getOperation());
    assertEquals(3, certificates.getIncludedCertificates().size());
    assertEquals(0, readAll(certificates).length);
  }

  @Test
  public void readsBackAClearSignature() throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    ByteArrayOutputStream signature = new ByteArrayOutputStream();
    // With two output streams the encoder writes the text unchanged to one and the signature to
    // the other; the assert on the next line checks the text half.
    PKCS7EncodeStream encoder = new PKCS7EncodeStream(alice, text, signature);
    encoder.write(TEXT);
    encoder.close();
    assertArrayEquals(TEXT, text.toByteArray());
    PKCS7DecodeStream decoder = new PKCS7DecodeStream(bob, new ByteArrayInputStream(text.toByteArray()),
        new ByteArrayInputStream(signature.toByteArray()));
    assertArrayEquals(TEXT, readAll(decoder));
    assertEquals(alice.getVerificationCertificate(), decoder.getSignerCertificate(0));

    // Flipping the low bit of the first text byte while keeping the original signature must make
    // verification fail.
    byte[] changed = text.toByteArray();
    changed[0] ^= 1;
    try {
      readAll(new PKCS7DecodeStream(bob, new ByteArrayInputStream(changed), new ByteArrayInputStream(signature.toByteArray())));
      fail("changed text verified");
    } catch (SignatureException expected) {
    }
  }

  @Test
  public void refusesOtherRecipientsAndChangedContent() throws Exception {
    // Operations 1 and 2 are for Bob only, so Carol's decoder must fail in its constructor, before
    // any content is read.
    for (int operation = 1; operation <= 2; operation++) {
      try {
        new PKCS7DecodeStream(carol, new ByteArrayInputStream(encode(operation)));
        fail("read by a user it was not for");
      } catch (NotARecipientException expected) {
      }
    }
    // Operation 3 leaves the text readable in the encoded bytes, so indexOf finds "from Alice"
    // there, and flipping one bit inside it changes the signed content without touching the
    // structure around it.
    byte[] message = encode(3);
    String s = new String(message, "ISO-8859-1");
    message[s.indexOf("from Alice")] ^= 1;
    try {
      // The SignatureException may come from the reads or from the close inside readAll; either
      // passes.
      readAll(new PKCS7DecodeStream(bob, new ByteArrayInputStream(message)));
      fail("changed content verified");
    } catch (SignatureException expected) {
    }
  }

  @Test
  public void closeOfAFailedSignatureClosesTheSourceAndKeepsTheSigner() throws Exception {
    byte[] message = encode(3);
    message[new String(message, "ISO-8859-1").indexOf("from Alice")] ^= 1;
    final boolean[] closed = { false };
    // The anonymous subclass records whether close reached the source stream.
    InputStream source = new ByteArrayInputStream(message) {
      public void close() {
        closed[0] = true;
      }
    };
    PKCS7DecodeStream decoder = new PKCS7DecodeStream(bob, source);
    try {
      // Closing without reading anything still has to check the signature, and the failure must
      // neither skip closing the source nor lose the signer certificate read from the message.
      decoder.close();
      fail("changed content verified");
    } catch (SignatureException expected) {
    }
    assertTrue(closed[0]);
    assertEquals(alice.getVerificationCertificate(), decoder.getSignerCertificate(0));
  }

  /**
   * The timeout turns a write that blocks forever into a test failure rather than a hung run.
   */
  @Test(timeout = 10000)
  public void aWriteWaitingForRoomEndsWhenTheEncoderFails() throws Exception {
    PKCS7EncodeStream.ConsumerInputStream buffer =
        new PKCS7EncodeStream(alice, new ByteArrayOutputStream(), 3).new ConsumerInputStream(2);
    buffer.write(1);
    // the encoder thread records its failure and closes the buffer, as EncodeWriterTask does
    IOException failure = new IOException("disk full");
    // Recording the failure before closing lets the next write report that same IOException, as
    // the assertEquals on it requires.
    buffer.setException(failure);
    buffer.close();
    try {
      buffer.write(new byte[] { 2 }, 0, 1);
      fail("wrote to a closed buffer");
    } catch (IOException expected) {
      assertEquals(failure, expected);
    }
    // A single-byte write after the close must fail too, though this test does not ask for the
    // recorded exception.
    try {
      buffer.write(3);
      fail("wrote to a closed buffer");
    } catch (IOException expected) {
    }
  }
}
