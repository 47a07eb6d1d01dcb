// Replacement for the outside crypto library's class iaik.security.smime.SMimeSigned: PKCS#7 signed
// data for S/MIME, written and read wrapped in a ContentInfo. b (the name its callers use) is the
// digest algorithm of detached content whose digest is given with setMessageDigest.
package iaik.security.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SMimeSigned extends SignedDataStream {

  /** Digest algorithm of detached content. */
  AlgorithmID b = AlgorithmID.sha1;

  /** Reads signed data (a ContentInfo). */
  public SMimeSigned(InputStream is) throws IOException {
    try {
      ASN1Object ci = DerCoder.decode(is);
      if (!ObjectID.pkcs7_signedData.equals(ci.getComponentAt(0)))
        throw new IOException("Content type not SignedData!");
      decode((ASN1Object)((CON_SPEC)ci.getComponentAt(1)).getValue());
    } catch (CodingException e) {
      throw new IOException("Error parsing signed data: " + e.getMessage());
    } catch (PKCSParsingException e) {
      throw new IOException("Error parsing signed data: " + e.getMessage());
    }
  }

  /** Detached content to check against a signature, with its digest algorithms. */
  public SMimeSigned(InputStream content, AlgorithmID[] digestAlgorithms) throws IOException {
    super(content, digestAlgorithms);
    if (digestAlgorithms != null && digestAlgorithms.length > 0)
      b = digestAlgorithms[0];
  }

  /** Content to sign, IMPLICIT (included) or EXPLICIT (detached). */
  public SMimeSigned(InputStream content, int mode) throws IOException {
    super(content, mode);
  }

  public SMimeSigned(byte[] content, int mode) throws IOException {
    super(new ByteArrayInputStream(content), mode);
  }

  /** Adds a signer with SHA-1 and the signature algorithm of its key, and its certificate. */
  public void addSigner(PrivateKey key, X509Certificate cert) throws java.security.NoSuchAlgorithmException {
    AlgorithmID sig = key.getAlgorithm().equals("DSA") ? AlgorithmID.dsaX957 : AlgorithmID.rsaEncryption;
    addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), b, sig, key));
    X509Certificate[] old = getCertificates();
    X509Certificate[] certs = new X509Certificate[old == null ? 1 : old.length + 1];
    if (old != null)
      System.arraycopy(old, 0, certs, 0, old.length);
    certs[certs.length - 1] = cert;
    setCertificates(certs);
  }

  /** Checks the signature of the first signer against its included certificate; returns that certificate. */
  public X509Certificate verify() throws java.security.SignatureException {
    try {
      return verify(0);
    } catch (PKCSException e) {
      throw new java.security.SignatureException(e.getMessage());
    }
  }

  /** Writes the signed data wrapped in a ContentInfo. */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    block_size = blockSize;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, block_size > 0 ? block_size : 2048);
  }
}
