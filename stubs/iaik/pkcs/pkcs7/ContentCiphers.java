// Part of the replacement for the outside crypto library's iaik.pkcs.pkcs7 package: the content
// encryption ciphers of PKCS#7 (DES, triple DES, RC2, CAST5 and AES in CBC mode), their key
// generation and their parameters in the AlgorithmIdentifier, run by the installed JCA providers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

final class ContentCiphers {

  private ContentCiphers() {
  }

  /** The JCA key algorithm name (the part of the implementation name before the first '/'). */
  static String keyAlgorithm(AlgorithmID alg) {
    String impl = alg.getImplementationName();
    int slash = impl.indexOf('/');
    return slash < 0 ? impl : impl.substring(0, slash);
  }

  /** Makes a content key (keyLength in bits, or the algorithm's default if 0 or less). */
  static SecretKey generateKey(AlgorithmID alg, int keyLength) throws NoSuchAlgorithmException {
    String name = keyAlgorithm(alg);
    KeyGenerator kg = KeyGenerator.getInstance(name);
    int bits = keyLength;
    if (name.equals("DESede"))
      bits = 168;
    else if (name.equals("DES"))
      bits = 56;
    else if (name.equals("AES") && alg.getName().startsWith("AES"))
      bits = Integer.parseInt(alg.getName().substring(3, 6));
    if (bits > 0)
      kg.init(bits);
    SecretKey key = kg.generateKey();
    if (name.equals("CAST128") || name.equals("AES"))
      return new iaik.security.cipher.SecretKey(key.getEncoded(), name);
    return key;
  }

  /** Chooses a fresh IV and writes it (and for RC2/CAST5 the key size) into alg's parameters. */
  static AlgorithmParameterSpec newParameters(AlgorithmID alg, Key key, SecureRandom random) {
    String name = keyAlgorithm(alg);
    byte[] iv = new byte[name.equals("AES") ? 16 : 8];
    random.nextBytes(iv);
    int keyBits = key.getEncoded().length * 8;
    if (name.equals("RC2")) {
      SEQUENCE p = new SEQUENCE();
      p.addComponent(new INTEGER(rc2Version(keyBits)));
      p.addComponent(new OCTET_STRING(iv));
      alg.setParameter(p);
      return new RC2ParameterSpec(keyBits, iv);
    }
    if (name.equals("CAST128")) {
      SEQUENCE p = new SEQUENCE();
      p.addComponent(new OCTET_STRING(iv));
      p.addComponent(new INTEGER(keyBits));
      alg.setParameter(p);
      return new IvParameterSpec(iv);
    }
    alg.setParameter(new OCTET_STRING(iv));
    return new IvParameterSpec(iv);
  }

  /** The cipher parameters held in alg. */
  static AlgorithmParameterSpec parameters(AlgorithmID alg) throws InvalidAlgorithmParameterException {
    ASN1Object p = alg.getParameter();
    try {
      if (p instanceof OCTET_STRING)
        return new IvParameterSpec((byte[])p.getValue());
      if (p instanceof SEQUENCE && keyAlgorithm(alg).equals("RC2")) {
        int version = ((BigInteger)p.getComponentAt(0).getValue()).intValue();
        return new RC2ParameterSpec(rc2Bits(version), (byte[])p.getComponentAt(1).getValue());
      }
      if (p instanceof SEQUENCE && p.countComponents() > 0 && p.getComponentAt(0) instanceof OCTET_STRING)
        return new IvParameterSpec((byte[])p.getComponentAt(0).getValue());
    } catch (CodingException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
    throw new InvalidAlgorithmParameterException("No IV in parameters of " + alg.getName());
  }

  static int rc2Version(int bits) {
    return bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits;
  }

  static int rc2Bits(int version) {
    return version == 160 ? 40 : version == 120 ? 64 : version == 58 ? 128 : version;
  }

  static Cipher cipher(AlgorithmID alg, int mode, Key key, AlgorithmParameterSpec params)
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      Cipher c = Cipher.getInstance(alg.getImplementationName());
      c.init(mode, key, params);
      return c;
    } catch (javax.crypto.NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }

  /** The content key of the given algorithm from its raw bytes. */
  static SecretKey key(AlgorithmID alg, byte[] raw) {
    String name = keyAlgorithm(alg);
    if (name.equals("CAST128") || name.equals("AES"))
      return new iaik.security.cipher.SecretKey(raw, name);
    return new javax.crypto.spec.SecretKeySpec(raw, name);
  }

  static byte[] run(Cipher c, byte[] data) throws iaik.pkcs.PKCSException {
    try {
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new iaik.pkcs.PKCSException("Content cipher failed: " + e);
    }
  }
}
