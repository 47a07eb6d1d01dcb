/*
 * Private-key primitives for ECDSA, DSA and RSA, each a synchronized method, so calls on one
 * instance run one at a time. ECDSA uses a fresh key pair on the signer's curve as the
 * per-signature nonce and returns r and s DER-encoded. DSA returns r and s as a BigInteger pair.
 * Both RSA methods work modulo the key's primes by CRT and recombine. Each RSA method checks its
 * result against the public exponent before returning it.
 */
package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;

import javax.crypto.BadPaddingException;

class PrivateKeyOperations {


  private final AbstractMaskedKey params;
  
  /**
   * Loops until r, the ephemeral private value and s are all nonzero, so an unlucky draw costs
   * only another pass. Any exception is turned into a SignatureException, including a failed cast
   * when the generator is not an ECDSAKeyPairGenerator.
   */
  final synchronized byte[] signEcdsa(byte[] digest, ECDSAPrivateKey key) throws SignatureException
  {

    KeyPairGenerator keyGen;
    KeyPair keyPair;
    BigInteger r, s;
    ECDSAPrivateKey privateKey;
    ECDSAPublicKey publicKey;
    boolean isCorrupted;
    byte[] Z;
    BigInteger E;
    BigInteger N;

    try
    {
      // Use the generator to generate a key pair, for the same curve
      keyGen = KeyPairGenerator.getInstance("ECDSA");
      ((ECDSAKeyPairGenerator) keyGen).initialize(key.getECParameters());

      s = null;
      N = key.getECParameters().getOrder();
      do
      {
        isCorrupted = false;
        keyPair = keyGen.generateKeyPair();
        privateKey = (ECDSAPrivateKey) keyPair.getPrivate();
        publicKey = (ECDSAPublicKey) keyPair.getPublic();

        Object Q[]
                = {publicKey.getECPublicPoint().getXCoordinate().getBigInteger(),
                  publicKey.getECPublicPoint().getYCoordinate().getBigInteger()};

        // r is the x coordinate of the ephemeral public point, reduced mod the curve order N.
        r = publicKey.getECPublicPoint().getXCoordinate().getBigInteger().mod(N);

        if (r.compareTo(AbstractMaskedKey.ZERO) == -1)
          r = r.add(N);
        if (r.compareTo(AbstractMaskedKey.ZERO) == 0)
          isCorrupted = true;
        if (privateKey.getPrivateExponent().compareTo(AbstractMaskedKey.ZERO) == 0)
          isCorrupted = true;
        if (isCorrupted == false)
        {
          // The digest is truncated by whole bytes. With a 256-bit N and a 32-byte digest, 256 >
          // 255 holds and all 32 bytes are kept. With a 64-byte digest, 256 > 511 fails and only
          // the leftmost (256+7)/8 = 32 bytes are used.
          if (N.bitLength() > ((8 * digest.length) - 1))
          {
            Z = digest;
          }
          else
          {
            Z = new byte[(N.bitLength() + 7) / 8];
            System.arraycopy(digest, 0, Z, 0, Z.length);
          }

          E = (new BigInteger(1, Z)).mod(N);

          // The ephemeral private value acts as the nonce k, so v = k^-1 mod N and s = k^-1·(r·d +
          // e) mod N, with d the signer's key.
          BigInteger v = (privateKey.getPrivateExponent()).modInverse(N);

          BigInteger t = (r.multiply(key.getPrivateExponent())).add(E).mod(N);

          s = v.multiply(t).mod(N);
          if (s.compareTo(AbstractMaskedKey.ZERO) == 0)
            isCorrupted = true;

          if (s.compareTo(AbstractMaskedKey.ZERO) == -1)
            s = s.add(N);
        }
      }
      while (isCorrupted == true);

      INTEGER lR = new INTEGER(r);
      INTEGER lS = new INTEGER(s);
      ConstructedType signSequence = (new SEQUENCE());
      signSequence.addComponent(lR);
      signSequence.addComponent(lS);
      return (new ASN1(signSequence)).toByteArray();
    }
    catch (Exception ex)
    {
      throw new SignatureException("Can't sign.");
    }
   
  }

  /**
   * The bytes of buffer are read as an unsigned integer and used as H without truncation to the
   * size of q. The result is returned as {r, s}, not encoded.
   */
  final synchronized BigInteger[] signDsa(byte[] buffer, DSAPrivateKey key)
  {
    DSAParams params = key.getParams();
    SecureRandom random = SecRandom.getDefault();

    BigInteger q = params.getQ();
    BigInteger p = params.getP();
    BigInteger g = params.getG();

    byte[] kk = new byte[10];
    byte[] temp = new byte[(q.bitLength() + 7) / 8];
    byte[] randBytes = new byte[temp.length];
    byte[] newRand = new byte[2 * temp.length];

    random.nextBytes(kk);
    random.nextBytes(temp);
    random.nextBytes(randBytes);
    // The nonce source is twice the length of q. For a 160-bit q, 20 + 20 random bytes form a
    // 320-bit number, so reducing it mod q leaves only a small bias.
    System.arraycopy(temp, 0, newRand, 0, temp.length);
    System.arraycopy(randBytes, 0, newRand, temp.length, randBytes.length);

    BigInteger k = (new BigInteger(1, newRand)).mod(q);

    // r = (g^k mod p) mod q and s = k^-1·(H + x·r) mod q, where x is the private value.
    BigInteger r = (g.modPow(k, p)).mod(q);

    BigInteger s = ((k.modInverse(q)).multiply(
            (new BigInteger(1, buffer)).add(r.multiply(key.getX())))).mod(q);

    BigInteger signature[] = {r, s};

    // Flush the random buffers.
    for (int i = 0; i < 20; i++)
    {
      newRand[20 + i] = 0;
      newRand[i] = 0;
      temp[i] = 0;
      randBytes[i] = 0;
    }
    return (signature);
  }

  final synchronized byte[] unpadRsaCrt(byte[] message, int offset, int length, int blockType, byte[] mac, RSAPrivateKey key) throws Exception
  {
    byte[] temp = new byte[length];
    System.arraycopy(message, offset, temp, 0, temp.length);
    BigInteger m0 = new BigInteger(1, temp);
    BigInteger n = key.getModulus();
    BigInteger p = key.getPrimeP();
    BigInteger q = key.getPrimeQ();
    BigInteger e = key.getPublicExponent();
    // d holds the private exponent minus one. The later multiplication by m0 supplies the missing
    // power, so the result is m0^d overall.
    BigInteger d = (key.getPrivateExponent()).subtract(BigInteger.valueOf(1));

    SecureRandom random = SecRandom.getDefault();
    byte[] kk = new byte[10]; // enough random bits
    byte[] rBuf0 = new byte[2 * (n.bitLength() + 7) / 8]; // enough random bits
    random.nextBytes(kk);
    random.nextBytes(rBuf0);

    BigInteger r = (new BigInteger(1, rBuf0)).mod(n);
    // blinder = r^(e-1), so f1 = m0·r^e mod n. Raising f1 to d-1 leaves r^(e(d-1))·r^(e-1) =
    // r^(ed-1), which is 1 mod n for an RSA key. The r terms therefore cancel, and the
    // exponentiation never works on m0 alone.
    BigInteger blinder = (r.modPow(e.subtract(BigInteger.valueOf(1)), n));

    // Blind the value
    BigInteger f1 = (m0.multiply(r.multiply(blinder))).mod(n);

    BigInteger dP = d.mod(p.subtract(BigInteger.valueOf(1)));
    BigInteger dQ = d.mod(q.subtract(BigInteger.valueOf(1)));
    // p^-1 mod q for the CRT recombination
    BigInteger unreducedQinv = p.modInverse(q);
    // Garner recombination: m = mP + p·((mQ - mP)·p^-1 mod q), which equals f1^(d-1) mod n.
    BigInteger mQ = f1.modPow(dQ, q);
    BigInteger mP = f1.modPow(dP, p);
    BigInteger h = ((mQ.subtract(mP)).multiply(unreducedQinv)).mod(q);
    BigInteger m = mP.add(h.multiply(p));
    BigInteger rInv = blinder;
    BigInteger result = ((m.multiply(rInv)).multiply(m0)).mod(n);

    // Verification
    if (!((result.modPow(key.getPublicExponent(), n)).equals(m0)))
    {
      // A fault in the CRT steps shows up as result^e != m0, and then nothing is returned.
      throw new BadPaddingException("Internal error during cryptographic operation.");
    }

    p = null;
    q = null;
    mP = null;
    mQ = null;
    unreducedQinv = null;
    dP = null;
    dQ = null;
    d = null;

    byte[] encoded = result.toByteArray();
    byte[] decoded;
    // blockLength is one byte short of the modulus size, so a 1024-bit n gives 128 - 1 = 127.
    int blockLength = (n.bitLength() + 7) / 8 - 1;
    decoded = new byte[blockLength];
    // Fit the result to the block length, keeping the low-order bytes
    int k = (encoded.length - decoded.length);
    // k > 0 when toByteArray adds a sign byte: a 127-byte value with its top bit set comes back as
    // 128 bytes, k = 1, and byte 0 is skipped. k < 0 when the value is shorter; it is then
    // right-aligned after leading zeros.
    if (k == 0)
    {
      decoded = encoded;
    }
    else if (k > 0)
    {
      System.arraycopy(encoded, k, decoded, 0, decoded.length);
    }
    else
    {
      System.arraycopy(encoded, 0, decoded, (-k), decoded.length + k);
    }

    return RSAEncoder.decodeBlock(decoded, blockType, mac);
  }

  /**
   * Pads into a block one byte shorter than the modulus, then applies the key's stored prime
   * exponents by CRT. The returned length follows BigInteger.toByteArray rather than the modulus
   * size.
   */
  final synchronized byte[] padAndSignRsaCrt(byte[] message, int offset, int length, int blockType, byte[] mac, RSAPrivateKey key) throws BadPaddingException
  {
    BigInteger n = key.getModulus();
    int blockLength = (n.bitLength() + 7) / 8 - 1;

    byte[] encoded;
    encoded = RSAEncoder.encodeBlock(message, blockLength, offset, length, blockType, mac);

    BigInteger m0 = new BigInteger(1, encoded);
    BigInteger p = key.getPrimeP();
    BigInteger q = key.getPrimeQ();

    BigInteger mQ = m0.modPow(key.getPrimeExponentQ(), q);
    BigInteger mP = m0.modPow(key.getPrimeExponentP(), p);
    // p^-1 mod q for the CRT recombination
    BigInteger qInv = p.modInverse(q);
    BigInteger mQP = (((mQ.subtract(mP)).multiply(
            qInv)).mod(q)).multiply(p);
    BigInteger m = mP.add(mQP);

    BigInteger archives = m.modPow(key.getPublicExponent(), n);
    // Re-encrypting must give back the padded block. Otherwise a CRT fault is reported as
    // BadPaddingException and the faulty value is withheld.
    if (!archives.equals(m0))
    {
      throw new BadPaddingException("Internal error during cryptographic operation.");
    }

    p = null;
    q = null;
    mP = null;
    mQ = null;
    qInv = null;
    encoded = null;

    return m.toByteArray();
  }

  PrivateKeyOperations(AbstractMaskedKey arg) {
    this.params = arg;
  }
}
