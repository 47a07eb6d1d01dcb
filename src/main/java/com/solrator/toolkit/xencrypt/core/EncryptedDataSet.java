/*
 * Groups data items that share one symmetric algorithm instance with the recipient keys that carry
 * it, in either an encrypting mode (built from an Encryptor) or a decrypting mode (built from one
 * parsed EncryptedData). When encrypting, callers add DOM elements and recipient certificates
 * first, then call decrypt() once, which encrypts each pending item, swaps it into the document
 * and appends the recipient key elements. Both the Encryptor's data-set list and its
 * element-to-EncryptedData table are shared with this class and updated as items change. Once
 * decrypt() has finished, the guarded add methods refuse further changes.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;

import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EncryptedDataSet represents a member of a group of encrypted data objects as well as the set of recipients.
 * An encrypted key list is a user settable list of all the recipients for whom the data is encrypted for.
 */
class EncryptedDataSet
{
    // The algorithm (ie. symmetrical cipher).

    private EncryptionAlgorithm algorithm;

    // A list of encrypted keys which will be used to encrypt the data.

    private Vector encryptedKeys;

    // A list of EncryptedData object associated with this data set.

    private Vector encryptedData;

    private Decryptor decryptor;

    private Encryptor encryptor;

    private boolean decrypted;

    /*
     * Build the elements of all encrypted keys in the data set.
     */

    private Element[] buildElements()
    {
        Element[] e = new Element[encryptedKeys.size()];
        int i;
        for(i = 0; i < e.length; i++)
        {
            EncryptedKey ek = (EncryptedKey)encryptedKeys.elementAt(i);
            e[i] = ek.buildElement();
        }
        return e;
    }

    /**
     * Delegates to the encryptor's trust manager; addRecipient checks that the manager is non-null
     * before calling this.
     */
    private boolean isTrusted2(X509Certificate certificate) throws X509TrustManagerException, UserNotLoggedInException
    {
        return encryptor.getTrustmanager().isTrusted(certificate);
    }

    Encryptor getEncryptor()
    {
        return encryptor;
    }

    boolean isDecrypted()
    {
        return decrypted;
    }

    byte[] getEncodedAlgorithm()
    {
        return algorithm.getEncoded();
    }

    EncryptionAlgorithm getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Copies into a fresh array, so callers can reorder or overwrite the result without touching
     * the set's list.
     */
    EncryptedKey[] getEncryptedKeys()
    {
        EncryptedKey[] e = new EncryptedKey[encryptedKeys.size()];
        for(int i = 0; i < encryptedKeys.size(); i++)
        {
            e[i] = (EncryptedKey)encryptedKeys.elementAt(i);
        }
        return e;
    }

    /**
     * Returns the live Vector, not a copy; elements added through it skip the duplicate checks in
     * addRecipient and addEncryptedKey.
     */
    Vector getEncryptedKeyList()
    {
        return encryptedKeys;
    }

    EncryptedData[] getEncryptedDataArray()
    {
        EncryptedData[] e = new EncryptedData[encryptedData.size()];
        for(int i = 0; i < encryptedData.size(); i++)
        {
            e[i] = (EncryptedData)encryptedData.elementAt(i);
        }
        return e;
    }

    /**
     * The id is parsed on every pass, and a URIException is swallowed, so an unparsable id yields
     * null. Matching compares each item's data id with the reference part of the parsed URI, and
     * the first match wins.
     */
    EncryptedData findEncryptedData(String dataId)
    {
        EncryptedData[] e = getEncryptedDataArray();
        for(int i = 0; i < e.length; i++)
        {
            try
            {
                URI uri = new URI(dataId);
                if (e[i].getDataId().equals(uri.getReference()))
                    return e[i];
            }
            catch (URIException ex) {}
        }
        return null;
    }

    /**
     * Despite the name, this encrypts every item not yet finalized and replaces its DOM node. It
     * returns early, leaving decrypted false, when there are no recipient keys or no data. Any
     * failure is wrapped as EncryptedDataSet.09, and decrypted stays false.
     */
    void decrypt() throws EncryptedDataException
    {
        if (decrypted)
            return;
       	if (encryptedKeys.isEmpty())
            return;
        if (encryptedData.isEmpty())
            return;

        try
        {
            Element replacement;
            Node replaceTarget;
            EncryptedData ed;

	           Enumeration enumeration = encryptedData.elements();
            while (enumeration.hasMoreElements() == true)
            {
	           	ed = (EncryptedData)enumeration.nextElement();
		      	 // Items finalized on an earlier pass are skipped, so a retried call does not
		      	 // encrypt them twice.
		      	 if (ed.isFinalized())
		       		continue;

		       	ed.encrypt2();
                replaceTarget = ed.getElement();
                // replaceTarget must be read before buildElement, because afterwards ed reports
                // its new element.
                replacement = ed.buildElement();

                // The encrypted data table is re-keyed from the old element to the element ed now reports.
                encryptor.getEncryptedDataTable().remove(replaceTarget);
                encryptor.getEncryptedDataTable().put(ed.getElement(), ed);

                // For a NodeList item, the original element stays in the tree and only its content
                // is replaced by the encrypted element. Otherwise the whole element is swapped in
                // its parent.
                if (ed.getType() == "NodeList")
                {
                    // remove ALL children and set the new child.

                    while (replaceTarget.hasChildNodes())
                        replaceTarget.removeChild(replaceTarget.getChildNodes().item(0));

                    replaceTarget.appendChild(replacement);
                }
                else
                {
                    replaceTarget.getParentNode().replaceChild(replacement, replaceTarget);
                }
                ed.markFinalized();
            }

            // A set with more than one item gets its key elements appended to the root element;
            // with exactly one item, nothing is appended here.
            if (encryptedData.size() != 1)
            {
                // append all the new encrypted keys to the document...
                appendEncryptedKeys(encryptor.getDocument().getDocumentElement());
            }
        }
        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.09",ex);
        }
        decrypted = true;
    }


    /**
     * EncryptedKey.appendTo adds nothing for a key whose element already exists, so calling this
     * twice does not duplicate keys.
     */
    void appendEncryptedKeys(Element documentElement)
    {
        // Append the elements of all encrypted keys to the given element.

        Enumeration enumeration = encryptedKeys.elements();

       	while(enumeration.hasMoreElements())
        {
            EncryptedKey ek = (EncryptedKey)enumeration.nextElement();
            ek.appendTo( documentElement );
        }
    }

    /**
     * A certificate already held by a key is ignored without error. Any failure in the trust
     * check, including an untrusted certificate, surfaces as EncryptedDataSet.10. The key joins
     * the list only after setCertificate has encrypted the data set's key for it.
     */
    void addRecipient(X509Certificate certificate) throws EncryptedDataException
    {
        if (decrypted)
            throw new EncryptedDataException("EncryptedDataSet.06");
        if (certificate == null)
            throw new EncryptedDataException("EncryptedDataSet.07");
        for(int i = 0; i < encryptedKeys.size(); i++)
        {
            if (((EncryptedKey)encryptedKeys.elementAt(i)).getCertificate().equals(certificate))
                return;
        }
        if (encryptor.getTrustmanager() == null)
            throw new EncryptedDataException("EncryptedDataSet.08");
        try
        {
            if (!isTrusted2(certificate))
                throw new EncryptedDataException("EncryptedDataSet.03");
        }
        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.10", ex);
        }

        try
        {
            EncryptedKey ek = new EncryptedKey(this);
            ek.setCertificate(certificate);
            encryptedKeys.addElement(ek);
        }

        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.03",ex);
        }
    }

    /**
     * Membership uses equals, and the back-link to this set is set only when the key is newly
     * added.
     */
    void addEncryptedKey(EncryptedKey encryptedKey)
    {
        if (encryptedKeys.contains(encryptedKey))
            return;
        else
            encryptedKeys.addElement( encryptedKey );
        encryptedKey.setDataSet( this );
    }

    void addEncryptedDataObject(EncryptedData ed)
    {
        if (encryptedData.contains(ed))
            return;
        encryptedData.addElement(ed);
    }

    /**
     * Uses the encryptor's table to detect elements already handled. Re-adding to this same set is
     * a no-op, and an element owned by another set is refused. A table entry with no owning set is
     * replaced by a new EncryptedData.
     */
    void addEncryptedDataElement(Element element) throws EncryptedDataException
    {
        if (decrypted)
            throw new EncryptedDataException("EncryptedDataSet.05");
        EncryptedData ed = null;
        ed = (EncryptedData)encryptor.getEncryptedDataTable().get( element );
        if (ed != null)
        {
            EncryptedDataSet parentDataSet = ed.getKeyHandler();
            if (parentDataSet != null)
            {
                if (parentDataSet.equals(this))
                    return;
                // For now, we will not support moving of already encrypted data items.
                throw new EncryptedDataException("EncryptedDataSet.04");
            }
        }
        try
        {
            ed = new EncryptedData(this, element);
            encryptedData.addElement(ed);
        }
        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.02" ,ex);
        }
    }

    /**
     * The symmetric algorithm comes from the encryptor's configured URI. The set registers itself
     * in the encryptor's data-set list only after the algorithm is created and initialised, so a
     * failure leaves no half-built set behind.
     */
    EncryptedDataSet(Encryptor encryptor) throws EncryptedDataException
    {
        encryptedKeys = new Vector();
        encryptedData = new  Vector();

        decrypted = false;

        this.encryptor = encryptor;

        String algorithmUri = this.encryptor.getSymmetricAlgorithm();

        try
        {
            // Now we have the URI that specifies what to use, lets create the object
            // which will hold it...

            URI uri = new URI(algorithmUri);
            EncryptionAlgorithmFactory factory = EncryptionAlgorithmFactory.createFactory();
            this.algorithm = factory.createEncryptionAlgorithm(uri);

            // Now we generate a symmetric key.

            algorithm.initEncrypt();
        }
        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.01",ex);
        }
        this.encryptor.getDataSets().addElement(this);
    }

    /**
     * Decrypting mode: the algorithm is created from the parsed item's EncryptionMethod, and
     * initEncrypt is not called. The encryptor field stays null, so getEncryptor returns null. The
     * given item is the set's only data at construction.
     */
    EncryptedDataSet(EncryptedData ed) throws EncryptedDataException
    {
        encryptedKeys = new Vector();
        encryptedData = new  Vector();

        decrypted = false;

        String algorithmUri = ed.getEncryptionMethod().getAlgorithmUri();

        try
        {
            // Now we have the URI that specifies what to use, lets create the object
            // which will hold it...

            URI uri = new URI(algorithmUri);
            EncryptionAlgorithmFactory factory = EncryptionAlgorithmFactory.createFactory();
            algorithm = factory.createEncryptionAlgorithm(uri);
        }
        catch(Exception ex)
        {
            throw new EncryptedDataException("EncryptedDataSet.01",ex);
        }

        decryptor = ed.getDecryptor();
        decryptor.getDataSets().addElement(this);
        encryptedData.addElement(ed);
    }
}
