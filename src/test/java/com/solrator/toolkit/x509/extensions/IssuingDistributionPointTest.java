/*
 * Round-trips the issuing distribution point extension through IAIK's DER coder: values are set on
 * one instance, encoded, and decoded into a fresh instance by init. The tests check the flags read
 * back and the exact bytes written.
 */
package com.solrator.toolkit.x509.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.DerCoder;

import org.junit.Test;

/**
 * The issuing distribution point CRL extension, decoded and encoded again.
 */
public class IssuingDistributionPointTest {

  @Test
  public void decodesTheFlagsItEncodes() throws Exception {
    IssuingDistributionPoint original = new IssuingDistributionPoint();
    original.setOnlyContainsUserCerts(true);
    IssuingDistributionPoint decoded = new IssuingDistributionPoint();
    // init takes the ASN.1 tree that decoding the encoded bytes produces.
    decoded.init(DerCoder.decode(DerCoder.encode(original.toASN1Object())));
    assertTrue(decoded.getOnlyContainsUserCerts());
    assertFalse(decoded.getOnlyContainsCACerts());
    assertFalse(decoded.getIndirectCRL());
  }

  @Test
  public void reencodesWithoutReasonsItDidNotHave() throws Exception {
    IssuingDistributionPoint original = new IssuingDistributionPoint();
    // Reasons are set to 0; re-encoding the decoded copy must give the same bytes, so decoding
    // adds no fields.
    original.setReasons(0);
    byte[] encoded = DerCoder.encode(original.toASN1Object());
    IssuingDistributionPoint decoded = new IssuingDistributionPoint();
    decoded.init(DerCoder.decode(encoded));
    assertArrayEquals(encoded, DerCoder.encode(decoded.toASN1Object()));
  }

  @Test
  public void leavesOutTheFlagsThatAreFalse() throws Exception {
    IssuingDistributionPoint original = new IssuingDistributionPoint();
    original.setOnlyContainsCACerts(true);
    // only [2] onlyContainsCACerts is written; the false [1] and [4] are DER defaults
    assertEquals(1, original.toASN1Object().countComponents());
    // With nothing set, the encoding is an empty sequence.
    assertArrayEquals(new byte[] { 0x30, 0x00 }, DerCoder.encode(new IssuingDistributionPoint().toASN1Object()));
  }

  @Test
  public void writesATrueFlagAsTheDerTrueByte() throws Exception {
    IssuingDistributionPoint original = new IssuingDistributionPoint();
    original.setOnlyContainsUserCerts(true);
    assertArrayEquals(new byte[] { 0x30, 0x03, (byte)0x81, 0x01, (byte)0xff }, DerCoder.encode(original.toASN1Object()));
  }
}
