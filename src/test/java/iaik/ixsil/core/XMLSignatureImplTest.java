/*
 * Builds one enveloped RSA-SHA1 signature with the platform's XML signature API over the element
 * with Id d, and serializes the signed document to bytes once for the whole class. Each test then
 * reparses those bytes so that XMLSignatureImpl can verify them. Setup first initializes IXSILInit
 * from settings copied out of the classpath, and this runs before any test builds an IXSIL object.
 * Further tests alter the signed text, swap the key info through a key manager, check the errors
 * from ReferenceImpl and ManifestImpl, and initialize from a stream.
 */
package iaik.ixsil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** XMLSignatureImpl verifies a signature the platform made over an element of its document. */
public class XMLSignatureImplTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The serialized signed document is shared by all tests and written once in sign; each test
   * parses its own copy.
   */
  private static byte[] signed;

  @BeforeClass
  public static void sign() throws Exception {
    // Copies the three settings files from the classpath location of IXSILInit into one temporary
    // folder, so that init can read init.properties from a real file that sits beside the other
    // two.
    String[] files = { "init.properties", "algorithms.properties", "keymanager.properties" };
    for (int i = 0; i < files.length; i++) {
      try (InputStream in = IXSILInit.class.getResourceAsStream(files[i])) {
        Files.copy(in, new File(tmp.getRoot(), files[i]).toPath());
      }
    }
    IXSILInit.init(new File(tmp.getRoot(), "init.properties"));

    Document doc = parse("<root><data Id='d'><v a='1'>text</v><!--note--></data></root>".getBytes("UTF-8"));
    Element data = (Element) doc.getDocumentElement().getFirstChild();
    // Parsing without a DTD leaves Id as a plain attribute; declaring it an ID is what lets the
    // platform resolve the reference #d to this element.
    data.setIdAttributeNS(null, "Id", true);
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair keys = g.generateKeyPair();
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // A same-document reference with no transforms, so the digest covers the data element
    // canonicalized without comments, as XML Signature prescribes for a bare-name fragment.
    Reference ref = f.newReference("#d", f.newDigestMethod(DigestMethod.SHA1, null));
    SignedInfo si = f.newSignedInfo(
        f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
    KeyInfoFactory kif = f.getKeyInfoFactory();
    // Puts the public key in a KeyValue so the verifier can take it from the signature itself. The
    // Signature element is appended as the last child of root, which keeps data as root's first
    // child.
    f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keys.getPublic()))))
        .sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The identity transform writes the DOM out unchanged; the refusal test later searches these
    // bytes for a literal SignatureValue start tag.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    signed = out.toByteArray();
  }

  private static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  private static XMLSignatureImpl read(byte[] xml) throws Exception {
    // Each parse loses the ID declaration again, so it is repeated on root's first child before
    // the Signature element is looked up by namespace.
    Document doc = parse(xml);
    ((Element) doc.getDocumentElement().getFirstChild()).setIdAttributeNS(null, "Id", true);
    Element sig = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
    return new XMLSignatureImpl(sig, new SignatureContext(null), false);
  }

  @Test
  public void verifiesPlatformSignature() throws Exception {
    read(signed).verify();
  }

  @Test
  public void refusesChangedContentAndChangedSignature() throws Exception {
    String xml = new String(signed, "UTF-8");
    // The index lands just past the 16 characters of the SignatureValue start tag, which is the
    // first Base64 character of the value.
    int v = xml.indexOf("<SignatureValue>") + 16;
    String first = xml.substring(v, v + 1);
    // Each case holds the text to find, its replacement, and the expected exception message, or
    // null where verification must still pass. Changing the text content alters digested data. A
    // changed comment lies outside the digest, because comments are stripped. The first signature
    // character is replaced with A, or with B when it already is A, so the value always differs.
    String[][] cases = { { ">text<", ">texT<", "Signature.09 (1)" }, { "<!--note-->", "<!--other note-->", null },
        { "<SignatureValue>" + first, "<SignatureValue>" + ("A".equals(first) ? "B" : "A"), "Signature.10" } };
    for (int i = 0; i < cases.length; i++) {
      XMLSignatureImpl s = read(xml.replace(cases[i][0], cases[i][1]).getBytes("UTF-8"));
      try {
        s.verify();
        // Reached only when verify passes; the assertion then holds only for the case whose
        // expected message is null.
        assertEquals("verified: " + cases[i][0], null, cases[i][2]);
      } catch (SignatureException e) {
        assertEquals(cases[i][0], cases[i][2], e.getMessage());
      }
    }
  }

  @Test
  public void replacesKeyInfo() throws Exception {
    Document doc = parse("<root/>".getBytes("UTF-8"));
    // The root element itself is handed in as the element for the signature to be built on.
    XMLSignatureImpl s = new XMLSignatureImpl(doc.getDocumentElement(), new SignatureContext(null), true);
    s.setKeyManager(keyManager(doc));
    // Setting a second key manager must still leave exactly one KeyInfo, so the earlier one is
    // replaced rather than added to.
    s.setKeyManager(keyManager(doc));
    assertEquals(1, doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo").getLength());
    // A null key manager removes the KeyInfo altogether; the cast selects the SignerKeyManager
    // overload.
    s.setKeyManager((SignerKeyManager) null);
    assertEquals(0, doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo").getLength());
  }

  private static SignerKeyManager keyManager(final Document doc) {
    // Each call to getKeyInfo returns a new, unattached KeyInfo element of the given document, and
    // getId returns no Id.
    return new SignerKeyManager() {
      public String getId() {
        return null;
      }

      public Element getKeyInfo() {
        return doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:KeyInfo");
      }
    };
  }

  @Test
  public void referenceKeepsItsTypeAndReportsMissingURI() throws Exception {
    Document doc = parse("<root/>".getBytes("UTF-8"));
    // The cast to URI selects the constructor overload, giving the resolver no base URI.
    ReferenceImpl ref = new ReferenceImpl(doc.getDocumentElement(), new UriResolverParameters((URI) null), true);
    ref.setType(new URI("http://www.w3.org/2000/09/xmldsig#Manifest"));
    assertEquals("http://www.w3.org/2000/09/xmldsig#Manifest", ref.getType());
    assertTrue(ref.refersToManifest());
    try {
      // The reference has the Manifest type but no URI, so dereferencing must fail with a message
      // naming both.
      ref.dereferenceManifest();
      fail("no URI");
    } catch (ReferenceException e) {
      assertEquals("Reference.09 (Manifest, null)", e.getMessage());
    }
  }

  @Test
  public void manifestTakesAReferenceOnceItsURIIsSet() throws Exception {
    Document doc = parse("<root/>".getBytes("UTF-8"));
    ManifestImpl manifest = new ManifestImpl(doc.getDocumentElement(), new UriResolverParameters((URI) null), true);
    SignerReference ref = manifest.createReference();
    try {
      // A fresh reference from createReference has no URI yet, and addReference rejects it.
      manifest.addReference(ref);
      fail("no URI");
    } catch (ManifestException e) {
      assertEquals("Manifest.04", e.getMessage());
    }
    ref.setURI(new URI("#d"));
    // Once a URI is set, the same object is accepted and returned, and it is counted once.
    assertSame(ref, manifest.addReference(ref));
    assertEquals(1, manifest.getSignerReferences().length);
  }

  @Test
  public void initReadsBlankLines() throws Exception {
    String root = tmp.getRoot().getAbsolutePath() + "/";
    String props = new String(Files.readAllBytes(new File(root, "init.properties").toPath()), "ISO-8859-1");
    // A stream carries no file location, so values starting with algorithms or keymanager get the
    // temporary folder's absolute path put in front. A leading line holding only a space and a tab
    // checks that blank lines are skipped.
    props = " \t\n" + props.replace("=algorithms", "=" + root + "algorithms").replace("=keymanager", "=" + root + "keymanager");
    IXSILInit.init(new ByteArrayInputStream(props.getBytes("ISO-8859-1")));
    // Verifying again shows that settings read from the stream still serve signature checks.
    read(signed).verify();
  }
}
