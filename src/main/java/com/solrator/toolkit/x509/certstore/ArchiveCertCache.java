/*
 * Keeps certificates grouped by subject name in a singly linked list of CertCacheEntry nodes, and
 * loads or saves that list as an INI file in which each certificate is an encrypted, checksummed
 * entry. Reading runs from parse or the stream constructor through loadSections to decryptEntry;
 * writing runs from write through encryptEntry to IniFile.writeStream. Both directions use the key
 * and IV that initKeys sets, and both constructors call it first. The head field is the shared
 * state: loadSections, addCertificate and cleanup change the list, while find, write and
 * initMemoryCache only walk it.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;

import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class ArchiveCertCache extends CertificateStore {

  /**
   * Filters for the dumpType argument of write: USER_CERT_ONLY keeps non-CA certificates and
   * CROSS_CERT_ONLY keeps CA certificates. USER_AND_CROSS_CERT, like any other value, keeps all of
   * them.
   */
  public static int CROSS_CERT_ONLY = 2;
  public static int USER_AND_CROSS_CERT = 3;
  public static int USER_CERT_ONLY = 1;

  /**
   * initKeys hashes this, with hashIterations rounds, into a key of keyBits / 8 = 16 bytes and an
   * IV of 8 bytes.
   */
  private static final String keySeed = "KEY_SEED_PLACEHOLDER";
  private static final int hashIterations = 100;
  private static final int keyBits = 128;

  /**
   * Set only by initKeys and reused for every entry in both directions; they are null until
   * initKeys runs.
   */
  private AlgorithmParameterSpec ivSpec;
  private SecretKey cipherKey;
  /**
   * First node of the list, or null for an empty cache; nodes are linked through next() and
   * setSuccessor.
   */
  private CertCacheEntry head;

  /**
   * Zeroes the array in place so plaintext copies do not outlive their use; a null array is
   * ignored.
   */
  private synchronized void wipe(byte data[]) {

    if (data == null)
      return;

    int index = 0;
    while (index < data.length) {
      data[index++] = 0;
    } // end while

  }// end wipe

  /**
   * Reverses encryptEntry and returns the DER certificate bytes. Any failure, such as bad Base64,
   * a wrong key or a padding error, is rethrown as UserFatalException carrying only the message.
   */
  private byte[] decryptEntry(String string, String section, String key) throws UserFatalException {

    try {
      Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, cipherKey, ivSpec);
      byte plainbuff[] = null;
      try {
        plainbuff = cipher.doFinal(Util.Base64Decode(string.getBytes("iso_8859-1")));
      } catch (UnsupportedEncodingException e) {
        try {
          plainbuff = cipher.doFinal(Util.Base64Decode(string.getBytes("iso8859-1")));
        } catch (UnsupportedEncodingException e1) {
          plainbuff = cipher.doFinal(Util.Base64Decode(string.getBytes()));
        }
      }

      // A plaintext shorter than two bytes gives a negative length here, which the outer catch
      // turns into UserFatalException.
      byte subbuff[] = new byte[plainbuff.length - 2];

      System.arraycopy(plainbuff, 2, subbuff, 0, subbuff.length);

      byte expectedCRC[] = new byte[2];
      expectedCRC[0] = plainbuff[0];
      expectedCRC[1] = plainbuff[1];

      CRC crc = new CRC();
      int intCRC = crc.calculateCRC(subbuff);
      byte byteCRC[] = new byte[2];
      // Only the low 16 bits of the CRC are compared, high byte first: an intCRC of 0x1A2B must
      // match plainbuff[0] = 0x1A and plainbuff[1] = 0x2B.
      byteCRC[0] = (byte) ((intCRC >> 8) & 0xFF);
      byteCRC[1] = (byte) (intCRC & 0xFF);

      if (byteCRC[0] != expectedCRC[0] || byteCRC[1] != expectedCRC[1])
        throw new UserFatalException("CRC check failed.");

      StringBuffer stb = new StringBuffer();
      stb.append(section);
      stb.append(key);

      // the payload must start with the section and key names

      int modifiedLim = stb.length();
      // The prefix ties each value to its section and key: a value copied under another key still
      // passes the CRC but fails here. Section "cn=root" (7 chars) plus key "Certificate00" (13)
      // gives modifiedLim 20, so the certificate starts at subbuff[20].
      for (int i = 0; i < modifiedLim; i++)

        if ((char) subbuff[i] != stb.charAt(i)) {
          wipe(plainbuff);
          wipe(subbuff);
          throw new UserFatalException("The value for entry " + key + " has been tampered.");
        }

      // Only the bytes after the prefix are copied out, and both working buffers are zeroed before
      // return.
      byte decbuff[] = new byte[subbuff.length - modifiedLim];

      System.arraycopy(subbuff, modifiedLim, decbuff, 0, decbuff.length);

      wipe(plainbuff);
      wipe(subbuff);

      return decbuff;
    } // end try
    catch (Exception e) {
      // The stack trace goes to standard error before the cause is reduced to its message.
      e.printStackTrace();
      throw new UserFatalException(e.getMessage());
    } // end catch

  }// end decryptEntry

  /**
   * Builds section, then key, then the DER certificate, puts a 2-byte CRC of that buffer in front,
   * and encrypts with CAST5 in CBC mode. It returns the Base64 text passed through PEMString;
   * decryptEntry expects exactly this layout.
   */
  private String encryptEntry(String section, String key, X509Certificate cert) throws UserFatalException {

    try {
      byte certbuff[] = null;
      certbuff = cert.getEncoded();

      int roffset = 0;
      // Sized in characters, which equals bytes in ISO-8859-1 because each character takes one
      // byte.
      byte rawbuff[] = new byte[section.length() + key.length() + certbuff.length];

      try {
        System.arraycopy(section.getBytes("iso_8859-1"), 0, rawbuff, roffset, section.length());

        roffset += section.length();

        System.arraycopy(key.getBytes("iso_8859-1"), 0, rawbuff, roffset, key.length());

        roffset += key.length();

        System.arraycopy(certbuff, 0, rawbuff, roffset, certbuff.length);
      } catch (UnsupportedEncodingException e) {
        try {
          // The charset lookup fails, if at all, on the first getBytes, since both calls use the
          // same name, so roffset is still 0 when the copy restarts.
          System.arraycopy(section.getBytes("iso8859-1"), 0, rawbuff, roffset, section.length());

          roffset += section.length();

          System.arraycopy(key.getBytes("iso8859-1"), 0, rawbuff, roffset, key.length());

          roffset += key.length();

          System.arraycopy(certbuff, 0, rawbuff, roffset, certbuff.length);
        } catch (UnsupportedEncodingException e1) {
          System.arraycopy(section.getBytes(), 0, rawbuff, roffset, section.length());

          roffset += section.length();

          System.arraycopy(key.getBytes(), 0, rawbuff, roffset, key.length());

          roffset += key.length();

          System.arraycopy(certbuff, 0, rawbuff, roffset, certbuff.length);
        }
      }

      CRC crc = new CRC();
      // The CRC covers the section and key prefix too, so decryptEntry can check the whole
      // plaintext before comparing the prefix.
      int intCRC = crc.calculateCRC(rawbuff);
      byte byteCRC[] = new byte[2];
      byteCRC[0] = (byte) ((intCRC >> 8) & 0xFF);
      byteCRC[1] = (byte) (intCRC & 0xFF);

      // unencrypted CRC+Payload buffer
      byte crcPayload[] = new byte[rawbuff.length + 2];
      // copy CRC into first two elements of the buffer
      crcPayload[0] = byteCRC[0];

      crcPayload[1] = byteCRC[1];

      // copy the payload after the CRC
      System.arraycopy(rawbuff, 0, crcPayload, 2, rawbuff.length);

      // PKCS5 padding rounds up to the 8-byte CAST5 block: an 18-byte crcPayload encrypts to 24
      // bytes.
      Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, cipherKey, ivSpec);
      byte enc64buff[] = Util.Base64Encode(cipher.doFinal(crcPayload));
      String binstr = null;
      try {
        binstr = new String(enc64buff, "iso_8859-1");
      } catch (UnsupportedEncodingException e) {
        try {
          binstr = new String(enc64buff, "iso8859-1");
        } catch (UnsupportedEncodingException e1) {
          binstr = new String(enc64buff);
        }
      }

      PEMString pemstr = new PEMString(binstr);
      return pemstr.getPemString();

    } // end try
    catch (Exception e) {
      throw new UserFatalException(e.getMessage());
    } // end catch

  }// end encryptEntry

  private void initKeys() {

    ExtendedHasher keyMaker = new ExtendedHasher();
    try {
      keyMaker.setInput(keySeed.getBytes("iso_8859-1"));
    } catch (UnsupportedEncodingException e) {
      try {
        keyMaker.setInput(keySeed.getBytes("iso8859-1"));
      } catch (UnsupportedEncodingException e1) {
        keyMaker.setInput(keySeed.getBytes());
      }
    }

    // The key gets 16 bytes for CAST-128, and the IV gets 64 / 8 = 8 bytes, the CAST5 block size
    // that CBC mode needs.
    byte keyBuff[] = keyMaker.getOutput(keyBits / 8, hashIterations);
    cipherKey = new SecretKey(keyBuff, "CAST-128");
    keyBuff = keyMaker.getOutput(64 / 8, hashIterations);
    ivSpec = new IvParameterSpec(keyBuff);

  }// end initKeys

  /**
   * Appends one node per INI section after the current tail, so a name already in the cache gets a
   * second node rather than being merged. A section with no Certificate entries still gets a node
   * with an empty array. A failure aborts with UserFatalException but keeps the nodes already
   * appended.
   */
  private void loadSections(IniFile ini) throws UserFatalException {

    try {
      Enumeration sections = ini.getSectionNames();
      String sectionName = null;
      String entryName = null;
      Vector sectionVector = null;
      CertCacheEntry node = null;
      node = head;
      if (node != null)
        while (node.next() != null)
          node = node.next();

      while (sections.hasMoreElements()) {
        sectionName = (String) sections.nextElement();
        sectionVector = ini.getSection(sectionName);
        if (sectionVector != null) {
          int sectionLen = sectionVector.size();
          Vector certVector = new Vector();
          String buff = null;
          int index = 0;
          for (int i = 0; i < sectionLen; i++) {
            buff = (String) sectionVector.elementAt(i);
            index = buff.indexOf('=');
            // write stores keys with a leading '@', which substring(1, index) drops. A line
            // without '=' gives index -1, which throws.
            entryName = buff.substring(1, index);
            String encryptedString = buff.substring(index + 1);
            if (entryName.startsWith("Certificate")) {
              // The section name and stripped entry name must equal the prefix encrypted with the
              // value, or decryptEntry rejects the entry.
              byte certDECT[] = decryptEntry(encryptedString, sectionName, entryName);
              certVector.addElement(new X509Certificate(certDECT));
            }
          }
          X509Certificate certificates[] = new X509Certificate[certVector.size()];
          for (int i = 0; i < certificates.length; i++)
            certificates[i] = (X509Certificate) certVector.elementAt(i);
          CertCacheEntry newNode = new CertCacheEntry(this, new Name(sectionName), certificates);
          if (node == null) {
            head = newNode;
            node = head;
          } else {
            node.setSuccessor(newNode);
            node = newNode;
          }
        }
      }
    } catch (Exception e) {
      throw new UserFatalException(e.getMessage());
    }
  }

  /**
   * Adds the sections of another archive to this cache, decrypting with the keys set by the
   * constructor.
   */
  public void parse(InputStream inputStream) throws UserFatalException {

    IniFile ini = new IniFile(inputStream);
    loadSections(ini);

  }// end parse

  /**
   * Only null or an explicit ca=false give false. A missing or unparsable BasicConstraints
   * extension counts as CA.
   */
  private boolean isCaCertificate(X509Certificate cert) {

    if (cert == null)
      return false;

    BasicConstraints bc = null;
    try {
      bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (bc == null)
        return true;
      return bc.ca();
    } catch (X509ExtensionInitException e) {
      return true;
    }

  }// end isCaCertificate

  /**
   * A missing or unparsable BasicConstraints extension counts as a user certificate. Such a
   * certificate therefore passes both dumpType filters.
   */
  private boolean isUserCertificate(X509Certificate cert) {

    if (cert == null)
      return false;

    BasicConstraints bc = null;
    try {
      bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (bc == null)
        return true;
      else if (bc.ca())
        return false;
      else
        return true;
    } catch (X509ExtensionInitException e) {
      return true;
    }

  }// end isUserCertificate

  /**
   * Builds a fresh IniFile with one section per node and streams it out.
   */
  public void write(OutputStream oStream, int dumpType) throws UserFatalException {

    CertCacheEntry node = head;
    String key = null;
    IniFile ini = new IniFile();

    while (node != null) {
      Name sDN = node.getName();
      X509Certificate certs[] = node.getCerts();
      // This lowercased name is also encrypted into each value, and loadSections rebuilds the node
      // Name from it, so names come back in lower case.
      String section = sDN.toString().toLowerCase();
      for (int i = 0; i < certs.length; i++) {
        if ((dumpType != USER_CERT_ONLY || isUserCertificate(certs[i]))
            && (dumpType != CROSS_CERT_ONLY || isCaCertificate(certs[i]))) {
          // The key comes from the array index, so certificates skipped by dumpType leave gaps.
          // The index is padded to two digits: 3 gives "Certificate03", 12 stays "Certificate12",
          // and 123 stays "Certificate123".
          key = Integer.toString(i);
          if (key.length() == 1)
            key = ("0" + key);
          key = ("Certificate" + key);
          String encentry = encryptEntry(section, key, certs[i]);
          ini.putString(section, ("@" + key), encentry);
        }
      }
      node = node.next();
    }

    ini.writeStream(oStream);

  }// end write

  /**
   * Drops certificates whose notAfter is not after now and unlinks nodes left empty. node2 trails
   * as the last kept node, so the list can be relinked around node1.
   */
  public void cleanup() {

    CertCacheEntry node1 = head;
    CertCacheEntry node2 = null;

    Date now = new Date();
    while (node1 != null) {
      X509Certificate certs[] = node1.getCerts();
      Vector certVector = new Vector();
      for (int i = 0; i < certs.length; i++)
        if (now.before(certs[i].getNotAfter()))
          certVector.addElement(certs[i]);
      if (certVector.size() == 0) {
        // node2 does not advance past a removed node, so consecutive empty nodes are unlinked
        // against the same predecessor.
        if (node2 == null)
          head = node1.next();
        else
          node2.setSuccessor(node1.next());
        node1 = node1.next();
      } else if (certVector.size() != certs.length) {
        certs = new X509Certificate[certVector.size()];
        for (int i = 0; i < certs.length; i++)
          certs[i] = (X509Certificate) certVector.elementAt(i);
        node1.setCerts(certs);
        node2 = node1;
        node1 = node1.next();
      } else {
        node2 = node1;
        node1 = node1.next();
      }
    }
  }// end cleanup

  /**
   * Copies every cached certificate into the process-wide CertificateGraph.
   */
  public void initMemoryCache() {

    CertCacheEntry node = head;

    while (node != null) {
      X509Certificate chain[] = node.getCerts();
      for (int i = 0; i < chain.length; i++) {
        CertificateGraph.Graph().addCertificate(chain[i]);
      }
      node = node.next();
    }
  }// end initMemoryCache

  /**
   * The reverse of initMemoryCache: addCertificate skips certificates already cached under the
   * same subject.
   */
  public void addMemoryCache() {
    X509Certificate certificates[] = CertificateGraph.Graph().getCertificates();
    addCertificates(certificates);
  }// end addMemoryCache

  public void addCertificates(X509Certificate certificates[]) {
    for (int i = 0; i < certificates.length; i++)
      addCertificate(certificates[i]);
  }// end addCertificates

  /**
   * An equal certificate already in the matching node is ignored; otherwise it is appended to that
   * node's array. With no matching node, a new one goes at the tail, or becomes head when the list
   * is empty.
   */
  public void addCertificate(X509Certificate certificate) {
    Name dn = (Name) certificate.getSubjectDN();
    CertCacheEntry node = head;
    CertCacheEntry prev = null;
    while (node != null) {
      if (node.getName().equals(dn)) {
        X509Certificate certs[] = node.getCerts();
        for (int i = 0; i < certs.length; i++)
          if (certs[i].equals(certificate))
            return;
        X509Certificate newcerts[] = new X509Certificate[certs.length + 1];
        System.arraycopy(certs, 0, newcerts, 0, certs.length);
        newcerts[certs.length] = certificate;
        node.setCerts(newcerts);
        return;
      }

      prev = node;
      node = node.next();
    } // end while

    CertCacheEntry newNode = new CertCacheEntry(this, dn, new X509Certificate[] { certificate });
    if (prev == null)
      head = newNode;
    else
      prev.setSuccessor(newNode);
  }// end addCertificate

  /**
   * Returns the first node whose name equals principal, so a later node with the same name from
   * loadSections is never reached. Returns null when no node matches.
   */
  public com.solrator.toolkit.CertificateSet find(Principal principal) {

    CertCacheEntry node = head;
    while (node != null) {
      if (node.getName().equals(principal)) {
        return new CertificateSet(node.getCerts());
      }
      node = node.next();
    } // end while

    return null;
  }// end find

  /**
   * initKeys must run before loadSections, because decryptEntry needs cipherKey and ivSpec.
   */
  public ArchiveCertCache(InputStream in) throws UserFatalException {
    initKeys();
    IniFile ini = new IniFile(in);
    loadSections(ini);
  }// end ArchiveCertCache

  public ArchiveCertCache() {
    initKeys();
  }// end ArchiveCertCache

}// end class
