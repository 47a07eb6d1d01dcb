/*
 * Checks the toolkit's JCA provider by running its engines against the platform's providers and
 * Bouncy Castle, so that data encrypted or signed on one side must decrypt or verify on the other.
 * The toolkit provider is installed first and IAIK second. Most lookups name no provider and then
 * assert which provider answered, so the tests depend on that order. Key pairs are made fresh in
 * each test. The masked and confined private-key wrappers are driven through signing, decryption,
 * wiping and refusal of the wrong algorithm. Further cases cover malformed signatures, RSA padding
 * edge messages, curve lookup and CAST5 parameter encoding.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.util.ExtendedHasher;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.misc.CAST5CBCParameters;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The toolkit's engines, served by the providers "Entrust" and "IAIK" as com.wm installs them,
 * checked against the platform's own engines.
 */
public class EntrustProviderTest {

  /**
   * The string is 16 ASCII bytes, two 8-byte cipher blocks, which is why the RC2 check below can
   * use NoPadding.
   */
  private static final byte[] DATA = "the data to sign".getBytes();

  @BeforeClass
  public static void installProviders() {
    // Position 1 lets the toolkit provider answer every getInstance call that names no provider
    // ahead of the platform's own providers. The provider-name assertions depend on this.
    if (Security.getProvider("Entrust") == null)
      Security.insertProviderAt(new Entrust(), 1);
    // IAIK at position 2 serves what the toolkit provider does not, as the HMAC test shows by
    // asserting IAIK answered.
    if (Security.getProvider("IAIK") == null)
      Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
  }

  /**
   * Naming the provider keeps verification in the engine given, instead of the first-ranked
   * toolkit engine.
   */
  private static boolean platformVerifies(String alg, String provider, java.security.PublicKey pub, byte[] sig)
      throws Exception {
    Signature v = Signature.getInstance(alg, provider);
    v.initVerify(pub);
    v.update(DATA);
    return v.verify(sig);
  }

  /**
   * Asserts that the toolkit provider answered, so each signature this helper returns comes from
   * the toolkit's engine, whatever key class it is given.
   */
  private static byte[] sign(String alg, java.security.PrivateKey key, byte[] data) throws Exception {
    Signature s = Signature.getInstance(alg);
    assertEquals("Entrust", s.getProvider().getName());
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  @Test
  public void enginesAgreeWithThePlatform() throws Exception {
    // RSA: toolkit key pair, toolkit cipher, platform decrypts; masked key signs, platform verifies
    KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
    assertEquals("Entrust", rsaGen.getProvider().getName());
    rsaGen.initialize(1024);
    KeyPair rsa = rsaGen.generateKeyPair();
    Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    assertEquals("Entrust", enc.getProvider().getName());
    enc.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    byte[] ct = enc.doFinal(DATA);
    Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    // The platform cipher gets a private key rebuilt by the platform's own key factory from the
    // PKCS#8 encoding, not the toolkit's key object.
    dec.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", "SunRsaSign")
        .generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded())));
    assertArrayEquals(DATA, dec.doFinal(ct));
    // The same key is wrapped as a masked key; getEncoded then throws (see the masking test), so
    // the key can only be used inside the toolkit's engines.
    EntrustPrivateKey rsaMasked = new EntrustPrivateKey(0, rsa.getPrivate().getEncoded(), true, true, null);
    java.security.PublicKey rsaPub = KeyFactory.getInstance("RSA", "SunRsaSign")
        .generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
    assertTrue(platformVerifies("SHA1withRSA", "SunRsaSign", rsaPub, sign("SHA1withRSA", rsaMasked, DATA)));
    // the platform encrypts, the masked key decrypts
    Cipher penc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    penc.init(Cipher.ENCRYPT_MODE, rsaPub);
    Cipher tdec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    tdec.init(Cipher.DECRYPT_MODE, rsaMasked);
    assertArrayEquals(DATA, tdec.doFinal(penc.doFinal(DATA)));
    // SSL/RSA: the MD5 and SHA-1 hashes signed without a DigestInfo, as NONEwithRSA checks them
    Signature ssl = Signature.getInstance("SSL/RSA");
    ssl.initSign(rsaMasked);
    ssl.update(DATA);
    Signature none = Signature.getInstance("NONEwithRSA", "SunJCE");
    none.initVerify(rsaPub);
    // MD5 then SHA-1 gives 16 + 20 = 36 bytes. NONEwithRSA pads them as PKCS#1 type 1 without a
    // DigestInfo, so the check passes only if SSL/RSA signed exactly that concatenation.
    none.update(java.security.MessageDigest.getInstance("MD5", "SUN").digest(DATA));
    none.update(java.security.MessageDigest.getInstance("SHA-1", "SUN").digest(DATA));
    assertTrue(none.verify(ssl.sign()));

    // DSA: platform key pair; the masked key signs and the platform verifies, and back
    KeyPairGenerator dsaGen = KeyPairGenerator.getInstance("DSA", "SUN");
    dsaGen.initialize(1024);
    KeyPair dsa = dsaGen.generateKeyPair();
    // A platform DSA private key, re-wrapped as a masked toolkit key.
    EntrustPrivateKey dsaMasked = new EntrustPrivateKey(0, dsa.getPrivate().getEncoded(), true, false, null);
    assertTrue(platformVerifies("SHA1withDSA", "SUN", dsa.getPublic(), sign("DSA", dsaMasked, DATA)));
    Signature dsaVerify = Signature.getInstance("DSA");
    dsaVerify.initVerify(dsa.getPublic());
    dsaVerify.update(DATA);
    // Here both signing and verifying run in the toolkit's DSA engine, fed the platform's key
    // objects directly.
    assertTrue(dsaVerify.verify(sign("SHA1withDSA", dsa.getPrivate(), DATA)));

    // ECDSA: toolkit key pair on P-256; the confined key signs, the platform verifies
    KeyPairGenerator ecGen = KeyPairGenerator.getInstance("ECDSA");
    ecGen.initialize(256);
    KeyPair ec = ecGen.generateKeyPair();
    // The confined wrapper goes around a masked key built from the toolkit's own EC encoding.
    ConfinedKey ecConfined = new ConfinedKey(new EntrustPrivateKey(0, ec.getPrivate().getEncoded(), true, false, null));
    ECPublicKey ecPub = (ECPublicKey) KeyFactory.getInstance("EC", "SunEC")
        .generatePublic(new X509EncodedKeySpec(ec.getPublic().getEncoded()));
    assertTrue(platformVerifies("SHA1withECDSA", "SunEC", ecPub, sign("ECDSA", ecConfined, DATA)));
    // The unwrapped toolkit key must give a signature the platform accepts as well.
    assertTrue(platformVerifies("SHA1withECDSA", "SunEC", ecPub, sign("ECDSA", ec.getPrivate(), DATA)));
    // the platform signs, the toolkit verifies with its own public key object
    Signature ps = Signature.getInstance("SHA1withECDSA", "SunEC");
    KeyPairGenerator pg = KeyPairGenerator.getInstance("EC", "SunEC");
    pg.initialize(256);
    KeyPair pec = pg.generateKeyPair();
    ps.initSign(pec.getPrivate());
    ps.update(DATA);
    byte[] psig = ps.sign();
    // P-256 comes from the toolkit's table, looked up by field size.
    ECParameters p256 = NamedCurveFactory.getInstance(256);
    java.security.spec.ECPoint w = ((ECPublicKey) pec.getPublic()).getW();
    // Uncompressed point encoding: the 0x04 prefix, then X and Y, each padded to 32 bytes (1 + 32
    // + 32 = 65).
    byte[] point = new byte[65];
    point[0] = 4;
    System.arraycopy(unsigned(w.getAffineX(), 32), 0, point, 1, 32);
    System.arraycopy(unsigned(w.getAffineY(), 32), 0, point, 33, 32);
    ECDSAPublicKey toolkitPub = new ECDSAPublicKey(p256, ECPointFactory.getInstance(point, p256.getCurve()));
    // The toolkit parses the platform's DER-encoded (r, s) with a public key built from the raw
    // point.
    Signature tv = Signature.getInstance("ECDSA");
    tv.initVerify(toolkitPub);
    tv.update(DATA);
    assertTrue(tv.verify(psig));

    // ANSI generator: a SecureRandom of the toolkit giving fresh bytes each time
    SecureRandom ansi = SecureRandom.getInstance("ANSI");
    assertEquals("Entrust", ansi.getProvider().getName());
    byte[] r1 = new byte[32];
    byte[] r2 = new byte[32];
    ansi.nextBytes(r1);
    ansi.nextBytes(r2);
    // The two 32-byte draws must differ, and the first must not be all zero bytes.
    assertFalse(Arrays.equals(r1, r2));
    assertFalse(Arrays.equals(r1, new byte[32]));
  }

  @Test
  public void desTripleDesAndRc2AgreeWithThePlatformAndBouncyCastle() throws Exception {
    // The key is 24 ASCII bytes. DES uses the first 8 and triple DES uses all 24, as the third
    // entry of each row below gives.
    byte[] key = "0123456789abcdefFEDCBA98".getBytes();
    IvParameterSpec iv = new IvParameterSpec("initvect".getBytes());
    // Each row holds the toolkit algorithm name, the platform name and the key length in bytes.
    String[][] algs = { { "DES", "DES", "8" }, { "3DES", "DESede", "24" } };
    for (String[] a : algs) {
      Cipher c = Cipher.getInstance(a[0] + "/CBC/PKCS5Padding");
      assertEquals("Entrust", c.getProvider().getName());
      // The key object takes a slice of the array from offset 0 with the row's length.
      c.init(Cipher.ENCRYPT_MODE, new iaik.security.cipher.SecretKey(key, 0, Integer.parseInt(a[2]), a[0]), iv);
      Cipher p = Cipher.getInstance(a[1] + "/CBC/PKCS5Padding", "SunJCE");
      p.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, Integer.parseInt(a[2]), a[1]), iv);
      assertArrayEquals(DATA, p.doFinal(c.doFinal(DATA)));
    }
    // RC2 with 40 effective bits, checked against Bouncy Castle's engine
    Cipher rc2 = Cipher.getInstance("RC2/CBC/NoPadding");
    assertEquals("Entrust", rc2.getProvider().getName());
    // RC2 gets the first 16 key bytes and 40 effective key bits. Bouncy Castle is set up with the
    // same two values below.
    rc2.init(Cipher.ENCRYPT_MODE, new iaik.security.cipher.SecretKey(key, 0, 16, "RC2"), new RC2ParameterSpec(40, iv.getIV()));
    byte[] ct = rc2.doFinal(DATA);
    // Bouncy Castle decrypts raw CBC blocks, and init(false) selects decryption.
    CBCBlockCipher bc = (CBCBlockCipher) CBCBlockCipher.newInstance(new RC2Engine());
    bc.init(false, new ParametersWithIV(new RC2Parameters(Arrays.copyOf(key, 16), 40), iv.getIV()));
    byte[] plain = new byte[ct.length];
    // The loop steps over the 8-byte blocks; 16 bytes of ciphertext give two calls.
    for (int i = 0; i < ct.length; i += 8)
      bc.processBlock(ct, i, plain, i);
    assertArrayEquals(DATA, plain);
  }

  @Test
  public void hmacsAgreeWithBouncyCastle() throws Exception {
    byte[] key = "a secret key".getBytes();
    // These are the toolkit's algorithm names, but the MAC engines are served by IAIK.
    String[] names = { "HMAC/SHA", "HMAC/MD5" };
    HMac[] bc = { new HMac(new SHA1Digest()), new HMac(new MD5Digest()) };
    for (int i = 0; i < names.length; i++) {
      Mac mac = Mac.getInstance(names[i]);
      assertEquals("IAIK", mac.getProvider().getName());
      mac.init(new iaik.security.cipher.SecretKey(key, "RAW"));
      bc[i].init(new KeyParameter(key));
      bc[i].update(DATA, 0, DATA.length);
      // The buffer is sized from the digest: 20 bytes for SHA-1, 16 for MD5.
      byte[] expected = new byte[bc[i].getMacSize()];
      bc[i].doFinal(expected, 0);
      assertArrayEquals(names[i], expected, mac.doFinal(DATA));
    }
  }

  @Test
  public void ecdsaKeyFactoryReadsToolkitAndPlatformKeys() throws Exception {
    KeyFactory f = KeyFactory.getInstance("ECDSA");
    assertEquals("Entrust", f.getProvider().getName());
    KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA");
    g.initialize(256);
    KeyPair ec = g.generateKeyPair();
    java.security.PrivateKey priv = f.generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded()));
    // The public key goes through an X.509 spec and back, and must come out equal to the original.
    java.security.PublicKey pub = f.generatePublic(f.getKeySpec(ec.getPublic(), X509EncodedKeySpec.class));
    assertEquals(ec.getPublic(), pub);
    Signature v = Signature.getInstance("ECDSA");
    v.initVerify(pub);
    v.update(DATA);
    assertTrue(v.verify(sign("ECDSA", priv, DATA)));
    // a platform key, translated, checks the platform's signature
    KeyPairGenerator pg = KeyPairGenerator.getInstance("EC", "SunEC");
    pg.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
    KeyPair pec = pg.generateKeyPair();
    Signature ps = Signature.getInstance("SHA1withECDSA", "SunEC");
    ps.initSign(pec.getPrivate());
    ps.update(DATA);
    // translateKey turns the platform's public key into a form the toolkit's verifier accepts.
    // Calling initVerify again clears the previous verification.
    v.initVerify((java.security.PublicKey) f.translateKey(pec.getPublic()));
    v.update(DATA);
    assertTrue(v.verify(ps.sign()));
  }

  @Test
  public void cast5ParametersEncodeAsBouncyCastle() throws Exception {
    byte[] iv = "8 bytes!".getBytes();
    java.security.AlgorithmParameters p = java.security.AlgorithmParameters.getInstance("Cast5");
    assertEquals("Entrust", p.getProvider().getName());
    p.init(new IvParameterSpec(iv));
    // Bouncy Castle's encoding of the IV with a 128-bit key length. The toolkit's parameters,
    // given only the IV, must match it byte for byte.
    byte[] encoded = new CAST5CBCParameters(iv, 128).getEncoded();
    assertArrayEquals(encoded, p.getEncoded());
    java.security.AlgorithmParameters q = java.security.AlgorithmParameters.getInstance("Cast5");
    // Decoding the bytes must give back the same IV.
    q.init(encoded);
    assertArrayEquals(iv, q.getParameterSpec(IvParameterSpec.class).getIV());
  }

  /**
   * Converts to a fixed-length, big-endian unsigned array. When toByteArray has a leading sign
   * byte, as in 33 bytes for a 32-byte coordinate with its top bit set, only the last 32 bytes are
   * kept. A shorter value is padded with zeros on the left, so 31 bytes land in out[1..31].
   */
  private static byte[] unsigned(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    byte[] out = new byte[len];
    if (b.length > len)
      System.arraycopy(b, b.length - len, out, 0, len);
    else
      System.arraycopy(b, 0, out, len - b.length, b.length);
    return out;
  }

  @Test
  public void maskedKeysFollowTheProfileFormatAndStayConfined() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(1024);
    byte[] encoded = g.generateKeyPair().getPrivate().getEncoded();
    // The key is built from a platform RSA key. Its algorithm and type come from the wrapper, not
    // from the platform key.
    EntrustPrivateKey key = new EntrustPrivateKey(0, encoded, false, true, null);
    assertEquals("RSA", key.getAlgorithm());
    assertEquals("EntrustPrivateKey", key.getType());
    // 17-byte seed, then the encoding XOR-ed with the hasher output of the seed (as the writers unmask)
    byte[] masked = key.getKeyBytes();
    assertEquals(17 + encoded.length, masked.length);
    // The bytes after the seed must not be the plain encoding.
    assertFalse(Arrays.equals(encoded, Arrays.copyOfRange(masked, 17, masked.length)));
    ExtendedHasher h = new ExtendedHasher();
    h.setInput(Arrays.copyOf(masked, 17));
    byte[] stream = h.getOutput(encoded.length, 1);
    byte[] plain = new byte[encoded.length];
    for (int i = 0; i < plain.length; i++)
      plain[i] = (byte) (masked[17 + i] ^ stream[i]);
    assertArrayEquals(encoded, plain);
    try {
      // A masked key must not reveal its encoding.
      key.getEncoded();
      fail();
    } catch (RuntimeException expected) {
    }
    ConfinedKey confined = new ConfinedKey(key);
    try {
      confined.getEncoded();
      fail();
    } catch (RuntimeException expected) {
    }
    // an RSA key is no ECDSA or DSA signing key
    try {
      // Each algorithm checks the key type in initSign, which throws InvalidKeyException.
      Signature.getInstance("ECDSA").initSign(confined);
      fail();
    } catch (InvalidKeyException expected) {
    }
    try {
      Signature.getInstance("DSA").initSign(key);
      fail();
    } catch (InvalidKeyException expected) {
    }
    // a wiped key gives no more confined keys, while the copy made before still signs
    key.destroyCriticalData();
    try {
      new ConfinedKey(key);
      fail();
    } catch (InvalidKeyException expected) {
    }
    // The confined key made before the wipe can still sign.
    sign("SHA1withRSA", confined, DATA);
    // After destroy, signing with the confined key fails with SignatureException.
    confined.destroy();
    try {
      sign("SHA1withRSA", confined, DATA);
      fail();
    } catch (SignatureException expected) {
    }
    try {
      // Three bytes are no key encoding, so the constructor throws instead of deferring the error.
      new EntrustPrivateKey(0, new byte[] { 1, 2, 3 }, true, true, null);
      fail();
    } catch (InvalidKeyException expected) {
    }
  }

  @Test
  public void signaturesOverOtherDataOrMalformedAreRefused() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
    g.initialize(1024);
    KeyPair dsa = g.generateKeyPair();
    byte[] sig = sign("DSA", dsa.getPrivate(), DATA);
    Signature v = Signature.getInstance("DSA");
    v.initVerify(dsa.getPublic());
    v.update("other data".getBytes());
    // A well-formed signature over other data returns false, with no exception.
    assertFalse(v.verify(sig));
    v.initVerify(dsa.getPublic());
    v.update(DATA);
    try {
      // A malformed encoding must throw SignatureException, not return false.
      v.verify(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 });
      fail();
    } catch (SignatureException expected) {
    }

    KeyPairGenerator ecGen = KeyPairGenerator.getInstance("ECDSA");
    // 192 bits is a second curve size the generator accepts.
    ecGen.initialize(192);
    KeyPair ec = ecGen.generateKeyPair();
    byte[] esig = sign("ECDSA", ec.getPrivate(), DATA);
    Signature ev = Signature.getInstance("ECDSA");
    ev.initVerify(ec.getPublic());
    ev.update("other data".getBytes());
    assertFalse(ev.verify(esig));
  }

  @Test
  public void ecdsaVerifyAfterAnOutOfRangeSignatureStartsAfresh() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA");
    g.initialize(256);
    KeyPair ec = g.generateKeyPair();
    byte[] sig = sign("ECDSA", ec.getPrivate(), DATA);
    Signature v = Signature.getInstance("ECDSA");
    v.initVerify(ec.getPublic());
    v.update(DATA);
    // r = 0, s = 1: outside 1..n-1
    assertFalse(v.verify(new byte[] { 0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x01 }));
    // The failed verify must reset the engine. Otherwise this update would add to the old data and
    // the valid signature would fail.
    v.update(DATA);
    assertTrue(v.verify(sig));
  }

  @Test
  public void rsaBlockTypeZeroAndOaepRoundTripEdgeMessages() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    KeyPair rsa = g.generateKeyPair();
    // block type 0: the message starts at offset 1 of the array
    Cipher enc = Cipher.getInstance("RSA/0/PKCS1Padding");
    enc.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    // Offset 1 and length 2 select the bytes {5, 6}.
    byte[] ct = enc.doFinal(new byte[] { 0, 5, 6 }, 1, 2);
    Cipher dec = Cipher.getInstance("RSA/0/PKCS1Padding");
    dec.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    assertArrayEquals(new byte[] { 5, 6 }, dec.doFinal(ct));
    try {
      // 128 bytes matches a 1024-bit modulus, so the block reaches the padding check and fails
      // there.
      dec.doFinal(new byte[128]);
      fail("an all-zero block decoded");
    } catch (BadPaddingException expected) {
    }
    // OAEP: an empty message puts the 0x01 separator in the last byte
    Cipher oaep = Cipher.getInstance("RSA/OAEP/PKCS1Padding");
    oaep.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    ct = oaep.doFinal(new byte[0]);
    oaep.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    // Decryption must give back an empty array, not null or an error.
    assertEquals(0, oaep.doFinal(ct).length);
  }

  @Test
  public void curveParametersByNameSizeAndFields() throws Exception {
    // The 192-bit curve's field size must have exactly 192 bits.
    assertEquals(192, NamedCurveFactory.getInstance(192).getField().getNumberOfElements().bitLength());
    // There is no curve for an unlisted size, and the lookup returns null rather than throwing.
    assertNull(NamedCurveFactory.getInstance(200));
    assertNull(NamedCurveFactory.getInstance(new iaik.asn1.ObjectID("1.2.3.4")));
    // the named curve round-trips through its encoding, the explicit form through its fields
    ECParameters named = NamedCurveFactory.getInstance(256);
    // The named form encodes by reference, and reading it back must give the same order.
    assertEquals(named.getOrder(), new ECParameters(named.toASN1Object()).getOrder());
    // The explicit form is built from the base point, order and cofactor.
    ECParameters explicit = new ECParameters(named.getBase(), named.getOrder(), named.getCofactor());
    ECParameters reread = new ECParameters(explicit.toASN1Object());
    assertEquals(named.getBase().getXCoordinate(), reread.getBase().getXCoordinate());
    try {
      // Size 128 has no named curve, and the generator rejects it.
      KeyPairGenerator.getInstance("ECDSA").initialize(128);
      fail();
    } catch (InvalidParameterException expected) {
    }
  }
}
