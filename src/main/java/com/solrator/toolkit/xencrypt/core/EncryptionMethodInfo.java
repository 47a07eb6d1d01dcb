/*
 * Holds what an EncryptionMethod element carries: an algorithm URI, an optional algorithm object
 * and an optional base64 IV. The parsing constructor reads the Algorithm attribute and IV text
 * from XML and leaves the algorithm object null. The EncryptedKey and EncryptedData constructors
 * take the algorithm from the key, or from the data's key handler. appendTo builds the element,
 * taking IV text from the algorithm. The element field is shared, so setAlgorithmUri also updates
 * an element that already exists.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// This class holds the encryption method being user to do the encryption.
//
class EncryptionMethodInfo {

  private EncryptionAlgorithm algorithm;
  private String iv;
  private String algorithmUri = null;
  private Element element;
  private static final String ENCRYPTION_METHOD_NAME = "EncryptionMethod";
  private static final boolean DEBUG = false;

  void appendTo(Element parent) {
    Document document = parent.getOwnerDocument();

    element = document.createElementNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:EncryptionMethod");
    // Written with the xenc prefix; the parsing constructor reads the unqualified attribute first
    // and then the namespaced one.
    element.setAttributeNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:Algorithm", algorithmUri);
    // Instances parsed from XML have no algorithm object, so for them only the Algorithm attribute
    // is written.
    if (algorithm != null) {
      Element iv = null;
      String ivParameters = null;
      try {
        ivParameters = algorithm.getIVparameters();
      }
      catch (EncryptionAlgorithmException e) {
        // appendTo declares no checked exceptions, so a failure to get the IV parameters is raised
        // as an unchecked XMLERuntime.03.
        throw new XMLERuntimeException("XMLERuntime.03");
      }

      if (ivParameters != null) {
        iv = document.createElement("IV");
        Node text = document.createTextNode(ivParameters);
        iv.appendChild(text);
        element.appendChild(iv);
      }
    }
    parent.appendChild(element);
  }

  void setAlgorithm(EncryptionAlgorithm algorithm, String alg_) {
    this.algorithm = algorithm;
    // Goes through setAlgorithmUri so that an element already built by appendTo or parsing gets
    // the new URI too.
    setAlgorithmUri(algorithm.getURI().toString());
  }

  void setAlgorithmUri(String uri) {
    // uri contains the algorithm URI as an xs:anyURI
    if (element != null) {
      element.setAttributeNS("http://www.w3.org/2000/11/temp-xmlenc", "Algorithm", uri);
    }
    algorithmUri = uri;
  }

  byte[] getDecodedIv() {
    try {
      // iv holds the base64 text of the IV element, turned into ISO-8859-1 bytes before decoding.
      // When no IV was parsed, iv is null and the resulting exception makes this return null, as
      // does a decoding failure.
      return Util.Base64Decode(this.iv.getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
    }
    catch (Exception e) {
      return null;
    }
  }

  EncryptionAlgorithm getAlgorithm() {
    return algorithm;
  }

  String getAlgorithmUri() {
    return algorithmUri;
  }

  //
  // This constructor initialises the EncryptionMethodInfo class from an existing
  // XML element.
  //
  EncryptionMethodInfo(Element emElement) throws EncryptionMethodException {
    this.iv = null;
    this.algorithm = null;
    try {
      element = emElement;
      Element encryptionMethod = emElement;
      // Accept the Algorithm attribute without a namespace first, then with one.
      Attr algorithmAttribute = encryptionMethod.getAttributeNode("Algorithm");
      if (algorithmAttribute == null) {
        algorithmAttribute = encryptionMethod.getAttributeNodeNS("http://www.w3.org/2000/11/temp-xmlenc", "Algorithm");
      }
      try {
        // If neither form of the attribute exists, algorithmAttribute is null and getValue throws;
        // the outer catch then rewraps the runtime exception as EncryptionMethod.02.
        algorithmUri = algorithmAttribute.getValue();
      }
      catch (Exception e) {
        throw new XMLERuntimeException("XMLERuntime.03");
      }
      // getElementsByTagName matches any descendant named IV, whatever its namespace; zero or
      // several matches leave iv null.
      NodeList iv = emElement.getElementsByTagName("IV");
      if (iv.getLength() == 1) {
        Element ivElement = (Element) iv.item(0);
        Node t = ivElement.getFirstChild();
        // The IV must start with a text node; EncryptionMethod.01 thrown here is rewrapped by the
        // outer catch as EncryptionMethod.02.
        if ((t == null) || (t.getNodeType() != Node.TEXT_NODE)) {
          throw new EncryptionMethodException("EncryptionMethod.01");
        }
        this.iv = t.getNodeValue();
      }
    }
    catch (Exception e) {
      throw new EncryptionMethodException("EncryptionMethod.02", e);
    }
  }

  EncryptionMethodInfo(EncryptedKey encryptedKey) throws EncryptionMethodException {
    this.iv = null;
    this.algorithm = null;
    // The key must already have an algorithm, otherwise getURI fails with a NullPointerException.
    algorithm = encryptedKey.getAlgorithm();
    algorithmUri = algorithm.getURI().toString();
  }

  EncryptionMethodInfo(EncryptedData encryptedData) throws EncryptionMethodException {
    this.iv = null;
    this.algorithm = null;
    algorithm = encryptedData.getKeyHandler().getAlgorithm();
    algorithmUri = algorithm.getURI().toString();
  }

}
