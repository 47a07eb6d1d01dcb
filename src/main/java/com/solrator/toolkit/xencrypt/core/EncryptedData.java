/*
 * Represents one encrypted XML payload, used in either direction. For encryption, it is created
 * for an element within an EncryptedDataSet and reserves an Id not yet used in the document.
 * encrypt2 then serializes the element (or only its content for the NodeList type) and encrypts it
 * with the set's shared algorithm, and buildElement writes the xenc:EncryptedData element into the
 * encryptor's document. For decryption, it is built from an existing EncryptedData element; parse
 * reads the Id, ciphertext, method and KeyInfo, and decrypt2 finds an EncryptedKey through
 * embedded keys, KeyInfo references or DataReferences before decrypting. The encryptor's or
 * decryptor's table maps each source element to its object.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class EncryptedData {

    /**
     * On the encryption side this is the source element until buildElement replaces it with the
     * generated EncryptedData element; on the decryption side it is the parsed EncryptedData
     * element.
     */
    private Element element;
    /**
     * A null value means buildElement writes no Id attribute and registers nothing with the
     * document.
     */
    private String dataId;
    /**
     * Holds TYPE_NODELIST or TYPE_ELEMENT once setContentType has run; encrypt2 refuses to run
     * while it is null.
     */
    private String type;
    private CipherData cipherData;
    private KeyInfoData keyInfo;
    private EncryptionMethodInfo encryptionMethod;
    /**
     * Set only by decrypt2; once it is present, further decrypt2 calls return at once.
     */
    private byte[] plainText;
    private boolean finalized;
    /**
     * The set this object belongs to, which supplies the shared algorithm and the encrypted keys.
     * It is given at construction for encryption and chosen in decrypt2 for decryption.
     */
    private EncryptedDataSet keyHandler = null;
    /**
     * Only one of decryptor and encryptor is set, depending on which constructor built the object.
     */
    private Decryptor decryptor;
    private Encryptor encryptor;
    /**
     * Static and only ever incremented, so generated ids keep counting across all instances.
     */
    private static int idCounter = 0;
    private static final String ENCRYPTED_DATA_TAG = "EncryptedData";
    public static final String TYPE_MEDIA = "";
    public static final String TYPE_NODELIST = "NodeList";
    public static final String TYPE_ELEMENT = "Element";
    private static final boolean DEBUG = false;

    void parse() throws EncryptedDataException {
        Vector v;
        Attr attr;

        // A missing Id attribute leaves dataId null.
        attr = element.getAttributeNode("Id");

        if (attr != null) {
            dataId = attr.getValue();
        }

        // Every failure in this block, including the .08 and .09 thrown inside it, reaches the
        // caller as EncryptedData.10 with the original exception as cause.
        try {
            // cipher data
            v = getChildrenByName(element, "http://www.w3.org/2000/11/temp-xmlenc", "CipherText1");
            // Only direct children count, and exactly one CipherText1 is required, so an element
            // holding only a CipherText2 reference fails here.
            if (v.size() != 1) {
                throw new EncryptedDataException("EncryptedData.08");
            }

            cipherData = new CipherValue((Element) v.firstElement());

            v = getChildrenByName(element, "http://www.w3.org/2000/11/temp-xmlenc", "EncryptionMethod");

            if (v.size() != 1) {
                throw new EncryptedDataException("EncryptedData.09");
            }

            encryptionMethod = new EncryptionMethodInfo((Element) v.firstElement());

            // key info
            v = getChildrenByName(element, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

            // KeyInfo is optional; when several direct KeyInfo children exist, only the first is
            // used.
            if (v.size() > 0) {
                keyInfo = new KeyInfoData(this, (Element) v.firstElement());
            }
        } catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.10", e);
        }

    }

    /**
     * build xml element of itself
     * 
     * @return the new xml element
     */
    Element buildElement() {

        Document doc;

        // Needs the encryptor's document, and cipherData must already have been set by encrypt2.
        // Children are appended in this order: EncryptionMethod, encrypted keys, KeyInfo, then the
        // ciphertext.
        doc = encryptor.getDocument();
        /*
         * xml file might not declare the XMLENC namespace, so need to create it explicitly
         */
        Element encryptedData = doc.createElementNS("http://www.w3.org/2000/11/temp-xmlenc", "xenc:"
                + EncryptedData.ENCRYPTED_DATA_TAG);
        // Drops the trailing colon, giving the prefix xenc for the xmlns:xenc declaration.
        String prefix = "xenc:".substring(0, "xenc:".length() - 1);
        encryptedData.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, "http://www.w3.org/2000/11/temp-xmlenc");
        encryptedData.setAttribute("Type", type);
        assignId(encryptedData);

        if (encryptionMethod != null) {
            encryptionMethod.appendTo(encryptedData);
        }

        /* append encryptedKey objects if there is only one encrypted object */
        if (keyHandler.getEncryptedDataArray().length == 1) {
            keyHandler.appendEncryptedKeys(encryptedData);
        }

        if (keyInfo != null) {
            keyInfo.appendTo(encryptedData);
        }

        cipherData.appendTo(encryptedData);

        // Replaces the source element reference, so later calls such as getElement see the
        // generated element.
        element = encryptedData;
        return element;

    }

    void markFinalized() {
        finalized = true;
    }

    /**
     * if an id was assigned, we register this id with the document and set the id attribute
     */
    void assignId(Element plainCipherValue) {

        if (dataId == null) {
            return;
        }

        ((DocumentImpl) encryptor.getDocument()).putIdentifier(dataId, plainCipherValue);
        plainCipherValue.setAttribute("Id", dataId);
    }

    void setDataId(String i) throws EncryptedDataException {
        Element e = null;
        URI uri;
        // Rejects an id that already names an element. A validated document is checked through its
        // Xerces id table; otherwise the id is resolved as a same-document reference.
        if (encryptor.isValidated())
            e = ((DocumentImpl) encryptor.getDocument()).getIdentifier(i);
        else {
            try {
                uri = new URI(null, null, "", null, i);
                e = encryptor.getReferenceResolver().resolve(uri);
            } catch (ReferenceResolverException e1) {
            }
        }
        if (e != null) {
            Object args[] = { i };
            throw new EncryptedDataException("EncryptedData.14", args);
        }

        // check that this id wasn't used before
        NodeList n = encryptor.getDocument().getDocumentElement().getElementsByTagNameNS(
                "http://www.w3.org/2000/11/temp-xmlenc", "DataReference");

        // Built the same way DataReference builds its URI from a data id, and each DataReference
        // URI is parsed through the same URI class, so equal ids compare equal. For example, an
        // existing DataReference for ED4 makes setDataId("ED4") throw .14.
        String checkString = new URI(null, null, null, null, i).toString();

        for (int k = 0; k < n.getLength(); k++) {
            Node cur = n.item(k);

            try {
                uri = new URI(((Element) cur).getAttribute("URI"));
            }
            catch (URIException e1) {
                // DataReference URIs that fail to parse cannot match, so they are skipped.
                continue;
            }
            if (uri.toString().equals(checkString)) {
                Object args[] = { i };
                throw new EncryptedDataException("EncryptedData.14", args);
            }

        }
        // The id is stored only after both checks pass, so a rejected call leaves the previous id
        // in place.
        dataId = new String(i);

    }

    void setEncryptionMethod(EncryptionMethodInfo method) {
        // encrypt2 replaces this with an EncryptionMethodInfo built from this object, so a value
        // set before encrypt2 does not survive; on decryption, parse sets it instead.
        encryptionMethod = method;
    }

    /**
     * sets the content type once, before any cipher data exists
     */
    void setContentType(boolean isNodeList) throws EncryptedDataException {
        // A second call, or any call after encrypt2, throws EncryptedData.02. Passing true selects
        // NodeList, which makes encrypt2 encrypt only the element's content.
        if (!hasCipherData() && type == null) {
            type = isNodeList ? TYPE_NODELIST : TYPE_ELEMENT;
            return;
        }
        throw new EncryptedDataException("EncryptedData.02");
    }

    boolean isFinalized() {
        return finalized;
    }

    boolean hasCipherData() {
        return cipherData != null;
    }

    boolean hasPlainText() {
        return plainText != null;
    }

    String getType() {
        return type;
    }

    X509Certificate[] getCertificates() throws DecryptorException {

        // Gives one certificate per key from the key handler, in the same order, or null when the
        // handler reports no keys.
        EncryptedKey ec[] = getKeys();
        if (ec == null) {
            return null;
        }

        X509Certificate[] certs = new X509Certificate[ec.length];
        for (int i = 0; i < ec.length; i++) {
            certs[i] = ec[i].getCertificate();
        }
        return certs;
    }

    Vector getKeyNames() throws EncryptedDataException {
        Vector all = new Vector();

        try {
            ReferenceResolver rr = decryptor.getReferenceResolver();
            // The first source is EncryptedKeys named by KeyInfo references; each is resolved and
            // its name added once.
            KeyReference[] keyReferences = keyInfo != null ? keyInfo.getReferences() : new KeyReference[0];
            EncryptedKeyReferenceElement ekr;
            Element referenced;

            for (int i = 0; i < keyReferences.length; i++) {
                ekr = (EncryptedKeyReferenceElement) keyReferences[i];
                referenced = rr.resolve(new URI(ekr.getUri()));

                // A referenced element that fails to parse as an EncryptedKey is skipped, but a
                // failing resolve or URI outside this inner try aborts the whole call with
                // EncryptedData.12.
                try {
                    String s = new EncryptedKey(referenced).getKeyName();
                    if (!all.contains(s))
                        all.addElement(s);
                }
                catch (Exception e) {
                }
            }

            // The second source is any DataReference in the decryptor's document whose URI
            // resolves to this element. Names are deduplicated across both sources and kept in
            // first-seen order.
            NodeList n = decryptor.getDocument().getDocumentElement().getElementsByTagNameNS(
                    "http://www.w3.org/2000/11/temp-xmlenc", "DataReference");

            for (int i = 0; i < n.getLength(); i++) {
                Node refNode = n.item(i);
                String uriString = null;

                uriString = ((Element) refNode).getAttribute("URI");

                referenced = rr.resolve(new URI(uriString));

                if (referenced != null) {
                    if (referenced.equals(element)) {
                        // found key reference for our data object
                        try {
                            // The element two levels above the DataReference is taken as the
                            // EncryptedKey; if it does not parse as one, the name is skipped.
                            referenced = (Element) refNode.getParentNode().getParentNode();
                            // enclosing EncryptedKey element

                            String s = new EncryptedKey(referenced).getKeyName();

                            if (!all.contains(s))
                                all.addElement(s);

                        }
                        catch (Exception e) {
                        }

                    }
                }

            }

            return all;
        }
        catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.12", e);
        }
    }

    byte[] getPlainText() {
        return plainText;
    }

    private Vector getChildrenByName(Element startNode, String namespaceUri, String localName) {
        NodeList children;
        Node child;
        Vector results = new Vector();

        // getElementsByTagNameNS returns all descendants in document order, so the parent check
        // keeps only direct children and ignores matching elements nested deeper.
        children = startNode.getElementsByTagNameNS(namespaceUri, localName);

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child.getParentNode().equals(startNode)) {
                results.addElement(child);
            }
        }

        return results;
    }

    String getDataId() {
        return dataId;
    }

    Encryptor getEncryptor() {
        return encryptor;
    }

    EncryptionMethodInfo getEncryptionMethod() {
        return encryptionMethod;
    }

    EncryptedKey[] getKeys() {
        return keyHandler.getEncryptedKeys();
    }

    /*
     * Return list of all embedded encrypted keys. Used to find keys from embedded keys
     */
    private NodeList getEncryptedKeyNodes() {

        NodeList children = null;

        try {
            // Unlike getChildrenByName, this searches all descendants, so EncryptedKey elements
            // nested anywhere inside the element count.
            children = element.getElementsByTagNameNS("http://www.w3.org/2000/11/temp-xmlenc", "EncryptedKey");
        }
        catch (Exception e) {
        }

        return children;

    }

    EncryptedDataSet getKeyHandler() {
        return keyHandler;
    }

    Decryptor getDecryptor() {
        return decryptor;
    }

    Element getElement() {
        return element;
    }

    private Node getSingleChild(Element e, String ns, String tag) throws EncryptionHandlerException {
        Vector children = getChildrenByName(e, ns, tag);
        if (children.size() != 1) {
            throw new EncryptedDataException("EncryptedData.11");
        }
        return (Node) children.firstElement();
    }

    // Get encrypted keys by reference from the KeyInfo.
    private EncryptedKey findKeyFromKeyReferences() throws EncryptedKeyException {
        Element referenced;
        EncryptedKeyReferenceElement ekr;
        ReferenceResolver resolver;
        EncryptedKey result = null;

        resolver = decryptor.getReferenceResolver();

        KeyReference[] keyReferences = keyInfo != null ? keyInfo.getReferences() : new KeyReference[0];

        // The decryptor's key table is checked first, so an EncryptedKey already built for the
        // resolved element is reused together with its data set.
        for (int i = 0; i < keyReferences.length; i++) {
            ekr = (EncryptedKeyReferenceElement) keyReferences[i];

            try {
                referenced = resolver.resolve(new URI(ekr.getUri()));
                result = (EncryptedKey) decryptor.getEncryptedKeyTable().get(referenced);
                if (result == null) {
                    result = new EncryptedKey(decryptor, referenced);
                }
                // Stops at the first reference that resolves; URI and resolver errors fall through
                // to the next reference.
                break;
            }
            catch (URIException e) {
                // invalid key reference URI
            }
            catch (ReferenceResolverException e) {
            }
        }

        return result;
    }

    private EncryptedKey findKeyFromDataReference() throws EncryptedKeyException {
        Element referenced;
        String uriString;
        ReferenceResolver resolver;
        EncryptedKey result = null;

        resolver = decryptor.getReferenceResolver();

        // lookup data reference elements of file
        NodeList n = decryptor.getDocument().getDocumentElement().getElementsByTagNameNS(
                "http://www.w3.org/2000/11/temp-xmlenc", "DataReference");

        // Scans every DataReference in the decryptor's document, not only those near this element,
        // and stops at the first one whose target is this element.
        for (int i = 0; i < n.getLength(); i++) {
            Node refNode = n.item(i);
            uriString = null;
            try {
                uriString = ((Element) refNode).getAttribute("URI");
                referenced = resolver.resolve(new URI(uriString));

                if (referenced != null) {
                    if (referenced.equals(element)) {
                        // found key reference for our data object
                        referenced = (Element) refNode.getParentNode().getParentNode();
                        // enclosing EncryptedKey element
                        result = (EncryptedKey) decryptor.getEncryptedKeyTable().get(referenced);
                        if (result == null) {
                            result = new EncryptedKey(decryptor, referenced);
                        }
                        break;
                    }
                }
            }
            catch (URIException e) {
                // invalid URI in DataReference
            }
            catch (ReferenceResolverException e2) {
            }
        }

        return result;

    }

    private EncryptedKey findKeyFromEmbeddedKey() throws EncryptedKeyException {
        Element referenced;
        EncryptedKey result = null;

        // check whether a key matches via embedded key
        NodeList embeddedKeys = getEncryptedKeyNodes();
        if (embeddedKeys.getLength() > 0) {
            // Takes the first embedded key in document order, reusing a table entry when one
            // exists; a resolver failure while building a key moves on to the next.
            for (int j = 0; j < embeddedKeys.getLength(); j++) {
                try {
                    referenced = (Element) embeddedKeys.item(j);
                    result = (EncryptedKey) decryptor.getEncryptedKeyTable().get(referenced);
                    if (result == null) {
                        result = new EncryptedKey(decryptor, referenced);
                    }

                    break;
                }
                catch (ReferenceResolverException e) {
                }
            }
        } // embedded keys
        return result;
    }

    private EncryptedKey findKey() throws EncryptedKeyException {
        EncryptedKey result = null;

        // Order matters: embedded keys win over KeyInfo references, which win over DataReferences
        // elsewhere in the document. The result is null only when all three find nothing.
        result = findKeyFromEmbeddedKey();
        if (result != null) {
            return result;
        }

        result = findKeyFromKeyReferences();
        if (result != null) {
            return result;
        }

        result = findKeyFromDataReference();
        if (result != null) {
            return result;
        }

        return null;
    }

    void decrypt2() throws ReferenceResolverException, EncryptedKeyException, EncryptedDataException {
        EncryptedKey result;

        if (hasPlainText()) {
            /* nothing to do, already decrypted */
            return;
        }

        result = findKey();

        // no key can be retrieved
        if (result == null) {
            // When no key is found from any source, the call fails with ReferenceResolver.03.
            throw new ReferenceResolverException("ReferenceResolver.03");
        }
        else
        // a key was successfully resolved
        if (result != null) {
            try {
                EncryptedDataSet set;
                // A key that is not yet in a set starts a new set for this object. A key already
                // in a set, for example one shared with another EncryptedData, adds this object to
                // that set, so both use the same algorithm instance.
                if (result.getDataSet() == null) {
                    keyHandler = new EncryptedDataSet(this);
                    keyHandler.addEncryptedKey(result);
                    set = keyHandler;
                }
                else {
                    // get from already existing list
                    set = result.getDataSet();
                    set.addEncryptedDataObject(this);
                    keyHandler = set;
                }
                // The shared algorithm is initialized with this key's bytes and this object's IV
                // right before decrypting, so each object decrypts with its own parameters. Any
                // exception here becomes EncryptedData.07.
                set.getAlgorithm().initDecrypt(result.getKeyBytes(), encryptionMethod.getDecodedIv());
                plainText = set.getAlgorithm().decrypt(cipherData.getBytes());

            }
            catch (Exception e) {
                throw new EncryptedDataException("EncryptedData.07", e);
            }
        }

    }

    void encrypt2() throws EncryptedDataException {

        // Returns at once if ciphertext already exists, so a second call does not encrypt again.
        if (hasCipherData())
            return;

        boolean isNodeList;
        byte[] contentData = null;
        Element node = element;

        // setContentType must have run first.
        if (type == null) {
            throw new EncryptedDataException("EncryptedData.03");
        }

        // The comparison ignores case. Only NodeList strips the outer tags; Element encrypts the
        // whole serialized element.
        isNodeList = type.equalsIgnoreCase(TYPE_NODELIST);
        try {
            // The .13 and .04 thrown inside this block are caught by the outer handler, so callers
            // see EncryptedData.05 with them as cause.
            if ((contentData = serializeContent(node, isNodeList)) != null) {
                byte[] encryptedContent;

                try {
                    // initEncrypt runs before the EncryptionMethodInfo is created from this object
                    // and before encrypt is called.
                    keyHandler.getAlgorithm().initEncrypt();
                    encryptionMethod = new EncryptionMethodInfo(this);
                    encryptedContent = keyHandler.getAlgorithm().encrypt(contentData);
                }
                catch (Exception e) {
                    throw new EncryptedDataException("EncryptedData.04", e);
                }
                // The Base64 bytes become a string through ISO-8859-1, the same charset
                // CipherValue.getBytes uses to turn the string back into bytes for decoding.
                cipherData = new CipherValue(encryptor.getDocument(), new String(Util.Base64Encode(encryptedContent),
                        IXSILConstants.JAVA_ENCODING_ISO88591_));
                return;
            }
            else {
                throw new EncryptedDataException("EncryptedData.13");
            }
        }
        catch (Exception e) {
            throw new EncryptedDataException("EncryptedData.05", e);
        }

    }

    private byte[] serializeContent(Element node, boolean isNodeList) throws UnsupportedEncodingException,
            DOMUtilsException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        serializeTo(node, output);

        if (!isNodeList) {
            return output.toByteArray();
        }

        // wipe out starting and ending tag

        String string = new String(output.toByteArray(), "UTF8");
        // For <a><b/>x</a>, first is 2 and last is 8, leaving <b/>x. For an empty element such as
        // <a/>, last (0) lies before first (3), so substring throws and null is returned.
        int first = string.indexOf(">");
        int last = string.lastIndexOf("<");
        String newString = null;

        try {
            newString = string.substring(first + 1, last);
        }
        catch (StringIndexOutOfBoundsException e) {
            return null;
        }

        return newString.toString().getBytes("UTF8");

    }

    /**
     * Fixed output: no indenting, preserved space, no XML declaration, UTF-8, "\n" line ends.
     * Changing any of these changes the bytes that get encrypted. Any failure becomes DOMUtils.03.
     */
    private void serializeTo(Element node, OutputStream output) throws DOMUtilsException {
        OutputFormat outputFormat = new OutputFormat();
        XMLSerializer xmlSerializer;

        try {
            outputFormat.setLineSeparator("\n");
            outputFormat.setIndenting(false);
            outputFormat.setPreserveSpace(true);
            outputFormat.setOmitXMLDeclaration(true);
            outputFormat.setEncoding("UTF-8");

            xmlSerializer = new XMLSerializer(new OutputStreamWriter(output, "UTF8"), outputFormat);
            xmlSerializer.serialize(node);
        }
        catch (Exception e) {
            throw new DOMUtilsException("DOMUtils.03", e);
        }
    }

    /**
     * construct object from an xml element, registered with the decryptor.
     */
    EncryptedData(Decryptor d, Element e) throws EncryptedDataException {
        finalized = false;
        this.decryptor = d;
        dataId = null;
        element = e;
        type = null;
        cipherData = null;
        plainText = null;
        /* add to decryptor's list of encrypted objects */
        decryptor.getEncryptedDataTable().put(e, this);
        // parse reads the element set above, and any failure in it propagates as EncryptedData.10.
        parse();
    }

    /**
     * create object from scratch for encryption.
     */
    EncryptedData(EncryptedDataSet dataSet, Element e) throws EncryptedDataException {
        finalized = false;
        this.encryptor = dataSet.getEncryptor();
        dataId = null;
        type = null;
        /* all other fields to null by default */
        cipherData = null;
        plainText = null;
        keyHandler = dataSet;
        /* add to encryptor's list of encrypted objects */
        encryptor.getEncryptedDataTable().put(e, this);
        element = e;
        /* add empty DigSig KeyInfo */
        keyInfo = new KeyInfoData(this);

        // assign an unique id
        while (true) {
            // Tries the base id plus the counter until setDataId accepts one, and a rejected id
            // just advances the shared counter. For example, with base ED and counter 3, if ED3 is
            // taken the object gets ED4 and the counter ends at 5.
            try {

                setDataId(encryptor.getEncryptedDataBaseID() + Integer.toString(idCounter++));

                break;
            }
            catch (EncryptedDataException e2) {
                // id reserved
            }
        }
    }

}
