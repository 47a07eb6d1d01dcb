package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.PKIXException;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.SecretKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the PKIX4 protocol with the PKI: creating, recovering and updating a
 * user's keys. Requests and responses are single DER values (read by
 * ManagerTransport.readPKIX4Response):
 * <pre>
 * PKIX4Message ::= SEQUENCE {
 *   header   SEQUENCE { version INTEGER (4), type INTEGER, transactionID OCTET STRING,
 *                       nonce OCTET STRING, senderKID OCTET STRING, salt OCTET STRING },
 *   body     SEQUENCE,
 *   protection CHOICE { mac [0] OCTET STRING, signature [1] BIT STRING } }
 * </pre>
 * The protection covers the DER of SEQUENCE { header, body }. The MAC is HMAC-SHA1 under the
 * key SHA-1^1000(authorization code || salt) and authenticates both sides of a creation or
 * recovery, whose senderKID is the reference number. Key updates are signed with the user's
 * signing key (senderKID is the serial number of the signing certificate) and answered with the
 * PKI's signature. A response repeats the type, transaction ID, nonce and salt of its request.
 * <p>
 * Request bodies: create (1) and recover (2): SEQUENCE { signingKey SubjectPublicKeyInfo,
 * proof BIT STRING (the signing key's signature of that SubjectPublicKeyInfo), protocolKey
 * SubjectPublicKeyInfo }; encryption key update (3): SEQUENCE { signingCertificate,
 * protocolKey }; signing key update (4): SEQUENCE { signingCertificate, newSigningKey, proof };
 * confirm (5) and cancel (6): SEQUENCE { } or, signed, SEQUENCE { signingCertificate }.
 * <p>
 * Response bodies: SEQUENCE { status INTEGER (0 granted, 2 rejected), ... }: rejected:
 * statusText UTF8String; create, recover: caCertificate, signingCertificate, SEQUENCE OF
 * KeyEntry (oldest first; the last is the current encryption key); encryption key update:
 * caCertificate, KeyEntry; signing key update: caCertificate, signingCertificate.
 * KeyEntry ::= SEQUENCE { certificate, wrappedKey OCTET STRING, encryptedKey OCTET STRING }:
 * the CAST5 key, encrypted with RSA PKCS#1 for the protocol key, encrypts (CBC, zero IV) the
 * PKCS#8 private key. One CAST5 key serves all entries of a response.
 */
public final class PKIX4 extends PKIX
{
  static final int VERSION = 4;
  static final int CREATE = 1, RECOVER = 2, ENCRYPTION_UPDATE = 3, SIGNING_UPDATE = 4, CONFIRM = 5,
    CANCEL = 6;
  static final int GRANTED = 0, REJECTED = 2;

  private byte[] transactionID;
  private byte[] salt;

  private static byte[] latin1(SecureStringBuffer s)
  {
    try {
      return s.getStringBuffer().toString().getBytes("iso_8859-1");
    }
    catch (UnsupportedEncodingException e) {
      return s.getStringBuffer().toString().getBytes();
    }
  }

  private static ASN1Object decode(byte[] der) throws PKIXException
  {
    try {
      return new ASN1(der).toASN1Object();
    }
    catch (CodingException e) {
      throw new PKIXException("Could not decode a PKIX4 message: " + e.getMessage());
    }
  }

  private static byte[] encode(ASN1Object o) throws PKIXException
  {
    try {
      return new ASN1(o).toByteArray();
    }
    catch (CodingException e) {
      throw new PKIXException("Could not encode a PKIX4 message: " + e.getMessage());
    }
  }

  /**
   * HMAC-SHA1 of data under SHA-1^1000(secret || salt).
   */
  static byte[] mac(byte[] secret, byte[] salt, byte[] data) throws NoSuchAlgorithmException
  {
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    sha.update(secret);
    sha.update(salt);
    byte[] key = sha.digest();
    for (int i = 1; i < 1000; i++)
      key = sha.digest(key);
    try {
      Mac hmac = Mac.getInstance("HmacSHA1");
      hmac.init(new SecretKeySpec(key, "HmacSHA1"));
      return hmac.doFinal(data);
    }
    catch (java.security.InvalidKeyException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }

  private static Signature signature(String keyAlgorithm) throws NoSuchAlgorithmException, PKIXException
  {
    if (keyAlgorithm.equals("RSA"))
      return Signature.getInstance("SHA-1/RSA");
    if (keyAlgorithm.equals("DSA"))
      return Signature.getInstance("SHA-1/DSA");
    throw new PKIXException("Unknown signing key type: " + keyAlgorithm);
  }

  private static byte[] sign(PrivateKey key, byte[] data) throws PKIXException, NoSuchAlgorithmException
  {
    Signature sig = signature(key.getAlgorithm());
    try {
      if (key instanceof EntrustPrivateKey)
        sig.initSign(new ConfinedKey((EntrustPrivateKey) key));
      else
        sig.initSign(key);
      sig.update(data);
      return sig.sign();
    }
    catch (GeneralSecurityException e) {
      throw new PKIXException("Signing failed: " + e.getMessage());
    }
  }

  private static ASN1Object publicKeyInfo(PublicKey key) throws PKIXException
  {
    return decode(key.getEncoded());
  }

  private static ASN1Object certificate(X509Certificate cert) throws PKIXException
  {
    return decode(cert.toByteArray());
  }

  private static X509Certificate certificate(ASN1Object o) throws PKIXException
  {
    try {
      return new X509Certificate(encode(o));
    }
    catch (Exception e) {
      throw new PKIXException("Could not read a certificate of the PKI: " + e.getMessage());
    }
  }

  private SEQUENCE header(int type, byte[] senderKID)
  {
    SEQUENCE header = new SEQUENCE();
    header.addComponent(new INTEGER(VERSION));
    header.addComponent(new INTEGER(type));
    header.addComponent(new OCTET_STRING(transactionID));
    header.addComponent(new OCTET_STRING(m_senderNonce));
    header.addComponent(new OCTET_STRING(senderKID));
    header.addComponent(new OCTET_STRING(salt));
    return header;
  }

  private void newTransaction()
  {
    transactionID = new byte[8];
    ansiRandom.nextBytes(transactionID);
    m_senderNonce = new byte[16];
    ansiRandom.nextBytes(m_senderNonce);
    salt = new byte[10];
    ansiRandom.nextBytes(salt);
  }

  /**
   * Builds a request protected with the MAC under authCode (if key is null) or the signature
   * of key.
   */
  private byte[] request(int type, byte[] senderKID, SEQUENCE body, SecureStringBuffer authCode,
    PrivateKey key) throws PKIXException, NoSuchAlgorithmException
  {
    SEQUENCE header = header(type, senderKID);
    SEQUENCE protectedPart = new SEQUENCE();
    protectedPart.addComponent(header);
    protectedPart.addComponent(body);
    byte[] tbs = encode(protectedPart);
    SEQUENCE message = new SEQUENCE();
    message.addComponent(header);
    message.addComponent(body);
    if (key == null)
      message.addComponent(new CON_SPEC(0, new OCTET_STRING(mac(latin1(authCode), salt, tbs))));
    else
      message.addComponent(new CON_SPEC(1, new BIT_STRING(sign(key, tbs))));
    return encode(message);
  }

  private static byte[] send(ManagerTransport transport, byte[] request) throws PKIXException
  {
    byte[] response;
    try {
      transport.getOutputStream().write(request);
      transport.getOutputStream().flush();
      response = transport.readPKIX4Response(true);
    }
    catch (IOException e) {
      throw new PKIXException("Could not send the request to the PKI: " + e.getMessage());
    }
    catch (GeneralSecurityException e) {
      throw new PKIXException("Could not read the response of the PKI: " + e.getMessage());
    }
    if (response == null)
      throw new PKIXException("The PKI did not answer.");
    return response;
  }

  /**
   * Checks the response against its request and its protection, and returns its body when the
   * request was granted. The MAC is checked with authCode; if authCode is null, the signature is
   * checked with the CA certificate of the body, which must be trusted as ca or, if ca is null,
   * by the certificate store of vi.
   */
  private SEQUENCE response(byte[] der, int type, SecureStringBuffer authCode, X509Certificate ca,
    ValidationInfo vi) throws PKIXException, NoSuchAlgorithmException
  {
    try {
      ASN1Object message = decode(der);
      ASN1Object header = message.getComponentAt(0);
      SEQUENCE body = (SEQUENCE) message.getComponentAt(1);
      int responseType = ((BigInteger) header.getComponentAt(1).getValue()).intValue();
      if (responseType != type
        || !new ByteArray((byte[]) header.getComponentAt(2).getValue()).isEqual(transactionID)
        || !new ByteArray((byte[]) header.getComponentAt(3).getValue()).isEqual(m_senderNonce))
        throw new PKIXException("The response of the PKI does not answer the request.");
      int status = ((BigInteger) body.getComponentAt(0).getValue()).intValue();
      if (status != GRANTED) {
        String text = body.countComponents() > 1 ? (String) body.getComponentAt(1).getValue() : "";
        throw new PKIXException("The PKI refused the request: " + text);
      }
      SEQUENCE protectedPart = new SEQUENCE();
      protectedPart.addComponent(header);
      protectedPart.addComponent(body);
      byte[] tbs = encode(protectedPart);
      CON_SPEC protection = (CON_SPEC) message.getComponentAt(2);
      byte[] value = (byte[]) ((ASN1Object) protection.getValue()).getValue();
      if (authCode != null) {
        if (protection.getAsnType().getTag() != 0
          || !new ByteArray(mac(latin1(authCode), salt, tbs)).isEqual(value))
          throw new PKIXException("Verifying the protection of the PKI response failed!");
      }
      else {
        X509Certificate signer = certificate(body.getComponentAt(1));
        if (ca != null) {
          if (!new ByteArray(signer.toByteArray()).isEqual(ca.toByteArray()))
            throw new PKIXException("The PKI response is not signed by the user's CA!");
        }
        else {
          try {
            vi.getCertificateStore().validate(signer);
          }
          catch (CertificationException e) {
            throw new PKIXException("Could not validate the certificate that signed the message!");
          }
        }
        Signature sig = signature(signer.getPublicKey().getAlgorithm());
        sig.initVerify(signer.getPublicKey());
        sig.update(tbs);
        if (protection.getAsnType().getTag() != 1 || !sig.verify(value))
          throw new PKIXException("Verifying the protection of the PKI response failed!");
      }
      return body;
    }
    catch (PKIXException e) {
      throw e;
    }
    catch (NoSuchAlgorithmException e) {
      throw e;
    }
    catch (Exception e) {
      throw new PKIXException("Could not parse the response of the PKI: " + e);
    }
  }

  /**
   * Decrypts the private keys of the key entries with the protocol key, and adds them and their
   * certificates to the key history.
   */
  private void readKeyEntries(ASN1Object entries, PrivateKey protocolKey) throws PKIXException
  {
    try {
      SecretKey cast = null;
      for (int i = 0; i < entries.countComponents(); i++) {
        ASN1Object entry = entries.getComponentAt(i);
        if (cast == null) {
          Cipher rsa = Cipher.getInstance("RSA/2/PKCS1Padding");
          rsa.init(Cipher.DECRYPT_MODE, protocolKey);
          cast = new SecretKey(rsa.doFinal((byte[]) entry.getComponentAt(1).getValue()), "CAST128");
        }
        Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, cast, new IvParameterSpec(new byte[8]));
        PrivateKey key = new RSAPrivateKey(cipher.doFinal((byte[]) entry.getComponentAt(2).getValue()));
        X509Certificate cert = certificate(entry.getComponentAt(0));
        addEncryptionPrivateKey(key);
        addCertHistory(cert);
        m_encryptionCertificate = cert;
      }
    }
    catch (PKIXException e) {
      throw e;
    }
    catch (Exception e) {
      throw new PKIXException("Could not read the encryption keys: " + e.getMessage());
    }
  }

  private void addEncryptionPrivateKey(PrivateKey key)
  {
    int n = m_encryptionPrivateKeys == null ? 0 : m_encryptionPrivateKeys.length;
    PrivateKey[] keys = new PrivateKey[n + 1];
    if (n > 0)
      System.arraycopy(m_encryptionPrivateKeys, 0, keys, 0, n);
    keys[n] = key;
    m_encryptionPrivateKeys = keys;
  }

  private void addCertHistory(X509Certificate cert)
  {
    int n = m_certHistories == null ? 0 : m_certHistories.length;
    String[] names = new String[n + 1];
    if (n > 0)
      System.arraycopy(m_certHistories, 0, names, 0, n);
    names[n] = new X509CertificateWrapper(cert).getHistoryName();
    m_certHistories = names;
  }

  /**
   * Creation and recovery: the reference number and authorization code identify the user.
   */
  private void obtainKeys(int type, KeyPair signingKeyPair, KeyPair protocolKeyPair, ManagerTransport transport,
    SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException
  {
    newTransaction();
    transport.beginNewSession();
    ASN1Object signingKey = publicKeyInfo(signingKeyPair.getPublic());
    SEQUENCE body = new SEQUENCE();
    body.addComponent(signingKey);
    body.addComponent(new BIT_STRING(sign(signingKeyPair.getPrivate(), encode(signingKey))));
    body.addComponent(publicKeyInfo(protocolKeyPair.getPublic()));
    byte[] answer = send(transport, request(type, latin1(refNo), body, authCode, null));
    SEQUENCE granted = response(answer, type, authCode, null, null);
    m_caCertificate = certificate(granted.getComponentAt(1));
    m_signingCertificate = certificate(granted.getComponentAt(2));
    m_encryptionPrivateKeys = null;
    m_certHistories = null;
    readKeyEntries(granted.getComponentAt(3), protocolKeyPair.getPrivate());
    m_signingKey = signingKeyPair.getPrivate();
    m_refNo = refNo;
    m_authCode = authCode;
    m_cert = null;
    m_key = null;
  }

  public void createUser(KeyPair signingKeyPair, KeyPair encryptionKeyPair, ManagerTransport mt,
    SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException
  {
    obtainKeys(CREATE, signingKeyPair, encryptionKeyPair, mt, authCode, refNo);
  }

  public void recoverCertificates(KeyPair signingKeyPair, KeyPair encryptionKeyPair, ManagerTransport mt,
    SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException
  {
    obtainKeys(RECOVER, signingKeyPair, encryptionKeyPair, mt, authCode, refNo);
  }

  /**
   * Gets a new encryption key and certificate; the old keys stay in the history.
   */
  public void updateEncryptionKeys(ManagerTransport mt, LdapDirectory dir, PrivateKey myKeyId,
    X509Certificate myCertId, PrivateKey[] privateKeys, X509Certificate myNewCert, String[] chain,
    X509Certificate authCert, ValidationInfo vInfo) throws PKIXException, NoSuchAlgorithmException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048, ansiRandom);
    KeyPair protocolKeys = generator.generateKeyPair();
    m_encryptionPrivateKeys = privateKeys;
    m_certHistories = chain;
    m_encryptionCertificate = myNewCert;
    m_cert = null;
    m_key = null;
    newTransaction();
    mt.beginNewSession();
    SEQUENCE body = new SEQUENCE();
    body.addComponent(certificate(myCertId));
    body.addComponent(publicKeyInfo(protocolKeys.getPublic()));
    byte[] answer = send(mt, request(ENCRYPTION_UPDATE, myCertId.getSerialNumber().toByteArray(), body, null, myKeyId));
    SEQUENCE granted = response(answer, ENCRYPTION_UPDATE, null, authCert, vInfo);
    SEQUENCE entries = new SEQUENCE();
    entries.addComponent(granted.getComponentAt(2));
    readKeyEntries(entries, protocolKeys.getPrivate());
    try {
      vInfo.getCertificateStore().validate(m_encryptionCertificate);
    }
    catch (Exception e) {
      throw new PKIXException("Could not verify the new encryption certificate!");
    }
    m_cert = myCertId;
    m_key = myKeyId;
  }

  /**
   * Gets a certificate for the new signing key.
   */
  public void updateSigningKeys(ManagerTransport mt, LdapDirectory dir, PrivateKey myKeyId,
    X509Certificate myCertId, X509Certificate myNewCert, KeyPair newSigningKeyPair, ValidationInfo vInfo)
    throws PKIXException, NoSuchAlgorithmException
  {
    m_cert = null;
    m_key = null;
    newTransaction();
    mt.beginNewSession();
    ASN1Object signingKey = publicKeyInfo(newSigningKeyPair.getPublic());
    SEQUENCE body = new SEQUENCE();
    body.addComponent(certificate(myCertId));
    body.addComponent(signingKey);
    body.addComponent(new BIT_STRING(sign(newSigningKeyPair.getPrivate(), encode(signingKey))));
    byte[] answer = send(mt, request(SIGNING_UPDATE, myCertId.getSerialNumber().toByteArray(), body, null, myKeyId));
    SEQUENCE granted = response(answer, SIGNING_UPDATE, null, myNewCert, vInfo);
    m_signingCertificate = certificate(granted.getComponentAt(2));
    try {
      vInfo.getCertificateStore().validate(m_signingCertificate);
    }
    catch (Exception e) {
      throw new PKIXException("Could not verify the new verification certificate!");
    }
    m_signingKey = newSigningKeyPair.getPrivate();
    m_cert = myCertId;
    m_key = myKeyId;
  }

  /**
   * Confirms (bClient true) or cancels the last transaction. The answer of the PKI is not
   * waited for.
   */
  public void writeComplete(ManagerTransport mt, boolean bClient) throws PKIXException, NoSuchAlgorithmException
  {
    if (m_refNo == null && m_cert == null)
      throw new PKIXException("In wrong state to call writeComplete.");
    int type = bClient ? CONFIRM : CANCEL;
    m_senderNonce = new byte[16];
    ansiRandom.nextBytes(m_senderNonce);
    salt = new byte[10];
    ansiRandom.nextBytes(salt);
    SEQUENCE body = new SEQUENCE();
    byte[] out;
    if (m_refNo != null)
      out = request(type, latin1(m_refNo), body, m_authCode, null);
    else {
      body.addComponent(certificate(m_cert));
      out = request(type, m_cert.getSerialNumber().toByteArray(), body, null, m_key);
    }
    if (m_refNo != null)
      m_refNo.wipe();
    if (m_authCode != null)
      m_authCode.wipe();
    m_refNo = null;
    m_authCode = null;
    m_cert = null;
    m_key = null;
    try {
      mt.getOutputStream().write(out);
      mt.getOutputStream().flush();
      mt.readPKIX4Response(false);
    }
    catch (IOException e) {
      throw new PKIXException("Could not send acknowledgement to the PKI: " + e.getMessage());
    }
    catch (GeneralSecurityException e) {
    }
  }

  public PKIX4() throws NoSuchAlgorithmException
  {
    super();
  }
}
