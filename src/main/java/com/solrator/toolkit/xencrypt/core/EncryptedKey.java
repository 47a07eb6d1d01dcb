/*
 * Models one EncryptedKey element, which carries a data set's key wrapped for a single recipient.
 * When encrypting, a key built for a data set claims an unused document identifier and creates its
 * key-transport algorithm. setCertificate then wraps the data set's encoded algorithm with the
 * certificate's public key, and buildElement/appendTo write the element into the encryptor's
 * document. When decrypting, the constructor picks the matching user's private key from the
 * KeyInfo and recovers the wrapped bytes. It then records the key in the decryptor's element
 * table. A third constructor only wraps an existing element.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.CipherTextException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * encryptor is set only in encrypting mode and decryptor only in decrypting mode; methods that
 * dereference one need the matching mode.
 */
class EncryptedKey
{
    private String encryptionId;
    private String identifier;

    private ReferenceList referenceList;
    private KeyInfoData keyInfo;
    private CipherData cipherData;
    private EncryptionMethodInfo encryptionMethod;
    protected EncryptionAlgorithm m_encryptionAlgorithm;
    private byte[] keyBytes;
    private EncryptedDataSet dataSet;
    private Decryptor decryptor;
    private Encryptor encryptor;
    private Element encryptedKeyElement;
    private X509Certificate certificate = null;
    /**
     * Static and shared by every instance. Each identifier attempt consumes one value, including
     * attempts rejected as duplicates.
     */
    private static int idCounter = 0;
    private static final String ENCRYPTED_KEY_TAG  = "EncryptedKey";
    private static final boolean DEBUG = false;
    private boolean encrypting;

    /**
     * Wraps an element without parsing it. Because the element is already set, buildElement and
     * appendTo add nothing for such a key.
     */
    EncryptedKey(Element keyElement)
    {
        identifier = null;
        encryptionId = null;
        cipherData = null;
        encryptionMethod = null;
        keyInfo = null;
        referenceList = null;
        m_encryptionAlgorithm = null;
        keyBytes = null;
        encryptedKeyElement = keyElement;
    }

    EncryptedKey(EncryptedDataSet dataSet) throws EncryptedKeyException
    {
        encrypting = true;
        identifier = null;
        encryptionId = null;
        cipherData = null;
        encryptionMethod = null;
        keyInfo = null;
        referenceList = null;
        m_encryptionAlgorithm = null;
        keyBytes = null;
        this.dataSet = dataSet;

        this.encryptor = dataSet.getEncryptor();

        // Tries the base id plus the next counter value until setIdentifier accepts one that no
        // element uses; for example, if base+"3" exists, base+"4" is tried next. The loop exits
        // only when a free identifier is found.
        while (identifier == null)
        {
            try
            {
                setIdentifier( encryptor.getEncryptedKeyBaseID() + Integer.toString(idCounter++));
            }
            catch(EncryptedKeyException ex) {}
        }

        String uri = encryptor.getEncryptedKeyAlgorithm();
        try
        {
            URI algorithmUri = new URI(uri);
            EncryptionAlgorithmFactory factory = EncryptionAlgorithmFactory.createFactory();
            m_encryptionAlgorithm = factory.createEncryptionAlgorithm(algorithmUri);
            // The reference list starts bound to this key and has nothing parsed from XML.
            referenceList = new ReferenceList(this);
        }
        catch (Exception ex)
        {
            throw new EncryptedKeyException("EncryptedKey.05",ex);
        }
    }

    // PURPOSE: This constructor is used to parse an <EncryptedKey> element and return the key the contained within it.

    EncryptedKey(Decryptor decryptor, Element keyElement) throws ReferenceResolverException, EncryptedKeyException
    {
        encrypting = false;
        identifier = null;
        encryptionId = null;
        cipherData = null;
        encryptionMethod = null;
        keyInfo = null;
        referenceList = null;
        m_encryptionAlgorithm = null;
        keyBytes = null;

        this.decryptor = decryptor;

        encryptedKeyElement = keyElement;
        try
        {
            // First find the key to decrypt the inner-layer data.

            Vector users = this.decryptor.getUsers();
            if (users == null)
                throw new EncryptedKeyException("EncryptedKey.16");

            String id = null;
            String uri = null;

            // Runs before the rest of the element is read; it also fills keyInfo and may return
            // null when there is not exactly one KeyInfo.
            PrivateKey decryptionKey = findDecryptionKey(users);


            // The Id attribute is optional; identifier stays null when it is absent.
            if (keyElement.hasAttribute("Id"))
                identifier = keyElement.getAttribute("Id");

            // Now pick up all the useful information encapsulated within <EncryptedKey>

            NodeList nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "ReferenceList");
            if (nodeList.getLength() > 0)
                referenceList = new ReferenceList(this, (Element)nodeList.item(0));

            // getElementsByTagNameNS searches all descendants, so nested elements count towards
            // the exactly-one requirement here and for EncryptionMethod.
            nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "CipherText1");
            if (nodeList.getLength() != 1)
                throw new EncryptedKeyException("EncryptedKey.02");

            cipherData = new CipherValue((Element)nodeList.item(0));

            nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptionMethod");
            if (nodeList.getLength() != 1)
                throw new EncryptedKeyException("EncryptedKey.03");

            encryptionMethod = new EncryptionMethodInfo((Element)nodeList.item(0));

            URI algorithmUri = new URI(encryptionMethod.getAlgorithmUri());
            EncryptionAlgorithmFactory factory = EncryptionAlgorithmFactory.createFactory();
            m_encryptionAlgorithm = factory.createEncryptionAlgorithm(algorithmUri);
            m_encryptionAlgorithm.setPrivateKey(decryptionKey);
            // keyBytes is set only on this path; the key is entered in the decryptor's table only
            // after decryption succeeds.
            keyBytes = m_encryptionAlgorithm.decrypt(cipherData.getBytes());
            this.decryptor.getEncryptedKeyTable().put(keyElement, this);
        }
        catch (KeyException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.09", ex);
        }
        catch (EncryptionAlgorithmException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.10", ex);
        }
        catch (CipherTextException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.11", ex);
        }
        catch (URIException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.12", ex);
        }
        catch (ReferenceException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.13", ex);
        }
        catch (UserNotLoggedInException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.14", ex);
        }
        catch (EncryptionMethodException ex)
        {
            throw new EncryptedKeyException("EncryptedKey.15", ex);
        }
    }

    /*
     * Given a vector of users, find a pair of matching name if any, then look
     * for a key associated with the issuer/serial number if any.
     */
    private PrivateKey findDecryptionKey(Vector users) throws ReferenceResolverException, KeyException, UserNotLoggedInException
    {
        PrivateKey decryptionKey = null;


        // Firstly, extract the <KeyInfo> element.
        NodeList nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
        if (nodeList.getLength() != 1)
            return null;

        keyInfo = new KeyInfoData(this, (Element)nodeList.item(0));

        User u = null;
        Vector names = decryptor.getUserNames();
        int index;

        // found a user with matching name.
        Name n = new Name(keyInfo.getSubjectName());

        for(index=0; index < names.size(); index++)
        {
            if ( n.equals((Name)names.elementAt(index)) )
            {
                u = (User)users.elementAt(index);
                break;
            }
        }

        if (u == null)
            throw new ReferenceResolverException("EncryptedKey.01");

        decryptionKey = u.getDecryptionKey();

        // test if a key can be obtained from the list of certificates supplied by
        // the user. If so, the key is returned.
        Name issuerName = keyInfo.getIssuerName();
        String serialNumber = keyInfo.getSerialNumber();
        if (issuerName == null || serialNumber == null)
            return decryptionKey;

        Name[] us = decryptor.getNames(index);
        String[] ss = decryptor.getValues(index);

        for(int i = 0; i < us.length; i++)
        {
            if (issuerName.equals(us[i]) && serialNumber.equals(ss[i]))
                return u.getDecryptionKey(issuerName, serialNumber);
        }

        return decryptionKey;
    }

    // PURPOSE: Create and append ourselves to <em>element</em>

    void appendTo(Element element)
    {
        Element ourEl = buildElement();
        if (ourEl == null)
            return;
        element.appendChild(ourEl);
    }

    /**
     * Needs an encryptor, so only keys made by the data-set constructor can build. The element is
     * mapped back to this key in the encryptor's element map. Children are appended in the order
     * EncryptionMethod, ReferenceList, KeyInfo, CipherData, each only when set.
     */
    Element buildElement()
    {
        if (encryptedKeyElement != null)
            return null;
        String prefix = "xenc:";
        encryptedKeyElement = encryptor.getDocument().createElementNS("http://www.w3.org/2000/11/temp-xmlenc", prefix + "EncryptedKey");
        // Strips the trailing colon from the prefix, so "xenc:" declares xmlns:xenc.
        encryptedKeyElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                           "xmlns:" + prefix.substring(0, prefix.length()-1),
                                           "http://www.w3.org/2000/11/temp-xmlenc");
        encryptor.getElementMap().put(encryptedKeyElement, this);
        // Writes Id from identifier; if encryptionId is also set, the next step overwrites the
        // attribute, while the ID table keeps identifier.
        registerIdentifier(encryptedKeyElement);

        if (encryptionId != null)
            encryptedKeyElement.setAttribute("Id", encryptionId);

        if (encryptionMethod != null)
            encryptionMethod.appendTo(encryptedKeyElement);

        if (referenceList != null)
            referenceList.appendTo(encryptedKeyElement);

        if (keyInfo != null)
            keyInfo.appendTo(encryptedKeyElement);

        if (cipherData != null)
            cipherData.appendTo(encryptedKeyElement);
        return encryptedKeyElement;
    }

    /**
     * Allowed once per key. The data set's encoded algorithm is encrypted with the certificate's
     * public key, and the result is Base64-encoded into the CipherValue. On failure the
     * certificate is cleared so a retry is possible, but the new EncryptionMethod and KeyInfo
     * objects are kept. KeyInfo receives the certificate only after success.
     */
    void setCertificate(X509Certificate certificate) throws EncryptionMethodException, EncryptedKeyException
    {
        if (certificate == null)
            throw new EncryptedKeyException("EncryptedKey.06");
        if (this.certificate != null)
            throw new EncryptedKeyException("EncryptedKey.07");

        this.certificate = certificate;

        // The first step is to encrypt the symmetric key of the data set.
        // The actual data will perform the encryption on itself.

        encryptionMethod = new EncryptionMethodInfo(this);
        keyInfo = new KeyInfoData(this);

        byte[] encryptedKey;

        Document document = encryptor.getDocument();
        try
        {
            PublicKey publicKey = this.certificate.getPublicKey();
            m_encryptionAlgorithm.setPublicKey(publicKey);
            encryptedKey = m_encryptionAlgorithm.encrypt(dataSet.getEncodedAlgorithm());
            cipherData = new CipherValue(document, new String(Util.Base64Encode(encryptedKey), IXSILConstants.JAVA_ENCODING_ISO88591_));
        }
        catch(Exception ex)
        {
            // if it fails for whatever reason, reset the certificate reference...

            this.certificate = null;
            throw new EncryptedKeyException("EncryptedKey.08",ex);
        }
        keyInfo.setCertificate(this.certificate);
    }

    /**
     * In a validated document, the Xerces ID table is checked. Otherwise a URI built around the
     * candidate is resolved through the encryptor's resolver, and a resolver error counts as not
     * found. Needs an encryptor.
     */
    void setIdentifier(String uri) throws EncryptedKeyException
    {
        Element foundElement = null;
        if (encryptor.isValidated())
        {
            foundElement = ((DocumentImpl)encryptor.getDocument()).getIdentifier(uri);
        }
        else
        {
            try
            {
                iaik.ixsil.util.URI u = new iaik.ixsil.util.URI(null, (String)null, "", null, uri);
                foundElement = encryptor.getReferenceResolver().resolve(u);
            } catch (ReferenceResolverException ex) {}
        }

        // The identifier must not already be in use in the document.

        if (foundElement != null)
        {
            Object[] args = {uri};
            throw new EncryptedKeyException("EncryptedKey.17", args);
        }
        identifier = new String(uri);
    }

    /**
     * Registers the element in the Xerces ID table and sets its Id attribute; keys without an
     * identifier are left alone.
     */
    void registerIdentifier(Element element)
    {
        if (identifier == null)
            return;
        ((DocumentImpl)encryptor.getDocument()).putIdentifier(identifier, element);
        element.setAttribute("Id", identifier);
    }

    void setDataSet(EncryptedDataSet dataSet)
    {
        this.dataSet = dataSet;
    }

    CipherData getCipherData()
    {
        return cipherData;
    }

    /**
     * Re-parses the element on each call instead of using the referenceList field, and returns
     * null when no ReferenceList is present.
     */
    KeyReference[] parseReferences() throws EncryptedKeyException
    {
        try
        {
            NodeList nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "ReferenceList");
            if (nodeList.getLength() > 0)
            {
                ReferenceList referenceList = new ReferenceList(this, (Element)nodeList.item(0));
                return referenceList.getReferences();
            }
        }
        catch (Exception ex)
        {
            throw new EncryptedKeyException("EncryptedKey.04", ex);
        }
        return null;
    }

    /**
     * Yields null unless there is exactly one KeyInfo; any parse failure is reported as
     * EncryptedKey.04.
     */
    String getKeyName() throws EncryptedKeyException
    {
        try
        {
            NodeList nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
            if (nodeList.getLength() == 1)
            {
                return KeyInfoData.findKeyName((Element)nodeList.item(0));
            }
        }
        catch (Exception ex)
        {
            throw new EncryptedKeyException("EncryptedKey.04", ex);
        }
        return null;
    }

    /**
     * Builds a new KeyInfoData on every call rather than returning the field set while decrypting.
     */
    KeyInfoData getKeyInfo() throws EncryptedKeyException
    {
        try
        {
            NodeList nodeList = encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
            if (nodeList.getLength() == 1)
            {
                return  new KeyInfoData(this, (Element)nodeList.item(0));
            }
        }
        catch (Exception ex)
        {
            throw new EncryptedKeyException("EncryptedKey.04", ex);
        }
        return null;
    }

    X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Null unless this key was built by the decrypting constructor.
     */
    byte[] getKeyBytes()
    {
        return keyBytes;
    }

    KeyReference[] getReferences()
    {
        if (referenceList != null)
            return referenceList.getReferences();
        return null;
    }

    String getId()
    {
        return encryptionId;
    }

    String getIdentifier2()
    {
        return identifier;
    }

    EncryptionMethodInfo getEncryptionMethod()
    {
        return encryptionMethod;
    }

    EncryptionAlgorithm getAlgorithm()
    {
        return m_encryptionAlgorithm;
    }
    /**
     * Requires a data set, which keys built by the decrypting constructor lack until setDataSet is
     * called.
     */
    EncryptedData[] getEncryptedData()
    {
        return dataSet.getEncryptedDataArray();
    }

    EncryptedDataSet getDataSet()
    {
        return dataSet;
    }

    /**
     * In encrypting mode, null until buildElement has run.
     */
    Element getElement()
    {
        return encryptedKeyElement;
    }

}
