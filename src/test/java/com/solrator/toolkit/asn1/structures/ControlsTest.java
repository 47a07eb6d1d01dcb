/*
 * Round-trips CRMF registration controls through DER. A Controls object is filled with a protocol
 * encryption key, publication info, the archive-key flag and an old certificate id. It is then
 * encoded, decoded into a second Controls and encoded again, and both encodings must be the same
 * bytes.
 */
package com.solrator.toolkit.asn1.structures;

import static org.junit.Assert.assertArrayEquals;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;

import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/**
 * CRMF registration controls, parsed and encoded again.
 */
public class ControlsTest {

  @Test
  public void keepsTheParsedControlsWhenRebuilt() throws Exception {
    // A 1024-bit RSA pair is generated only for its public key, which becomes the protocol
    // encryption key control; the private key is not used.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    Controls original = new Controls();
    original.setProtocolEncryptionKey(generator.generateKeyPair().getPublic());
    original.setPublicationInfo(true);
    original.setArchiveKey(true);
    original.setOldCertId(new GeneralName(GeneralName.directoryName, new X500Principal("CN=CA,O=Test,C=US")), new INTEGER(42));
    byte[] encoded = DerCoder.encode(original.toASN1Object());
    Controls parsed = new Controls(DerCoder.decode(encoded));
    // setting a control to the value it already has rebuilds the encoding from the fields
    parsed.setPublicationInfo(true);
    assertArrayEquals(encoded, DerCoder.encode(parsed.toASN1Object()));
  }
}
