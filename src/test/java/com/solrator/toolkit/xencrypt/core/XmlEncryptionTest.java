/*
 * Exercises XML encryption round trips on a small order document. encryptOrder has an Encryptor
 * acting for alice replace the card element with EncryptedData for bob and alice, and replace the
 * content of customer and items with one shared-key data set for carol and bob, then writes the
 * result to a temporary file. Each test reparses that file and then inspects its xenc elements,
 * decrypts it with a Decryptor given one user, or alters it first (a flipped cipher bit, removed
 * KeyInfo or key Ids) and checks what is restored or thrown. The three users are enrolled once by
 * the StandInPki, shared by all tests, and the PKI is stopped after the last one.
 */
package com.solrator.toolkit.xencrypt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.util.StandInCA;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML documents encrypted by an Encryptor for users of the stand-in CA and decrypted by a
 * Decryptor with a recipient's logged-in User.
 */
public class XmlEncryptionTest {

  /**
   * As a class rule the folder lasts for the whole class, so credential files and every written
   * document stay until all tests have run.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Namespace of the encryption elements; every xenc lookup and the CipherText2 URI attribute use
   * it, so elements in any other namespace are not found.
   */
  private static final String XENC = "http://www.w3.org/2000/11/temp-xmlenc";
  /**
   * The customer text holds an escaped ampersand and card sits in a second, prefixed namespace, so
   * a round trip must restore both; its plain words are what the first test searches for in the
   * encrypted bytes.
   */
  private static final String ORDER = "<order xmlns='urn:test:order' xmlns:p='urn:test:pay'>\n"
      + " <customer id='c1'>Jane &amp; John Doe, 1 Main Street</customer>\n <p:card number='4111'>VISA</p:card>\n"
      + " <items><item>book</item><item>pen</item></items>\n</order>";

  private static StandInPki pki;
  private static User alice, bob, carol;

  @BeforeClass
  public static void start() throws Exception {
    pki = new StandInPki();
    // Each enrolment gets a fresh file in the class folder, with the same password and credential
    // version.
    alice = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    bob = pki.enrol("CN=Bob,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    carol = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
  }

  @AfterClass
  public static void stop() {
    pki.stop();
  }

  private static Document parse(File f) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness the getElementsByTagNameNS lookups used throughout would not
    // match the parsed elements.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(f);
  }

  private static File write(Document doc) throws Exception {
    File f = folder.newFile();
    // A transformer with no stylesheet copies the DOM as it stands, so the file holds exactly what
    // the Encryptor left in the document.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
    return f;
  }

  private static Document order() throws Exception {
    // Writing ORDER to a file and parsing it gives a new, independent document on each call; tests
    // compare decrypted documents against such a fresh copy.
    File f = folder.newFile();
    FileWriter w = new FileWriter(f);
    w.write(ORDER);
    w.close();
    return parse(f);
  }

  private static Element child(Document doc, String name) {
    // The "*" namespace matches the prefixed card as well as the unprefixed elements; only the
    // first match in document order is returned, or null if none.
    return (Element) doc.getDocumentElement().getElementsByTagNameNS("*", name).item(0);
  }

  /** The card for Bob and Alice; the content of customer and items, in one data set, for Carol and Bob. */
  private static File encryptOrder() throws Exception {
    Document doc = order();
    Encryptor encryptor = new Encryptor(alice, doc, false);
    // With false the card element itself is encrypted, which the first test checks as
    // EncryptedData of type Element holding one EncryptedKey per certificate.
    encryptor.encrypt(new Element[] { child(doc, "card") }, false,
        new X509Certificate[] { bob.getEncryptionCertificate(), alice.getEncryptionCertificate() });
    // With true the content of both elements is encrypted under one key, leaving customer and
    // items in place with EncryptedData of type NodeList as their only child.
    encryptor.encrypt(new Element[] { child(doc, "customer"), child(doc, "items") }, true,
        new X509Certificate[] { carol.getEncryptionCertificate(), bob.getEncryptionCertificate() });
    return write(doc);
  }

  /**
   * Decryption works on the parsed document in place; when the user has no key for a part, decrypt
   * throws ReferenceResolverException, as the second test expects.
   */
  private static Document decrypt(File f, User user) throws Exception {
    Document doc = parse(f);
    Decryptor decryptor = new Decryptor(doc);
    decryptor.addUser(user);
    decryptor.decrypt();
    return doc;
  }

  private static NodeList xenc(Element e, String name) {
    return e.getElementsByTagNameNS(XENC, name);
  }

  @Test
  public void encryptsElementsAndContentForRecipients() throws Exception {
    File encrypted = encryptOrder();
    String text = new String(java.nio.file.Files.readAllBytes(encrypted.toPath()), "UTF-8");
    // None of the plain words of the three encrypted parts may survive anywhere in the written
    // bytes.
    assertFalse(text.contains("4111") || text.contains("VISA") || text.contains("Jane") || text.contains("book"));
    Element root = parse(encrypted).getDocumentElement();
    NodeList data = xenc(root, "EncryptedData");
    // In document order the data sets are customer's content (0), the card (1) and the content of
    // items (2).
    assertEquals(3, data.getLength());

    // the card itself is replaced; its EncryptedData holds a key for each recipient
    Element card = (Element) data.item(1);
    assertEquals(root, card.getParentNode());
    assertEquals("Element", card.getAttribute("Type"));
    assertEquals(2, xenc(card, "EncryptedKey").getLength());
    // The card's own DataReference points back to its EncryptedData by Id, so the keys it holds
    // serve that data set.
    assertEquals("#" + card.getAttribute("Id"),
        ((Element) xenc(card, "DataReference").item(0)).getAttribute("URI"));

    // customer and items keep their element; their content shares one key, for Carol and Bob
    NodeList children = root.getChildNodes();
    for (int k = 0; k < 2; k++) {
      // The shared keys are taken as the last two children of the root, carol's then bob's; with n
      // children, k = 0 reads item n-2 and k = 1 reads item n-1.
      Element key = (Element) children.item(children.getLength() - 2 + k);
      assertEquals(k == 0 ? "CN=Carol,O=Test,C=US" : "CN=Bob,O=Test,C=US",
          key.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyName").item(0).getTextContent());
      // Each key's DataReference URIs are collected, and both content data sets must remove one
      // each; a reference to the card or to anything else leaves the set non-empty.
      Set refs = new HashSet();
      NodeList dataRefs = xenc(key, "DataReference");
      for (int i = 0; i < dataRefs.getLength(); i++)
        refs.add(((Element) dataRefs.item(i)).getAttribute("URI"));
      // i takes 0 and 2, skipping the card at index 1.
      for (int i = 0; i < 3; i += 2) {
        Element content = (Element) data.item(i);
        assertEquals("NodeList", content.getAttribute("Type"));
        assertEquals(1, content.getParentNode().getChildNodes().getLength());
        assertTrue(refs.remove("#" + content.getAttribute("Id")));
        // The k-th EncryptedKeyReference of each content data set must point at the k-th key, so
        // references follow the order the certificates were passed in.
        assertEquals("#" + key.getAttribute("Id"),
            ((Element) xenc(content, "EncryptedKeyReference").item(k)).getAttribute("URI"));
      }
      assertTrue(refs.isEmpty());
    }
  }

  @Test
  public void decryptsForARecipientOnly() throws Exception {
    File encrypted = encryptOrder();
    Document restored = decrypt(encrypted, bob);
    // bob is a recipient in both calls, so his decryption must give a document equal node for node
    // to a fresh parse, prefix and escaped text included.
    assertTrue(restored.getDocumentElement().isEqualNode(order().getDocumentElement()));

    // Alice holds a key for the card only, Carol for the rest only
    for (User other : new User[] { alice, carol }) {
      try {
        decrypt(encrypted, other);
        fail("decrypted for a user it was not for");
      } catch (ReferenceResolverException expected) {
      }
    }
  }

  /** Flips the bit that breaks the padding (triple-DES blocks) in the first cipher value under the element. */
  private static File tamper(File encrypted, String parent) throws Exception {
    Document doc = parse(encrypted);
    // Within the first element named parent, the first CipherText1 under it is the value changed.
    Element cipher = (Element) xenc((Element) xenc(doc.getDocumentElement(), parent).item(0), "CipherText1").item(0);
    // ISO8859_1 maps each byte to one character, so the Base64 text converts both ways without
    // loss.
    byte[] bytes = Util.Base64Decode(cipher.getTextContent().getBytes("ISO8859_1"));
    // For 8-byte blocks in CBC mode, byte length-9 is the last byte of the second-to-last block,
    // and flipping it flips the same bit in the final plaintext byte; with 24 bytes that is index
    // 15, altering byte 23.
    bytes[bytes.length - 9] ^= (byte) 0x80;
    cipher.setTextContent(new String(Util.Base64Encode(bytes), "ISO8859_1"));
    return write(doc);
  }

  @Test
  public void refusesTamperedCipherValues() throws Exception {
    File encrypted = encryptOrder();
    // Both tamperings start from the same unaltered file, so each decryption sees only one changed
    // value.
    try {
      // A changed data value must fail as EncryptedDataException and a changed key value as
      // EncryptionHandlerException.
      decrypt(tamper(encrypted, "EncryptedData"), bob);
      fail("changed data decrypted");
    } catch (EncryptedDataException expected) {
    }
    try {
      decrypt(tamper(encrypted, "EncryptedKey"), bob);
      fail("changed key decrypted");
    } catch (EncryptionHandlerException expected) {
    }
  }

  @Test
  public void otherAlgorithmsAndRefusals() throws Exception {
    Document doc = order();
    Encryptor encryptor = new Encryptor(bob, doc, false);
    // These settings replace the algorithms encryptOrder uses; alice, a recipient, still decrypts
    // with no algorithm given to the Decryptor.
    encryptor.setSymmetricAlgorithm(EncryptionAlgorithmFactory.AES256_CBC);
    encryptor.setEncryptedKeyAlgorithm(EncryptionAlgorithmFactory.RSA_OAEP_MGF1P);
    encryptor.encrypt(new Element[] { doc.getDocumentElement() }, true,
        new X509Certificate[] { carol.getEncryptionCertificate(), alice.getEncryptionCertificate() });
    assertTrue(decrypt(write(doc), alice).getDocumentElement().isEqualNode(order().getDocumentElement()));
    try {
      // The root's first child is now the EncryptedData from the previous call; putting it into a
      // second data set is refused with code .04.
      encryptor.encrypt(new Element[] { (Element) doc.getDocumentElement().getFirstChild() }, false,
          new X509Certificate[] { alice.getEncryptionCertificate() });
      fail("encrypted data moved to another data set");
    } catch (EncryptedDataException expected) {
      assertTrue(expected.getMessage().startsWith("EncryptedDataSet.04"));
    }

    // a recipient the user's CA did not certify, and an unknown algorithm
    X509Certificate stranger = new X509Certificate(new StandInCA("CN=Stranger,O=Elsewhere,C=US").getCaCertificate());
    try {
      new Encryptor(bob, order(), false).encrypt(new Element[0], false, new X509Certificate[] { stranger });
      fail("untrusted recipient accepted");
    } catch (EncryptedDataException expected) {
      assertTrue(expected.getMessage().startsWith("EncryptedDataSet.10"));
    }
    // A fresh encryptor keeps none of the earlier algorithm settings; the unsupported algorithm is
    // accepted by the setter and refused with code .01 only when encrypt runs, even with empty
    // arrays.
    encryptor = new Encryptor(bob, order(), false);
    encryptor.setSymmetricAlgorithm("http://www.w3.org/2001/04/xmlenc#rc4");
    try {
      encryptor.encrypt(new Element[0], false, new X509Certificate[0]);
      fail("unknown algorithm accepted");
    } catch (EncryptedDataException expected) {
      assertTrue(expected.getMessage().startsWith("EncryptedDataSet.01"));
    }
  }

  /** KeyInfo is optional in EncryptedData and Id in EncryptedKey: the keys are found through their DataReferences. */
  @Test
  public void decryptsWithoutKeyInfoOrKeyIds() throws Exception {
    Document doc = parse(encryptOrder());
    NodeList data = xenc(doc.getDocumentElement(), "EncryptedData");
    for (int i = 0; i < data.getLength(); i++) {
      Element e = (Element) data.item(i);
      NodeList infos = e.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
      // The loop runs backwards so removals do not shift live NodeList items still to be visited;
      // only KeyInfo that is a direct child of the EncryptedData is removed, and KeyInfo inside
      // EncryptedKey stays.
      for (int j = infos.getLength(); j-- > 0;)
        if (infos.item(j).getParentNode() == e)
          e.removeChild(infos.item(j));
    }
    NodeList keys = xenc(doc.getDocumentElement(), "EncryptedKey");
    // Without key Ids the EncryptedKeyReference URIs no longer resolve, so the decryptor must
    // reach each key through the DataReference naming its data.
    for (int i = 0; i < keys.getLength(); i++)
      ((Element) keys.item(i)).removeAttribute("Id");
    assertTrue(decrypt(write(doc), bob).getDocumentElement().isEqualNode(order().getDocumentElement()));
  }

  /** The CipherText2 form points at the cipher bytes by URI. */
  @Test
  public void appendsACipherReferenceWithItsUri() throws Exception {
    Document doc = order();
    // The reference is built for this document and appended under the root; its URI is read back
    // as an attribute in the xenc namespace.
    new CipherReference(doc, "http://example.com/cipher.bin").appendTo(doc.getDocumentElement());
    Element reference = (Element) xenc(doc.getDocumentElement(), "CipherText2").item(0);
    assertEquals("http://example.com/cipher.bin", reference.getAttributeNS(XENC, "URI"));
  }
}
