/*
 * Stand-in for the certification authority (the PKI's manager), which is not part of this tree:
 * a plain CA on 127.0.0.1 for the toolkit's PKIX-CMP and PKIX4 clients (util.PKIXCMP, util.PKIX4)
 * over util.ManagerTransport. It makes its own CA key, hands out reference numbers and
 * authorization codes for new users and for recovery, refuses a request whose code does not
 * match, issues certificates for the signing keys the clients make, makes and archives the
 * users' encryption keys (sent back encrypted for the client's protocol key), updates keys on
 * signed requests, answers the policy request with a policy certificate and a client settings
 * certificate, and makes CRLs. Changes take effect when the client confirms the transaction.
 * Given a directory (setDirectory), it publishes there as a CA does: its certificate, CRL and
 * policy certificates, and the certificates of its users.
 * Both protocols are served on one port: a PKIX-CMP message starts with its TCP length header,
 * a PKIX4 message with its DER SEQUENCE tag. Start it in-process with start(0).
 */
package com.solrator.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StandInCA
{
  private static final String PBM = "1.2.840.113533.7.66.13";
  private static final String POLICY_REQUEST = "1.2.840.113533.7.78.0";
  private static final String PROTOCOL_ENCRYPTION_KEY = "1.3.6.1.5.5.7.5.1.6";
  private static final String EXPORT_PERMISSION = "1.2.840.113533.7.84.0";
  private static final String PASSWORD_RULES = "1.2.840.113533.7.78.2.1";
  private static final String PERMIT_P12_EXPORT = "1.2.840.113533.7.78.2.21";
  private static final String PKCS12_MIN_HASH_COUNT = "1.2.840.113533.7.78.2.20";
  private static final String ROLE_MAP = "1.2.840.113533.7.78.2.25";
  private static final String AUTHORITY_VERSION = "1.2.840.113533.7.78.2.29";
  private static final String SHA1_RSA = "1.2.840.113549.1.1.5";
  private static final String CAST5_CBC = "1.2.840.113533.7.66.10";
  private static final char[] CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ346789".toCharArray();

  /** A user of the PKI: the current signing certificate and the archived encryption keys. */
  private static class Account
  {
    X500Name name;
    X509CertificateHolder signing;
    Vector encryption = new Vector(); // Object[] { X509CertificateHolder, byte[] PKCS#8 }
    Vector issued = new Vector(); // every certificate issued to the user, confirmed or not
  }

  /** A reference number with its authorization code. */
  private static class Code
  {
    Account account;
    String authorizationCode;
    boolean recovery;
    boolean used;
  }

  private final BouncyCastleProvider bc = new BouncyCastleProvider();
  private final SecureRandom random = new SecureRandom();
  private final KeyPair caKeys;
  private final X500Name caName;
  private final X509CertificateHolder caCertificate;
  private final X500Name settingsName;
  private String directory;
  private final Hashtable codes = new Hashtable();
  private final Hashtable accounts = new Hashtable();
  private final Hashtable pending = new Hashtable();
  private final Vector revoked = new Vector();
  private long serial = 1;
  private long lifetime = 730L * 24 * 3600 * 1000;
  private boolean exportPermitted = true;
  private ServerSocket server;
  private final Vector connections = new Vector();

  /**
   * Makes the CA key (RSA 2048) and its self-signed certificate.
   * @param caDn the CA's name, e.g. "CN=Test CA,O=Test,C=US"
   */
  public StandInCA(String caDn) throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(2048, random);
    caKeys = g.generateKeyPair();
    caName = new X500Name(caDn);
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, BigInteger.valueOf(serial++),
      new Date(now - 3600000L), new Date(now + 10 * lifetime), caName,
      SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()));
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(caKeys.getPublic()));
    caCertificate = b.build(signer());
    org.bouncycastle.asn1.x500.RDN[] rdns = caName.getRDNs();
    rdns[0] = new org.bouncycastle.asn1.x500.RDN(org.bouncycastle.asn1.x500.style.BCStyle.CN,
      new DERUTF8String("Client Settings"));
    settingsName = new X500Name(rdns);
  }

  private ContentSigner signer() throws Exception
  {
    return new JcaContentSignerBuilder("SHA1withRSA").setProvider(bc).build(caKeys.getPrivate());
  }

  //--- administration

  /**
   * Starts answering on 127.0.0.1.
   * @param port the port, or 0 for any free one
   * @return the port
   */
  public synchronized int start(int port) throws IOException
  {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread acceptor = new Thread("StandInCA acceptor") {
      public void run()
      {
        while (true) {
          final Socket s;
          try {
            s = server.accept();
          }
          catch (IOException e) {
            return;
          }
          connections.addElement(s);
          Thread t = new Thread("StandInCA connection") {
            public void run()
            {
              serve(s);
            }
          };
          t.setDaemon(true);
          t.start();
        }
      }
    };
    acceptor.setDaemon(true);
    acceptor.start();
    return server.getLocalPort();
  }

  public synchronized void stop()
  {
    try {
      if (server != null)
        server.close();
    }
    catch (IOException e) {
    }
    for (Enumeration e = connections.elements(); e.hasMoreElements();) {
      try {
        ((Socket) e.nextElement()).close();
      }
      catch (IOException x) {
      }
    }
  }

  public X509Certificate getCaCertificate() throws Exception
  {
    return new JcaX509CertificateConverter().setProvider(bc).getCertificate(caCertificate);
  }

  /** Whether issued certificates permit the export of their keys to PKCS#12. */
  public synchronized void setExportPermitted(boolean permitted)
  {
    exportPermitted = permitted;
  }

  /** The validity of the certificates issued from now on. */
  public synchronized void setCertificateLifetime(long millis)
  {
    lifetime = millis;
  }

  private String newCode(Account account, boolean recovery)
  {
    Code c = new Code();
    c.account = account;
    c.recovery = recovery;
    StringBuffer data = new StringBuffer();
    int value = 0;
    for (int i = 0; i < 11; i++) {
      int index = random.nextInt(CODE_ALPHABET.length);
      data.append(CODE_ALPHABET[index]);
      value += (index + 1) * (i + 1);
    }
    c.authorizationCode = data.toString();
    String refNo;
    do
      refNo = String.valueOf(10000000 + random.nextInt(90000000));
    while (codes.containsKey(refNo));
    codes.put(refNo, c);
    String d = data.toString() + CODE_ALPHABET[value % CODE_ALPHABET.length];
    return refNo + " " + d.substring(0, 4) + "-" + d.substring(4, 8) + "-" + d.substring(8);
  }

  /**
   * Registers a new user.
   * @return the reference number and the authorization code (XXXX-XXXX-XXXX)
   */
  public synchronized String[] addUser(String dn)
  {
    Account a = new Account();
    a.name = new X500Name(dn);
    return newCode(a, false).split(" ");
  }

  /**
   * Authorizes the recovery of a user whose keys were created here.
   * @return the reference number and the authorization code
   */
  public synchronized String[] recoverUser(String dn) throws InterruptedException
  {
    Account a = (Account) accounts.get(new X500Name(dn));
    if (a == null)
      throw new IllegalArgumentException("No such user: " + dn);
    // a confirmation on its way is waited for
    for (long end = System.currentTimeMillis() + 10000; pendingFor(a) && System.currentTimeMillis() < end;)
      wait(100);
    return newCode(a, true).split(" ");
  }

  private boolean pendingFor(Account a)
  {
    for (Enumeration e = pending.elements(); e.hasMoreElements();)
      if (((Object[]) e.nextElement())[1] == a)
        return true;
    return false;
  }

  /** Revokes an issued certificate; the next CRL lists it. */
  public synchronized void revoke(BigInteger serialNumber) throws Exception
  {
    revoked.addElement(serialNumber);
    if (directory != null)
      publish(caName, "certificateRevocationList", new byte[][] { getCRL() });
  }

  /** A CRL of the certificates revoked so far, valid for a day. */
  public synchronized byte[] getCRL() throws Exception
  {
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(caName, now);
    b.setNextUpdate(new Date(now.getTime() + 24 * 3600 * 1000L));
    for (int i = 0; i < revoked.size(); i++)
      b.addCRLEntry((BigInteger) revoked.elementAt(i), now, 0);
    // This CRL is built without the CRL number and authority key identifier extensions. RFC 5280
    // requires a conforming CRL issuer to include both.
    X509CRLHolder crl = b.build(signer());
    return crl.getEncoded();
  }

  //--- certificates and keys

  private X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key, int usage) throws Exception
  {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, BigInteger.valueOf(serial++),
      new Date(now - 3600000L), new Date(now + lifetime), subject, key);
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    b.addExtension(Extension.keyUsage, false, new KeyUsage(usage));
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
    b.addExtension(Extension.authorityKeyIdentifier, false,
      u.createAuthorityKeyIdentifier(caKeys.getPublic()));
    b.addExtension(new ASN1ObjectIdentifier(EXPORT_PERMISSION), false, ASN1Boolean.getInstance(exportPermitted));
    return b.build(signer());
  }

  /** A new encryption key pair and its certificate: { certificate, PKCS#8 private key }. */
  private Object[] newEncryptionKey(Account a) throws Exception
  {
    X500Name subject = a.name;
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(1024, random);
    KeyPair k = g.generateKeyPair();
    X509CertificateHolder cert = issue(subject, SubjectPublicKeyInfo.getInstance(k.getPublic().getEncoded()),
      KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
    issued(a, cert);
    return new Object[] { cert, k.getPrivate().getEncoded() };
  }

  private static byte[] cast5(byte[] key, byte[] data) throws Exception
  {
    BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new CAST5Engine()));
    c.init(true, new ParametersWithIV(new KeyParameter(key), new byte[8]));
    byte[] out = new byte[c.getOutputSize(data.length)];
    int n = c.processBytes(data, 0, data.length, out, 0);
    n += c.doFinal(out, n);
    return Arrays.copyOf(out, n);
  }

  private static byte[] wrap(PublicKey protocolKey, byte[] key) throws Exception
  {
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    rsa.init(Cipher.ENCRYPT_MODE, protocolKey);
    return rsa.doFinal(key);
  }

  private static PublicKey publicKey(SubjectPublicKeyInfo info) throws Exception
  {
    return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
  }

  private static DERSequence seq(ASN1Encodable[] items)
  {
    return new DERSequence(items);
  }

  private static DERTaggedObject tag(int tag, ASN1Encodable value)
  {
    return new DERTaggedObject(true, tag, value);
  }

  private static byte[] latin1(String s) throws IOException
  {
    return s.getBytes("ISO-8859-1");
  }

  //--- policy certificates

  private static ASN1Encodable attribute(String type, ASN1Encodable value)
  {
    return seq(new ASN1Encodable[] { new ASN1ObjectIdentifier(type), new DERSet(value) });
  }

  private static ASN1Encodable generalNames(X500Name name)
  {
    return seq(new ASN1Encodable[] { new DERTaggedObject(true, 4, name) });
  }

  private byte[] policyCertificate(X500Name owner, ASN1Encodable[] attributes) throws Exception
  {
    ASN1Encodable algorithm = seq(new ASN1Encodable[] { new ASN1ObjectIdentifier(SHA1_RSA), DERNull.INSTANCE });
    long now = System.currentTimeMillis();
    DERSequence tbs = seq(new ASN1Encodable[] { new ASN1Integer(1),
      seq(new ASN1Encodable[] { new DERTaggedObject(true, 1, generalNames(owner)) }),
      seq(new ASN1Encodable[] { generalNames(caName) }), algorithm, new ASN1Integer(serial++),
      seq(new ASN1Encodable[] { new DERUTCTime(new Date(now - 3600000L)), new DERUTCTime(new Date(now + lifetime)) }),
      seq(attributes) });
    Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    s.initSign(caKeys.getPrivate());
    s.update(tbs.getEncoded("DER"));
    return seq(new ASN1Encodable[] { tbs, algorithm, new DERBitString(s.sign()) }).getEncoded("DER");
  }

  /** SEQUENCE { policy certificate, client settings certificate } */
  private byte[] policy() throws Exception
  {
    return seq(new ASN1Encodable[] { ASN1Primitive.fromByteArray(mainPolicy()),
      ASN1Primitive.fromByteArray(settingsPolicy()) }).getEncoded("DER");
  }

  /** The CA's policy: every role (the default role 2 here) takes the client settings below. */
  private byte[] mainPolicy() throws Exception
  {
    return policyCertificate(caName, new ASN1Encodable[] {
      attribute(ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] { new ASN1Integer(2),
        seq(new ASN1Encodable[0]), settingsName }) })),
      attribute(AUTHORITY_VERSION, new ASN1Integer(5)) });
  }

  private byte[] settingsPolicy() throws Exception
  {
    // passwords of 8 to 32 characters that do not expire; the last 3 may not be used again
    ASN1Encodable rules = seq(new ASN1Encodable[] { new ASN1Integer(8), new ASN1Integer(32), new ASN1Integer(0),
      new ASN1Integer(3), new DERBitString(new byte[] { 0 }) });
    return policyCertificate(settingsName, new ASN1Encodable[] { attribute(PASSWORD_RULES, rules),
      attribute(PERMIT_P12_EXPORT, ASN1Boolean.getInstance(exportPermitted)),
      attribute(PKCS12_MIN_HASH_COUNT, new ASN1Integer(1000)) });
  }

  //--- directory

  /**
   * Publishes to the LDAP directory at host:port from now on, starting with the CA's
   * certificate, CRL and policy certificates.
   */
  public synchronized void setDirectory(String host, int port) throws Exception
  {
    directory = "ldap://" + host + ":" + port;
    publishCa();
  }

  private void publishCa() throws Exception
  {
    if (directory == null)
      return;
    // the directory attribute the toolkit reads policy certificates from
    java.lang.reflect.Field type = Class.forName("com.solrator.toolkit.x509.policies.PolicyCertificate")
      .getField("POLICY_CERT_TYPE");
    type.setAccessible(true);
    String policy = (String) type.get(null);
    publish(caName, "cACertificate", new byte[][] { caCertificate.getEncoded() });
    publish(caName, "certificateRevocationList", new byte[][] { getCRL() });
    publish(caName, policy, new byte[][] { mainPolicy() });
    publish(settingsName, policy, new byte[][] { settingsPolicy() });
  }

  private void publish(Account a) throws Exception
  {
    if (directory == null)
      return;
    byte[][] values = new byte[a.issued.size()][];
    for (int i = 0; i < values.length; i++)
      values[i] = ((X509CertificateHolder) a.issued.elementAt(i)).getEncoded();
    publish(a.name, "userCertificate", values);
  }

  /** Replaces the attribute of the entry, making the entry if there is none. */
  private void publish(X500Name name, String attribute, byte[][] values) throws NamingException
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, directory);
    DirContext ctx = new InitialDirContext(env);
    try {
      BasicAttribute value = new BasicAttribute(attribute);
      for (int i = 0; i < values.length; i++)
        value.add(values[i]);
      BasicAttributes attributes = new BasicAttributes(true);
      attributes.put(value);
      try {
        ctx.modifyAttributes(name.toString(), DirContext.REPLACE_ATTRIBUTE, attributes);
      }
      catch (NameNotFoundException e) {
        org.bouncycastle.asn1.x500.AttributeTypeAndValue rdn = name.getRDNs()[0].getFirst();
        attributes.put("objectClass", "top");
        attributes.put(org.bouncycastle.asn1.x500.style.BCStyle.INSTANCE.oidToDisplayName(rdn.getType()),
          rdn.getValue().toString());
        ctx.createSubcontext(name.toString(), attributes);
      }
    }
    finally {
      ctx.close();
    }
  }

  //--- connections

  private void serve(Socket s)
  {
    try {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      while (true) {
        int first = in.read();
        if (first < 0)
          break;
        byte[] reply;
        if (first == 0x30)
          reply = pkix4(readTlv(first, in));
        else if (first == 0xA0) {
          // a PKIX-CMP error message in its GULS wrapper: the client cancels
          readTlv(first, in);
          continue;
        }
        else {
          DataInputStream d = new DataInputStream(in);
          int length = (first << 24) | (d.readUnsignedByte() << 16) | (d.readUnsignedByte() << 8) | d.readUnsignedByte();
          d.readUnsignedByte(); // message type
          byte[] message = new byte[length - 1];
          d.readFully(message);
          byte[] answer = cmp(message);
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataOutputStream o = new DataOutputStream(b);
          o.writeInt(answer.length + 1);
          o.writeByte(5);
          o.write(answer);
          reply = b.toByteArray();
        }
        out.write(reply);
        out.flush();
      }
    }
    catch (Exception e) {
      // the client went away
    }
    finally {
      try {
        s.close();
      }
      catch (IOException e) {
      }
      connections.removeElement(s);
    }
  }

  private static byte[] readTlv(int tag, InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(tag);
    int l = in.read();
    if (l < 0)
      throw new EOFException();
    b.write(l);
    int length = l;
    if (l > 0x80) {
      length = 0;
      for (int i = 0; i < (l & 0x7f); i++) {
        int x = in.read();
        if (x < 0)
          throw new EOFException();
        b.write(x);
        length = (length << 8) | x;
      }
    }
    byte[] content = new byte[length];
    new DataInputStream(in).readFully(content);
    b.write(content);
    return b.toByteArray();
  }

  //--- PKIX-CMP

  /** The CAST5 MAC of PKIX-CMP, keyed from the secret and the salt. */
  private static byte[] cmpMac(String secret, byte[] salt, byte[] data) throws Exception
  {
    byte[] pw = latin1(secret);
    byte[] buf = new byte[pw.length + salt.length];
    System.arraycopy(pw, 0, buf, 0, pw.length);
    System.arraycopy(salt, 0, buf, pw.length, salt.length);
    ExtendedHasher h = new ExtendedHasher();
    h.setInput(buf);
    return MacGenerator.generate("pbeWithSHA1AndCAST5-CBC",
      new iaik.security.cipher.SecretKey(h.getOutput(10, 1000), "Cast128"), data);
  }

  private static ASN1TaggedObject headerField(ASN1Sequence header, int tag)
  {
    // after pvno, sender and recipient
    for (int i = 3; i < header.size(); i++) {
      ASN1Encodable e = header.getObjectAt(i);
      if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == tag)
        return (ASN1TaggedObject) e;
    }
    return null;
  }

  private static byte[] octets(ASN1Sequence header, int tag)
  {
    ASN1TaggedObject t = headerField(header, tag);
    return t == null ? null : ASN1OctetString.getInstance(t.getExplicitBaseObject()).getOctets();
  }

  private class CmpRequest
  {
    ASN1Sequence header;
    ASN1TaggedObject body;
    byte[] protection;
    ASN1Encodable protectionAlg;
    byte[] salt = new byte[0];
    boolean passwordProtected;
    byte[] senderKID;
    byte[] transactionID;
    byte[] senderNonce;

    CmpRequest(byte[] der) throws Exception
    {
      ASN1Sequence m = ASN1Sequence.getInstance(der);
      header = ASN1Sequence.getInstance(m.getObjectAt(0));
      body = ASN1TaggedObject.getInstance(m.getObjectAt(1));
      if (m.size() > 2)
        protection = DERBitString.getInstance(ASN1TaggedObject.getInstance(m.getObjectAt(2)).getExplicitBaseObject()).getBytes();
      ASN1TaggedObject alg = headerField(header, 1);
      if (alg != null) {
        protectionAlg = alg.getExplicitBaseObject();
        ASN1Sequence a = ASN1Sequence.getInstance(protectionAlg);
        passwordProtected = a.getObjectAt(0).toString().equals(PBM);
        if (passwordProtected)
          salt = ASN1OctetString.getInstance(ASN1Sequence.getInstance(a.getObjectAt(1)).getObjectAt(0)).getOctets();
      }
      senderKID = octets(header, 2);
      transactionID = octets(header, 4);
      senderNonce = octets(header, 5);
    }

    byte[] signedPart() throws IOException
    {
      return seq(new ASN1Encodable[] { header, body }).getEncoded("DER");
    }

    ASN1Sequence content()
    {
      return ASN1Sequence.getInstance(body.getExplicitBaseObject());
    }
  }

  /**
   * The code of a password-protected request, if its MAC is right; null otherwise. A code serves
   * one granted request, and then only its confirmation.
   */
  private Code checkMac(CmpRequest r, boolean confirmation) throws Exception
  {
    if (r.senderKID == null || r.protection == null)
      return null;
    Code c = (Code) codes.get(new String(r.senderKID, "ISO-8859-1"));
    if (c == null || c.used != confirmation)
      return null;
    if (!Arrays.equals(cmpMac(c.authorizationCode, r.salt, r.signedPart()), r.protection))
      return null;
    return c;
  }

  /** The account whose signing certificate has the key identifier and signed the request. */
  private Account checkSignature(byte[] keyId, byte[] tbs, byte[] signature, String algorithm) throws Exception
  {
    if (keyId == null || signature == null)
      return null;
    for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
      Account a = (Account) e.nextElement();
      X509CertificateHolder signing = null;
      for (int i = 0; i < a.issued.size() && signing == null; i++) {
        X509CertificateHolder c = (X509CertificateHolder) a.issued.elementAt(i);
        Extension ski = c.getExtension(Extension.subjectKeyIdentifier);
        // the key identifier, or its DER encoding
        if (Arrays.equals(ASN1OctetString.getInstance(ski.getParsedValue()).getOctets(), keyId)
          || Arrays.equals(ski.getExtnValue().getOctets(), keyId))
          signing = c;
      }
      if (signing == null)
        continue;
      PublicKey key = new JcaX509CertificateConverter().setProvider(bc).getCertificate(signing).getPublicKey();
      Signature s = Signature.getInstance(algorithm, bc);
      s.initVerify(key);
      s.update(tbs);
      return s.verify(signature) ? a : null;
    }
    return null;
  }

  private Account checkCmpSignature(CmpRequest r) throws Exception
  {
    String oid = ASN1Sequence.getInstance(r.protectionAlg).getObjectAt(0).toString();
    String algorithm = oid.equals(SHA1_RSA) ? "SHA1withRSA" : "SHA1withDSA";
    return checkSignature(r.senderKID, r.signedPart(), r.protection, algorithm);
  }

  private ASN1Sequence responseHeader(CmpRequest r, ASN1Encodable protectionAlg)
  {
    byte[] nonce = new byte[16];
    random.nextBytes(nonce);
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new ASN1Integer(1));
    v.add(new GeneralName(caName));
    v.add(new GeneralName(new X500Name(new org.bouncycastle.asn1.x500.RDN[0])));
    v.add(tag(0, new DERGeneralizedTime(new Date())));
    if (protectionAlg != null)
      v.add(tag(1, protectionAlg));
    if (r.transactionID != null)
      v.add(tag(4, new DEROctetString(r.transactionID)));
    v.add(tag(5, new DEROctetString(nonce)));
    if (r.senderNonce != null)
      v.add(tag(6, new DEROctetString(r.senderNonce)));
    return new DERSequence(v);
  }

  private byte[] macResponse(CmpRequest r, Code c, int bodyTag, ASN1Encodable content) throws Exception
  {
    ASN1Sequence header = responseHeader(r, r.protectionAlg);
    DERTaggedObject body = tag(bodyTag, content);
    byte[] mac = cmpMac(c.authorizationCode, r.salt, seq(new ASN1Encodable[] { header, body }).getEncoded("DER"));
    return seq(new ASN1Encodable[] { header, body, tag(0, new DERBitString(mac)) }).getEncoded("DER");
  }

  private byte[] signedResponse(CmpRequest r, int bodyTag, ASN1Encodable content) throws Exception
  {
    ASN1Sequence header = responseHeader(r, seq(new ASN1Encodable[] { new ASN1ObjectIdentifier(SHA1_RSA), DERNull.INSTANCE }));
    DERTaggedObject body = tag(bodyTag, content);
    Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    s.initSign(caKeys.getPrivate());
    s.update(seq(new ASN1Encodable[] { header, body }).getEncoded("DER"));
    return seq(new ASN1Encodable[] { header, body, tag(0, new DERBitString(s.sign())),
      tag(1, seq(new ASN1Encodable[] { caCertificate.toASN1Structure() })) }).getEncoded("DER");
  }

  /**
   * An error reply; protected by the code's MAC, as the other replies, where a password-protected
   * request names a known reference number.
   */
  private byte[] cmpError(CmpRequest r, String text) throws Exception
  {
    ASN1Encodable content = seq(new ASN1Encodable[] { seq(new ASN1Encodable[] { new ASN1Integer(2) }),
      new ASN1Integer(-1), seq(new ASN1Encodable[] { new DERUTF8String(text) }) });
    Code c = r.senderKID == null ? null : (Code) codes.get(new String(r.senderKID, "ISO-8859-1"));
    if (c != null && r.passwordProtected)
      return macResponse(r, c, 23, content);
    return seq(new ASN1Encodable[] { responseHeader(r, null), tag(23, content) }).getEncoded("DER");
  }

  private static ASN1Encodable encryptedValue(PublicKey protocolKey, byte[] cast, byte[] pkcs8) throws Exception
  {
    return seq(new ASN1Encodable[] { new AlgorithmIdentifier(new ASN1ObjectIdentifier(CAST5_CBC)),
      new DEROctetString(wrap(protocolKey, cast)), new DERBitString(cast5(cast, pkcs8)) });
  }

  private static ASN1Encodable certResponse(int id, ASN1Encodable certifiedKeyPair)
  {
    return seq(new ASN1Encodable[] { new ASN1Integer(id), seq(new ASN1Encodable[] { new ASN1Integer(0) }),
      certifiedKeyPair });
  }

  private ASN1Encodable certRep(ASN1Encodable[] responses)
  {
    return seq(new ASN1Encodable[] { tag(1, seq(new ASN1Encodable[] { caCertificate.toASN1Structure() })),
      seq(responses) });
  }

  /** The certificate request of a CertReqMsg. */
  private static ASN1Sequence certRequest(ASN1Encodable certReqMsg)
  {
    return ASN1Sequence.getInstance(ASN1Sequence.getInstance(certReqMsg).getObjectAt(0));
  }

  private static SubjectPublicKeyInfo templateKey(ASN1Sequence certRequest)
  {
    ASN1Sequence template = ASN1Sequence.getInstance(certRequest.getObjectAt(1));
    for (int i = 0; i < template.size(); i++) {
      ASN1TaggedObject t = ASN1TaggedObject.getInstance(template.getObjectAt(i));
      if (t.getTagNo() == 6)
        return SubjectPublicKeyInfo.getInstance(t, false);
    }
    return null;
  }

  private static PublicKey protocolKey(ASN1Sequence certRequest) throws Exception
  {
    if (certRequest.size() < 3)
      return null;
    ASN1Sequence controls = ASN1Sequence.getInstance(certRequest.getObjectAt(2));
    for (int i = 0; i < controls.size(); i++) {
      ASN1Sequence c = ASN1Sequence.getInstance(controls.getObjectAt(i));
      if (c.getObjectAt(0).toString().equals(PROTOCOL_ENCRYPTION_KEY))
        return publicKey(SubjectPublicKeyInfo.getInstance(c.getObjectAt(1)));
    }
    return null;
  }

  private synchronized byte[] cmp(byte[] der) throws Exception
  {
    CmpRequest r = new CmpRequest(der);
    int type = r.body.getTagNo();
    if (type == 21 || type == 0 || type == 9 || (type == 19 && r.passwordProtected)) {
      final Code c = checkMac(r, type == 19);
      if (c == null)
        return cmpError(r, "The reference number or the authorization code is not valid.");
      if (type == 21)
        return macResponse(r, c, 22, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
          new ASN1ObjectIdentifier(POLICY_REQUEST), new DEROctetString(policy()) }) }));
      if (type == 19)
        return confirm(r, 19);
      if ((type == 9) != c.recovery)
        return cmpError(r, c.recovery ? "The code is for a recovery." : "The code is not for a recovery.");
      c.used = true;
      ASN1Sequence requests = r.content();
      ASN1Sequence signingRequest = certRequest(requests.getObjectAt(0));
      final Account a = c.account;
      final X509CertificateHolder signing = issued(a, issue(a.name, templateKey(signingRequest),
        KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
      byte[] cast = new byte[16];
      random.nextBytes(cast);
      if (type == 0) {
        PublicKey protocolKey = protocolKey(certRequest(requests.getObjectAt(1)));
        final Object[] encryption = newEncryptionKey(a);
        ASN1Encodable ip = certRep(new ASN1Encodable[] {
          certResponse(0, seq(new ASN1Encodable[] { tag(0, signing.toASN1Structure()) })),
          certResponse(1, seq(new ASN1Encodable[] { tag(0, ((X509CertificateHolder) encryption[0]).toASN1Structure()),
            tag(0, encryptedValue(protocolKey, cast, (byte[]) encryption[1])) })) });
        pend(r.transactionID, a, new Runnable() {
          public void run()
          {
            a.signing = signing;
            a.encryption.addElement(encryption);
          }
        });
        return macResponse(r, c, 1, ip);
      }
      PublicKey protocolKey = protocolKey(signingRequest);
      ASN1EncodableVector history = new ASN1EncodableVector();
      for (int i = 0; i < a.encryption.size(); i++) {
        Object[] e = (Object[]) a.encryption.elementAt(i);
        history.add(seq(new ASN1Encodable[] { tag(0, ((X509CertificateHolder) e[0]).toASN1Structure()),
          tag(0, encryptedValue(protocolKey, cast, (byte[]) e[1])) }));
      }
      ASN1Encodable krp = seq(new ASN1Encodable[] { seq(new ASN1Encodable[] { new ASN1Integer(0) }),
        tag(0, signing.toASN1Structure()), tag(1, seq(new ASN1Encodable[] { caCertificate.toASN1Structure() })),
        tag(2, new DERSequence(history)) });
      pend(r.transactionID, a, new Runnable() {
        public void run()
        {
          a.signing = signing;
        }
      });
      return macResponse(r, c, 10, krp);
    }
    final Account a = checkCmpSignature(r);
    if (a == null)
      return cmpError(r, "The request is not signed by a user of this CA.");
    if (type == 19)
      return confirm(r, 19);
    if (type != 7)
      return cmpError(r, "Unsupported request " + type + ".");
    ASN1Sequence request = certRequest(r.content().getObjectAt(0));
    int id = ASN1Integer.getInstance(request.getObjectAt(0)).intValueExact();
    if (id == 1) {
      final Object[] encryption = newEncryptionKey(a);
      byte[] cast = new byte[16];
      random.nextBytes(cast);
      ASN1Encodable kup = certRep(new ASN1Encodable[] { certResponse(1, seq(new ASN1Encodable[] {
        tag(0, ((X509CertificateHolder) encryption[0]).toASN1Structure()),
        tag(0, encryptedValue(protocolKey(request), cast, (byte[]) encryption[1])) })) });
      pend(r.transactionID, a, new Runnable() {
        public void run()
        {
          a.encryption.addElement(encryption);
        }
      });
      return signedResponse(r, 8, kup);
    }
    final X509CertificateHolder signing = issued(a, issue(a.name, templateKey(request),
      KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    ASN1Encodable kup = certRep(new ASN1Encodable[] {
      certResponse(0, seq(new ASN1Encodable[] { tag(0, signing.toASN1Structure()) })) });
    pend(r.transactionID, a, new Runnable() {
      public void run()
      {
        a.signing = signing;
      }
    });
    return signedResponse(r, 8, kup);
  }

  /** Keeps a change of the account until the client confirms the transaction. */
  private void pend(byte[] transactionID, Account a, Runnable change)
  {
    if (transactionID != null)
      pending.put(new BigInteger(1, transactionID), new Object[] { change, a });
  }

  /** Makes the pending change of the transaction. */
  private boolean commit(byte[] transactionID, boolean confirm) throws Exception
  {
    Object[] change = transactionID == null ? null : (Object[]) pending.remove(new BigInteger(1, transactionID));
    if (change == null)
      return false;
    if (confirm)
      ((Runnable) change[0]).run();
    notifyAll();
    return true;
  }

  /**
   * Records a certificate issued to the user and publishes it at once: the client does not wait
   * for the answer to its confirmation before it looks in the directory.
   */
  private X509CertificateHolder issued(Account a, X509CertificateHolder cert) throws Exception
  {
    a.issued.addElement(cert);
    accounts.put(a.name, a);
    publish(a);
    return cert;
  }

  private byte[] confirm(CmpRequest r, int tag) throws Exception
  {
    if (!commit(r.transactionID, true))
      return cmpError(r, "No transaction to confirm.");
    return seq(new ASN1Encodable[] { responseHeader(r, null), tag(tag, DERNull.INSTANCE) }).getEncoded("DER");
  }

  //--- PKIX4 (see util.PKIX4 for the messages)

  private static byte[] pkix4Mac(String secret, byte[] salt, byte[] data) throws Exception
  {
    MessageDigest sha = MessageDigest.getInstance("SHA-1", "SUN");
    sha.update(latin1(secret));
    sha.update(salt);
    byte[] key = sha.digest();
    for (int i = 1; i < 1000; i++)
      key = sha.digest(key);
    Mac hmac = Mac.getInstance("HmacSHA1", "SunJCE");
    hmac.init(new SecretKeySpec(key, "HmacSHA1"));
    return hmac.doFinal(data);
  }

  private byte[] pkix4Response(ASN1Sequence header, ASN1Encodable[] body, String macSecret, boolean sign)
    throws Exception
  {
    ASN1Sequence h = seq(new ASN1Encodable[] { new ASN1Integer(4), header.getObjectAt(1), header.getObjectAt(2),
      header.getObjectAt(3), new DEROctetString(new byte[0]), header.getObjectAt(5) });
    ASN1Sequence b = seq(body);
    byte[] tbs = seq(new ASN1Encodable[] { h, b }).getEncoded("DER");
    ASN1Encodable protection;
    if (macSecret != null)
      protection = tag(0, new DEROctetString(pkix4Mac(macSecret, ASN1OctetString.getInstance(header.getObjectAt(5)).getOctets(), tbs)));
    else if (sign) {
      Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
      s.initSign(caKeys.getPrivate());
      s.update(tbs);
      protection = tag(1, new DERBitString(s.sign()));
    }
    else
      return seq(new ASN1Encodable[] { h, b }).getEncoded("DER");
    return seq(new ASN1Encodable[] { h, b, protection }).getEncoded("DER");
  }

  private byte[] pkix4Error(ASN1Sequence header, String text) throws Exception
  {
    return pkix4Response(header, new ASN1Encodable[] { new ASN1Integer(2), new DERUTF8String(text) }, null, false);
  }

  private static ASN1Encodable keyEntry(Object[] encryption, PublicKey protocolKey, byte[] cast) throws Exception
  {
    return seq(new ASN1Encodable[] { ((X509CertificateHolder) encryption[0]).toASN1Structure(),
      new DEROctetString(wrap(protocolKey, cast)), new DEROctetString(cast5(cast, (byte[]) encryption[1])) });
  }

  private synchronized byte[] pkix4(byte[] der) throws Exception
  {
    ASN1Sequence m = ASN1Sequence.getInstance(der);
    ASN1Sequence header = ASN1Sequence.getInstance(m.getObjectAt(0));
    ASN1Sequence body = ASN1Sequence.getInstance(m.getObjectAt(1));
    ASN1TaggedObject protection = ASN1TaggedObject.getInstance(m.getObjectAt(2));
    int type = ASN1Integer.getInstance(header.getObjectAt(1)).intValueExact();
    byte[] transactionID = ASN1OctetString.getInstance(header.getObjectAt(2)).getOctets();
    byte[] senderKID = ASN1OctetString.getInstance(header.getObjectAt(4)).getOctets();
    byte[] salt = ASN1OctetString.getInstance(header.getObjectAt(5)).getOctets();
    byte[] tbs = seq(new ASN1Encodable[] { header, body }).getEncoded("DER");
    if (protection.getTagNo() == 0) {
      byte[] value = ASN1OctetString.getInstance(protection.getExplicitBaseObject()).getOctets();
      final Code c = (Code) codes.get(new String(senderKID, "ISO-8859-1"));
      if (c == null || c.used != (type == 5 || type == 6) || !Arrays.equals(pkix4Mac(c.authorizationCode, salt, tbs), value))
        return pkix4Error(header, "The reference number or the authorization code is not valid.");
      if (type == 5 || type == 6)
        return pkix4Complete(header, transactionID, type == 5);
      if ((type == 2) != c.recovery || (type != 1 && type != 2))
        return pkix4Error(header, "The code does not allow this request.");
      c.used = true;
      final Account a = c.account;
      final X509CertificateHolder signing = issued(a, issue(a.name, SubjectPublicKeyInfo.getInstance(body.getObjectAt(0)),
        KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
      PublicKey protocolKey = publicKey(SubjectPublicKeyInfo.getInstance(body.getObjectAt(2)));
      byte[] cast = new byte[16];
      random.nextBytes(cast);
      ASN1EncodableVector entries = new ASN1EncodableVector();
      final Object[] encryption = type == 1 ? newEncryptionKey(a) : null;
      if (type == 1)
        entries.add(keyEntry(encryption, protocolKey, cast));
      else
        for (int i = 0; i < a.encryption.size(); i++)
          entries.add(keyEntry((Object[]) a.encryption.elementAt(i), protocolKey, cast));
      pend(transactionID, a, new Runnable() {
        public void run()
        {
          a.signing = signing;
          if (encryption != null)
            a.encryption.addElement(encryption);
        }
      });
      return pkix4Response(header, new ASN1Encodable[] { new ASN1Integer(0), caCertificate.toASN1Structure(),
        signing.toASN1Structure(), new DERSequence(entries) }, c.authorizationCode, false);
    }
    // signed requests: the first component of the body is the signing certificate
    X509CertificateHolder cert = new X509CertificateHolder(
      org.bouncycastle.asn1.x509.Certificate.getInstance(body.getObjectAt(0)));
    final Account a = (Account) accounts.get(cert.getSubject());
    if (a == null || !a.issued.contains(cert)
      || !Arrays.equals(cert.getSerialNumber().toByteArray(), senderKID))
      return pkix4Error(header, "The request is not signed by a user of this CA.");
    Signature s = Signature.getInstance(
      new JcaX509CertificateConverter().setProvider(bc).getCertificate(cert).getPublicKey().getAlgorithm().equals("DSA")
        ? "SHA1withDSA" : "SHA1withRSA", bc);
    s.initVerify(new JcaX509CertificateConverter().setProvider(bc).getCertificate(cert).getPublicKey());
    s.update(tbs);
    if (!s.verify(DERBitString.getInstance(protection.getExplicitBaseObject()).getBytes()))
      return pkix4Error(header, "The signature of the request is not valid.");
    if (type == 5 || type == 6)
      return pkix4Complete(header, transactionID, type == 5);
    if (type == 3) {
      final Object[] encryption = newEncryptionKey(a);
      byte[] cast = new byte[16];
      random.nextBytes(cast);
      pend(transactionID, a, new Runnable() {
        public void run()
        {
          a.encryption.addElement(encryption);
        }
      });
      return pkix4Response(header, new ASN1Encodable[] { new ASN1Integer(0), caCertificate.toASN1Structure(),
        keyEntry(encryption, publicKey(SubjectPublicKeyInfo.getInstance(body.getObjectAt(1))), cast) }, null, true);
    }
    if (type == 4) {
      final X509CertificateHolder signing = issued(a, issue(a.name, SubjectPublicKeyInfo.getInstance(body.getObjectAt(1)),
        KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
      pend(transactionID, a, new Runnable() {
        public void run()
        {
          a.signing = signing;
        }
      });
      return pkix4Response(header, new ASN1Encodable[] { new ASN1Integer(0), caCertificate.toASN1Structure(),
        signing.toASN1Structure() }, null, true);
    }
    return pkix4Error(header, "Unsupported request " + type + ".");
  }

  private byte[] pkix4Complete(ASN1Sequence header, byte[] transactionID, boolean confirm) throws Exception
  {
    if (!commit(transactionID, confirm))
      return pkix4Error(header, "No transaction to complete.");
    return pkix4Response(header, new ASN1Encodable[] { new ASN1Integer(0) }, null, false);
  }
}
