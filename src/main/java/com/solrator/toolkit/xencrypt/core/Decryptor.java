package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.asn1.structures.Name;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decrypts the xenc:EncryptedData elements of an XML document with the decryption keys of the
 * users added, and puts the decrypted elements or content in their place. An EncryptedKey is
 * chosen by the user named in its KeyInfo; keys whose data have all been decrypted are removed.
 */
public class Decryptor extends EncryptionHandler {
  private Vector users = null;
  private Vector userNames = new Vector();
  private Vector issuers = new Vector();
  private Vector serialNumbers = new Vector();
  private Hashtable encryptedKeyTable = new Hashtable();

  public Decryptor(Document document) {
    super(document);
  }

  /**
   * Adds a logged-in user whose decryption keys may open the data.
   */
  public void addUser(User user) throws DecryptorException {
    try {
      Name name = (Name) user.getEncryptionCertificate().getSubjectDN();
      Name[] userIssuers = user.getDecryptionIssuers();
      String[] userSerialNumbers = user.getDecryptionSerialNumbers();
      if (users == null) {
        users = new Vector();
      }
      users.addElement(user);
      userNames.addElement(name);
      issuers.addElement(userIssuers);
      serialNumbers.addElement(userSerialNumbers);
    }
    catch (Exception e) {
      throw new DecryptorException("Decryptor.01", e);
    }
  }

  /**
   * Decrypts every EncryptedData element of the document.
   */
  public void decrypt() throws EncryptionHandlerException, ReferenceResolverException {
    NodeList list = getDocument().getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedData");
    Element[] elements = new Element[list.getLength()];
    for (int i = 0; i < elements.length; i++) {
      elements[i] = (Element) list.item(i);
    }
    Vector ids = new Vector();
    for (int i = 0; i < elements.length; i++) {
      EncryptedData ed = (EncryptedData) getEncryptedDataTable().get(elements[i]);
      if (ed == null) {
        ed = new EncryptedData(this, elements[i]);
      }
      ed.decrypt2();
      replace(elements[i], ed.getPlainText());
      if (ed.getDataId() != null) {
        ids.addElement(ed.getDataId());
      }
    }
    removeKeys(ids);
  }

  /**
   * Parses the plain text (an element, or the content of one) in the namespace context of the
   * EncryptedData element and puts the nodes in its place.
   */
  private void replace(Element encryptedData, byte[] plainText) throws DecryptorException {
    try {
      StringBuffer start = new StringBuffer("<xenc-plaintext");
      Vector declared = new Vector();
      for (Node n = encryptedData.getParentNode(); n instanceof Element; n = n.getParentNode()) {
        NamedNodeMap attributes = n.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          Node a = attributes.item(i);
          if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !declared.contains(a.getNodeName())) {
            declared.addElement(a.getNodeName());
            start.append(' ').append(a.getNodeName()).append("=\"")
                .append(a.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
          }
        }
      }
      start.append('>');
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      text.write(start.toString().getBytes("UTF8"));
      text.write(plainText);
      text.write("</xenc-plaintext>".getBytes("UTF8"));

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element wrapper = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.toByteArray()))
          .getDocumentElement();
      Node parent = encryptedData.getParentNode();
      for (Node c = wrapper.getFirstChild(); c != null; c = c.getNextSibling()) {
        parent.insertBefore(getDocument().importNode(c, true), encryptedData);
      }
      parent.removeChild(encryptedData);
    }
    catch (Exception e) {
      throw new DecryptorException("Decryptor.02", e);
    }
  }

  /**
   * Removes the EncryptedKey elements all of whose DataReferences point at decrypted data.
   */
  private void removeKeys(Vector ids) {
    NodeList list = getDocument().getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedKey");
    Element[] keys = new Element[list.getLength()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (Element) list.item(i);
    }
    for (int i = 0; i < keys.length; i++) {
      NodeList references = keys[i].getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "DataReference");
      boolean used = references.getLength() > 0;
      for (int k = 0; used && k < references.getLength(); k++) {
        try {
          URI uri = new URI(((Element) references.item(k)).getAttribute("URI"));
          used = uri.isReference() && ids.contains(uri.getReference());
        }
        catch (Exception e) {
          used = false;
        }
      }
      if (used) {
        keys[i].getParentNode().removeChild(keys[i]);
      }
    }
  }

  Vector getUsers() {
    return users;
  }

  /**
   * The subject names of the users' encryption certificates, in the order of getUsers.
   */
  Vector getUserNames() {
    return userNames;
  }

  /**
   * The issuers of the decryption key history of the user at index.
   */
  Name[] getNames(int index) {
    return (Name[]) issuers.elementAt(index);
  }

  /**
   * The serial numbers of the decryption key history of the user at index, in the order of
   * getNames.
   */
  String[] getValues(int index) {
    return (String[]) serialNumbers.elementAt(index);
  }

  Hashtable getEncryptedKeyTable() {
    return encryptedKeyTable;
  }
}
