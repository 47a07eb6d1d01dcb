// Replacement for the outside crypto library's class iaik.asn1.structures.AlgorithmID: an X.509
// AlgorithmIdentifier (object identifier and optional parameters) with a readable name and the
// JCA name to ask the platform for (getImplementationName), and the named algorithms callers use.
// Two AlgorithmIDs are equal when their object identifiers are.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class AlgorithmID implements Cloneable {

  private static final Hashtable registry = new Hashtable();

  // digests
  public static final AlgorithmID md2 = register("1.2.840.113549.2.2", "MD2", "MD2");
  public static final AlgorithmID md5 = register("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID sha1 = register("1.3.14.3.2.26", "SHA", "SHA");
  public static final AlgorithmID sha256 = register("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256");
  public static final AlgorithmID sha384 = register("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384");
  public static final AlgorithmID sha512 = register("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512");
  // public key and signature algorithms
  public static final AlgorithmID rsaEncryption = register("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID md2WithRSAEncryption = register("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2withRSA");
  public static final AlgorithmID md5WithRSAEncryption = register("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
  public static final AlgorithmID sha1WithRSAEncryption = register("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID sha256WithRSAEncryption = register("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
  public static final AlgorithmID rsaESOAEP = register("1.2.840.113549.1.1.7", "rsaESOAEP", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
  public static final AlgorithmID mgf1 = register("1.2.840.113549.1.1.8", "MGF1", "MGF1");
  public static final AlgorithmID dsa = register("1.3.14.3.2.12", "DSA", "DSA");
  public static final AlgorithmID dsaX957 = register("1.2.840.10040.4.1", "DSA", "DSA");
  public static final AlgorithmID dsaWithSHA = register("1.3.14.3.2.13", "dsaWithSHA", "SHA1withDSA");
  public static final AlgorithmID dsaWithSHA1 = register("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA");
  static { register("1.3.14.3.2.29", "sha1WithRSAEncryption", "SHA1withRSA"); }
  public static final AlgorithmID ecdsaWithSHA1 = register("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA");
  public static final AlgorithmID dhKeyAgreement = register("1.2.840.113549.1.3.1", "DH", "DH");
  // content encryption algorithms
  public static final AlgorithmID des_CBC = register("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC = register("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC = register("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID rc4 = register("1.2.840.113549.3.4", "RC4", "RC4");
  public static final AlgorithmID cast5_CBC = register("1.2.840.113533.7.66.10", "CAST5-CBC", "CAST128/CBC/PKCS5Padding");
  public static final AlgorithmID aes_128_ECB = register("2.16.840.1.101.3.4.1.1", "AES128-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_128_CBC = register("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_192_ECB = register("2.16.840.1.101.3.4.1.21", "AES192-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_192_CBC = register("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes_256_ECB = register("2.16.840.1.101.3.4.1.41", "AES256-ECB", "AES/ECB/PKCS5Padding");
  public static final AlgorithmID aes_256_CBC = register("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID hMAC_SHA1 = register("1.3.6.1.5.5.8.1.2", "HMAC-SHA1", "HmacSHA1");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String name;
  private String implementationName;

  private static AlgorithmID register(String oid, String name, String implementationName) {
    AlgorithmID id = new AlgorithmID(oid, name, implementationName);
    if (!registry.containsKey(oid))
      registry.put(oid, id);
    return id;
  }

  public AlgorithmID() {
  }

  public AlgorithmID(ObjectID algorithm) {
    this(algorithm, null);
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    setAlgorithm(algorithm);
    this.parameter = parameter;
  }

  public AlgorithmID(String oid, String name) {
    this(oid, name, null);
  }

  public AlgorithmID(String oid, String name, String implementationName) {
    algorithm = new ObjectID(oid, name);
    this.name = name;
    this.implementationName = implementationName != null ? implementationName : name;
  }

  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public AlgorithmID(DerInputStream is) throws IOException {
    try {
      decode(is.readASN1Object());
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() < 1)
      throw new CodingException("AlgorithmIdentifier without algorithm");
    setAlgorithm((ObjectID)obj.getComponentAt(0));
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  private void setAlgorithm(ObjectID oid) {
    algorithm = oid;
    AlgorithmID known = (AlgorithmID)registry.get(oid.getID());
    if (known != null) {
      name = known.name;
      implementationName = known.implementationName;
    } else {
      name = oid.getName();
      implementationName = name;
    }
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /** Sets the parameters from their platform form (their ASN.1 encoding). */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode algorithm parameters: " + e);
    }
  }

  /** The parameters in their platform form, or null if there are none. */
  public AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
    if (parameter == null || parameter instanceof NULL)
      return null;
    AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
    try {
      params.init(DerCoder.encode(parameter));
    } catch (IOException e) {
      throw new NoSuchAlgorithmException("Bad parameters for " + algorithm + ": " + e.getMessage());
    }
    return params;
  }

  /** A Signature engine for this signature algorithm (by its JCA name). */
  public java.security.Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return java.security.Signature.getInstance(implementationName);
  }

  /** A MessageDigest engine for this digest algorithm (by its JCA name). */
  public java.security.MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    return java.security.MessageDigest.getInstance(implementationName);
  }

  public String getName() {
    return name;
  }

  public String getImplementationName() {
    return implementationName;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    seq.addComponent(parameter != null ? parameter : new NULL());
    return seq;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm != null && algorithm.equals(((AlgorithmID)o).algorithm);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return name;
  }
}
