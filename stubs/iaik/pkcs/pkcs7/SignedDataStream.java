// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.SignedDataStream: PKCS#7
// SignedData. Signing: give the content and the mode (IMPLICIT: content included, EXPLICIT:
// detached), add signers and certificates, then write. Verifying: decode (and for detached
// signatures give the content first, with the digest algorithms), read getInputStream(), then
// verify(certificate). Content is kept in memory.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

public class SignedDataStream implements ContentStream {

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int block_size = -1;
  protected int mode = IMPLICIT;
  protected ObjectID content_type = ObjectID.pkcs7_data;
  protected Vector signer_infos = new Vector();
  protected X509Certificate[] certificates;
  protected AlgorithmID[] digest_algorithms;

  private InputStream content;
  private byte[] contentBytes;
  private ByteArrayOutputStream readCopy;
  private boolean signed;

  protected SignedDataStream() {
  }

  /** Content to sign, IMPLICIT (included) or EXPLICIT (detached). */
  public SignedDataStream(InputStream content, int mode) {
    this.content = content;
    this.mode = mode;
  }

  /** The content of a detached signature, to be checked with the given digest algorithms. */
  public SignedDataStream(InputStream content, AlgorithmID[] digestAlgorithms) {
    this.content = content;
    this.mode = EXPLICIT;
    digest_algorithms = digestAlgorithms;
  }

  /** Decodes a SignedData. */
  public SignedDataStream(InputStream is) throws PKCSParsingException, IOException {
    decode(is);
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_signedData;
  }

  /**
   * This stub only records the block size, and IMPLICIT content is always encoded as one primitive
   * OCTET STRING. The library instead splits the content into definite primitive OCTET STRING
   * pieces of this size when it is positive.
   */
  public void setBlockSize(int blockSize) {
    block_size = blockSize;
  }

  public int getBlockSize() {
    return block_size;
  }

  public int getMode() {
    return mode;
  }

  /** Adds a signer; its digest algorithm must be available. */
  public void addSignerInfo(SignerInfo si) throws java.security.NoSuchAlgorithmException {
    java.security.MessageDigest.getInstance(SignerInfo.digestName(si.getDigestAlgorithm()));
    signer_infos.addElement(si);
  }

  public SignerInfo[] getSignerInfos() {
    SignerInfo[] s = new SignerInfo[signer_infos.size()];
    signer_infos.copyInto(s);
    return s;
  }

  public void setCertificates(java.security.cert.X509Certificate[] certs) {
    if (certs == null) {
      certificates = null;
      return;
    }
    try {
      certificates = iaik.utils.Util.convertCertificateChain(certs);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  /** The included certificate that issuerAndSerialNumber names. */
  public X509Certificate getCertificate(IssuerAndSerialNumber id) throws PKCSException {
    if (certificates != null)
      for (int i = 0; i < certificates.length; i++)
        if (id.isIssuerOf(certificates[i]))
          return certificates[i];
    throw new PKCSException("No certificate for signer " + id);
  }

  public AlgorithmID[] getDigestAlgorithms() {
    if (digest_algorithms != null)
      return digest_algorithms;
    Vector v = new Vector();
    for (int i = 0; i < signer_infos.size(); i++) {
      AlgorithmID a = ((SignerInfo)signer_infos.elementAt(i)).getDigestAlgorithm();
      if (!v.contains(a))
        v.addElement(a);
    }
    AlgorithmID[] a = new AlgorithmID[v.size()];
    v.copyInto(a);
    return a;
  }

  /**
   * Gives the digest of detached content computed elsewhere (the content itself is then not
   * needed): signing and verifying go through the authenticated attributes.
   */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
    messageDigests.put(digestAlgorithm, digest);
  }

  private final java.util.Hashtable messageDigests = new java.util.Hashtable();

  /** Sets the content to sign or check (for detached signatures known only later). */
  public void setInputStream(InputStream is) {
    content = is;
    contentBytes = null;
  }

  /** The content; when it comes from the caller's stream it is recorded while read. */
  public InputStream getInputStream() {
    if (contentBytes != null)
      return new ByteArrayInputStream(contentBytes);
    if (content == null)
      return null;
    readCopy = new ByteArrayOutputStream();
    final ByteArrayOutputStream copy = readCopy;
    return new FilterInputStream(content) {
      public int read() throws IOException {
        int c = super.read();
        if (c >= 0)
          copy.write(c);
        return c;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
          copy.write(b, off, n);
        return n;
      }
    };
  }

  /** The whole content (read from the caller's stream on first use). */
  byte[] contentBytes() throws IOException {
    if (contentBytes == null) {
      if (readCopy != null) {
        // the caller has read (part of) it through getInputStream: take the rest too
        InputStream rest = content;
        byte[] b = new byte[4096];
        int n;
        while (rest != null && (n = rest.read(b)) > 0)
          readCopy.write(b, 0, n);
        contentBytes = readCopy.toByteArray();
      } else if (content != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = content.read(b)) > 0)
          out.write(b, 0, n);
        contentBytes = out.toByteArray();
      } else {
        contentBytes = new byte[0];
      }
    }
    return contentBytes;
  }

  /** Checks the signature of the signer whose certificate is given; returns that SignerInfo. */
  public SignerInfo verify(java.security.cert.X509Certificate signerCertificate) throws SignatureException {
    for (int i = 0; i < signer_infos.size(); i++) {
      SignerInfo si = (SignerInfo)signer_infos.elementAt(i);
      if (si.getIssuerAndSerialNumber().isIssuerOf(signerCertificate)) {
        boolean ok;
        try {
          byte[] d = (byte[])messageDigests.get(si.getDigestAlgorithm());
          ok = si.verify(d != null ? null : contentBytes(), d, signerCertificate.getPublicKey());
        } catch (GeneralSecurityException e) {
          throw new SignatureException("Cannot check signature: " + e);
        } catch (IOException e) {
          throw new SignatureException("Cannot read content: " + e.getMessage());
        }
        if (!ok)
          throw new SignatureException("Signature verification error!");
        return si;
      }
    }
    throw new SignatureException("No signer for certificate " + signerCertificate.getSubjectX500Principal());
  }

  /** Checks the signature of the signer at the given index against its included certificate. */
  public X509Certificate verify(int signerIndex) throws SignatureException, PKCSException {
    SignerInfo si = (SignerInfo)signer_infos.elementAt(signerIndex);
    X509Certificate cert = getCertificate(si.getIssuerAndSerialNumber());
    verify(cert);
    return cert;
  }

  public void decode(InputStream is) throws PKCSParsingException, IOException {
    ASN1Object obj;
    if (is instanceof DerInputStream) {
      obj = ((DerInputStream)is).readASN1Object();
    } else {
      try {
        obj = DerCoder.decode(is);
      } catch (CodingException e) {
        throw new PKCSParsingException(e.getMessage());
      }
    }
    decode(obj);
  }

  public void decode(ASN1Object obj) throws PKCSParsingException {
    try {
      ASN1Object algs = obj.getComponentAt(1);
      if (digest_algorithms == null) {
        digest_algorithms = new AlgorithmID[algs.countComponents()];
        for (int i = 0; i < digest_algorithms.length; i++)
          digest_algorithms[i] = new AlgorithmID(algs.getComponentAt(i));
      }
      ASN1Object ci = obj.getComponentAt(2);
      content_type = (ObjectID)ci.getComponentAt(0);
      if (ci.countComponents() > 1) {
        ASN1Object data = (ASN1Object)((CON_SPEC)ci.getComponentAt(1)).getValue();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (data instanceof OCTET_STRING) {
          b.write((byte[])data.getValue());
        } else {
          for (int i = 0; i < data.countComponents(); i++)
            b.write((byte[])data.getComponentAt(i).getValue());
        }
        contentBytes = b.toByteArray();
        mode = IMPLICIT;
      } else {
        mode = EXPLICIT;
      }
      signer_infos.removeAllElements();
      for (int i = 3; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        if (c instanceof CON_SPEC) {
          if (c.getAsnType().getTag() == 0) {
            certificates = new X509Certificate[c.countComponents()];
            for (int j = 0; j < certificates.length; j++)
              certificates[j] = new X509Certificate(DerCoder.encode(c.getComponentAt(j)));
          }
        } else {
          for (int j = 0; j < c.countComponents(); j++)
            signer_infos.addElement(new SignerInfo(c.getComponentAt(j)));
        }
      }
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad SignedData: " + e.getMessage());
    } catch (CertificateException e) {
      throw new PKCSParsingException("Bad certificate in SignedData: " + e.getMessage());
    } catch (IOException e) {
      throw new PKCSParsingException(e.getMessage());
    } catch (ClassCastException e) {
      throw new PKCSParsingException("Bad SignedData: " + e);
    }
  }

  /** Signs for every signer not yet signed. */
  void signAll() throws PKCSException {
    if (signed)
      return;
    try {
      for (int i = 0; i < signer_infos.size(); i++) {
        SignerInfo si = (SignerInfo)signer_infos.elementAt(i);
        byte[] d = (byte[])messageDigests.get(si.getDigestAlgorithm());
        if (si.getEncryptedDigest() == null)
          si.sign(d != null ? null : contentBytes(), d);
      }
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Signing failed: " + e);
    } catch (IOException e) {
      throw new PKCSException("Cannot read the content: " + e.getMessage());
    }
    signed = true;
  }

  SET certificatesSet() throws PKCSException {
    SET certs = new SET();
    try {
      for (int i = 0; i < certificates.length; i++)
        certs.addComponent(DerCoder.decode(certificates[i].getEncoded()));
    } catch (CodingException e) {
      throw new PKCSException("Bad certificate: " + e.getMessage());
    }
    return certs;
  }

  SET signerInfosSet() {
    SET set = new SET();
    for (int i = 0; i < signer_infos.size(); i++)
      set.addComponent(((SignerInfo)signer_infos.elementAt(i)).toASN1Object());
    return set;
  }

  SET digestAlgorithmsSet() {
    SET set = new SET();
    AlgorithmID[] algs = getDigestAlgorithms();
    for (int i = 0; i < algs.length; i++)
      set.addComponent(algs[i].toASN1Object());
    return set;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(block_size);
  }

  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    if (blockSize > 0)
      block_size = blockSize;
    signAll();
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(digestAlgorithmsSet());
    SEQUENCE ci = new SEQUENCE();
    ci.addComponent(content_type);
    if (mode == IMPLICIT) {
      try {
        ci.addComponent(new CON_SPEC(0, new OCTET_STRING(contentBytes())));
      } catch (IOException e) {
        throw new PKCSException("Cannot read the content: " + e.getMessage());
      }
    }
    seq.addComponent(ci);
    if (certificates != null)
      seq.addComponent(new CON_SPEC(0, certificatesSet(), true));
    seq.addComponent(signerInfosSet());
    return seq;
  }

  /** Writes the SignedData (not wrapped in a ContentInfo). */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, block_size);
  }

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }
}
