/*
 * Holds dsig:KeyInfo content for either an EncryptedKey (a key name plus an X509 issuer and serial
 * number) or an EncryptedData (a list of EncryptedKeyReference entries). Two constructors parse an
 * existing KeyInfo element and two start empty. For a key, setCertificate fills the name, issuer
 * and serial before appendTo runs. appendTo picks its branch by which owner is set, checking the
 * encrypted key first. Parsing relies on findKeyName and textOf, which accept a value only when
 * exactly one matching element exists.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyReferenceException;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class KeyInfoData {
  private String serialNumber;
  private Name issuerName;
  private String subjectName;
  /**
   * Filled only by the EncryptedData parsing constructor; every other constructor leaves it null.
   */
  private Vector references;
  private EncryptedKey encryptedKey;
  private EncryptedData encryptedData = null;
  private Element keyInfoElement;
  private static final String KEY_INFO_NAME = "KeyInfo";

  void appendTo(Element parent) {
    Element keyInfoElement = null;
    Document document = parent.getOwnerDocument();
    // For a key, a KeyInfo element is always appended, even when it ends up with no children.
    if (encryptedKey != null) {
      keyInfoElement = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:KeyInfo");
      this.keyInfoElement = keyInfoElement;
      // The prefix expression strips the trailing colon from "dsig:", giving the attribute
      // xmlns:dsig. createElementNS adds no namespace declaration attribute, so this puts the
      // declaration into the tree itself.
      keyInfoElement.setAttributeNS("http://www.w3.org/2000/xmlns/", new StringBuffer("xmlns:").append("dsig:".substring(0, "dsig:".length() - 1)).toString(), "http://www.w3.org/2000/09/xmldsig#");

      if (subjectName != null) {
        Node keyName = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:KeyName");
        keyName.appendChild(document.createTextNode(subjectName));
        keyInfoElement.appendChild(keyName);
      }

      // Issuer and serial are written only as a pair inside X509IssuerSerial; either one alone is
      // dropped.
      if ((issuerName != null) && (serialNumber != null)) {
        Node x509Data = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509Data");
        Node issuerSerial = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509IssuerSerial");
        Node x509IssuerName = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509IssuerName");
        Node x509SerialNumber = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:X509SerialNumber");

        x509IssuerName.appendChild(document.createTextNode(issuerName.toString()));
        issuerSerial.appendChild(x509IssuerName);

        x509SerialNumber.appendChild(document.createTextNode(serialNumber));
        issuerSerial.appendChild(x509SerialNumber);

        x509Data.appendChild(issuerSerial);
        keyInfoElement.appendChild(x509Data);
      }

      parent.appendChild(keyInfoElement);

    }
    else if (encryptedData != null) {
      boolean createdKeyInfo = false;
      EncryptedKey[] list = encryptedData.getKeyHandler().getEncryptedKeys();

      // One EncryptedKeyReference is added for each key that has a second identifier, and KeyInfo
      // is created on the first such key. For example, three keys of which only one has an
      // identifier give a KeyInfo with one reference; none gives no KeyInfo at all.
      for (int i = 0; i < list.length; i++) {
        if (list[i].getIdentifier2() != null) {
          if (!createdKeyInfo) {
            keyInfoElement = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:KeyInfo");
            createdKeyInfo = true;
            keyInfoElement.setAttributeNS("http://www.w3.org/2000/xmlns/", new StringBuffer("xmlns:").append("dsig:".substring(0, "dsig:".length() - 1)).toString(), "http://www.w3.org/2000/09/xmldsig#");
          }
          EncryptedKeyReferenceElement reference = new EncryptedKeyReferenceElement(list[i]);
          reference.appendTo(keyInfoElement);
        }
      }

      if (createdKeyInfo) {
        // The field is replaced only when a KeyInfo is actually appended.
        this.keyInfoElement = keyInfoElement;
        parent.appendChild(keyInfoElement);
      }

    }
  }

  void setCertificate(X509Certificate certificate) {
    if (certificate == null) {
      return;
    }
    // The subject DN becomes the dsig:KeyName text, and the issuer is kept as a Name so that
    // appendTo can write its toString.
    subjectName = certificate.getSubjectDN().getName();
    issuerName = (Name) certificate.getIssuerDN();
    serialNumber = certificate.getSerialNumber().toString();
  }

  //
  // This static method will extract an element's text value if it consists
  // of (only) a single text-node.
  //
  private static String textOf(NodeList list) {
    // Joins every direct text child of the single element, so text split over several text nodes
    // comes back as one string. Returns null when the list does not hold exactly one element, when
    // there is no text, or on any error.
    StringBuffer result = new StringBuffer();
    try {
      if (list.getLength() == 1) {
        Element element = (Element) list.item(0);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
          Node child = children.item(i);
          if (child.getNodeType() == Node.TEXT_NODE) {
            result.append(child.getNodeValue());
          }
        }
        // An element with no text counts as absent, so callers fall through to their next source.
        if (result.length() != 0) {
          return new String(result);
        }
      }
    }
    catch (Exception ignore) {
    }
    return null;
  }


  //
  // This method extracts the name of the key to be used for the decryption.
  //
  static String findKeyName(Element keyInfoElement) {
    // The search covers all descendants. Two KeyName elements make textOf return null, so the
    // lookup moves on to X509Data.
    NodeList keyNames = keyInfoElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyName");

    String text = textOf(keyNames);

    if (text != null) {
      return text;
    }

    NodeList x509Datas = keyInfoElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");
    if (x509Datas.getLength() != 1) {
      // text is null at this point, so no single X509Data means no name.
      return text;
    }
    Element x509Data = (Element) x509Datas.item(0);

    NodeList x509SubjectNames = x509Data.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");

    // X509SubjectName is the only X509Data child used for the name.
    if (x509SubjectNames.getLength() == 1) {
      return textOf(x509SubjectNames);
    }
    else {
      return null; // We currently don't support anything but X509SubjectName
    }
  }


  String getSerialNumber() {
    return serialNumber;
  }

  String getSubjectName() {
    return subjectName;
  }

  Name getIssuerName() {
    return issuerName;
  }

  KeyReference[] getReferences() {
    // Copies the vector into a typed array, so this needs references to be non-null, as set by the
    // EncryptedData parsing constructor.
    EncryptedKeyReferenceElement[] list = new EncryptedKeyReferenceElement[references.size()];
    references.copyInto(list);
    return list;
  }

  EncryptedKey getEncryptedKey() {
    return encryptedKey;
  }

  EncryptedData getEncryptedData() {
    return encryptedData;
  }

  //
  // Builds the key info of an EncryptedKey from an existing KeyInfo element,
  // reading the key name and, if present, the issuer and serial number.
  //
  KeyInfoData(EncryptedKey encryptedKey, Element keyInfoElement) {
    this.encryptedKey = null;
    references = null;
    issuerName = null;
    serialNumber = null;
    this.keyInfoElement = keyInfoElement;
    this.encryptedKey = encryptedKey;

    StringBuffer msg = new StringBuffer();
    subjectName = findKeyName(keyInfoElement);
    // Issuer and serial are read only after a name was found, so a KeyInfo holding just
    // X509IssuerSerial yields neither name nor issuer.
    if (subjectName == null) {
      return;
    }

    NodeList x509Datas = keyInfoElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");
    if (x509Datas.getLength() != 1) {
      return;
    }
    Element x509Data = (Element) x509Datas.item(0);

    NodeList issuerSerials = x509Data.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");

    if (issuerSerials.getLength() == 1) {
      Element x509IssuerSerial = (Element) issuerSerials.item(0);

      NodeList x509IssuerNames = x509IssuerSerial.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
      NodeList x509SerialNumbers = x509IssuerSerial.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");

      // Exactly one of each is required; any other count keeps the name but leaves issuer and
      // serial null.
      if ((x509IssuerNames.getLength() != 1) || (x509SerialNumbers.getLength() != 1)) {
        return;
      }

      String current = textOf(x509IssuerNames);
      if (current == null) {
        return;
      }

      String serial = textOf(x509SerialNumbers);
      if (serial == null) {
        return;
      }
      // Issuer and serial are assigned together, so they are either both set or both null.
      issuerName = new Name(new String(current));
      serialNumber = new String(serial);

    }
  }

  // Builds an empty key info for an EncryptedKey.
  KeyInfoData(EncryptedKey encryptedKey) {
    this.encryptedKey = null;
    references = null;
    issuerName = null;
    serialNumber = null;

    this.encryptedKey = encryptedKey;
  }

  //
  // This constructor creates a KeyInfoData from an existing KeyInfo element,
  // collecting the EncryptedKeyReference elements it contains.
  //
  KeyInfoData(EncryptedData encryptedData, Element keyInfoElement) throws EncryptedKeyReferenceException {
    encryptedKey = null;
    references = null;
    issuerName = null;
    serialNumber = null;

    this.keyInfoElement = keyInfoElement;
    this.encryptedData = encryptedData;

    try {
      // Matches EncryptedKeyReference elements at any depth in the xenc namespace, in document
      // order.
      NodeList referencesList = keyInfoElement.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedKeyReference");
      references = new Vector(referencesList.getLength());
      for (int i = 0; i < referencesList.getLength(); i++) {
        Element encryptedKeyReferenceElement = (Element) referencesList.item(i);
        // Each reference element must have a URI attribute, or the constructor throws.
        EncryptedKeyReferenceElement ekr = new EncryptedKeyReferenceElement(encryptedKeyReferenceElement);
        references.addElement(ekr);
      }
    }
    catch (Exception e) {
      // Any failure, including a missing URI, surfaces as EncryptedKeyReference.01 without the
      // original cause.
      throw new EncryptedKeyReferenceException("EncryptedKeyReference.01");
    }
  }

  // Builds an empty key info for an EncryptedData.
  KeyInfoData(EncryptedData encryptedData) {
    encryptedKey = null;
    references = null;
    issuerName = null;
    serialNumber = null;
    this.encryptedData = encryptedData;
  }

}
