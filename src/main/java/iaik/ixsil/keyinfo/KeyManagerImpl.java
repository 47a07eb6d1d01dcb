package iaik.ixsil.keyinfo;

import com.brabetix.runtime.ClassResolver;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Standard implementation of the KeyManager interface
 * (for both signers and verifiers).
 */
public class KeyManagerImpl implements SignerKeyManager, VerifierKeyManager
{
  //-----------------------------------------------------------------
  //----------------------------------------------- PROTECTED FIELDS

  /**
   * Stores the signature container document.
   */
  protected Document signatureDOMDoc_;

  /**
   * Stores the set of key providers
   * managed by this key manager.
   * Vector of KeyProvider objects.
   */
  protected Vector keyProviders_ = new Vector();

  /**
   * Stores the id of this <code>KeyInfo</code> subelement.
   */
  protected String id_;


  //-----------------------------------------------------------------
  //--------------------------------------------- PUBLIC CONSTRUCTORS

  /**
   * Constructor.
   *
   * @param signatureDOMDoc 
   *  The <code>Document</code> object of the signature container
   *  document.
   */
  public KeyManagerImpl(Document signatureDOMDoc)
    {
      this();
      Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");
      signatureDOMDoc_ = signatureDOMDoc;

    }

  /**
   * Constructor.
   */
  public KeyManagerImpl()
    {
    }



  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public org.w3c.dom.Element getKeyInfo()
  //------------------------------------ throws iaik.ixsil.exceptions.KeyManagerException

  /**
   * Returns the <code>KeyInfo</code> element that contains
   * all the <code>KeyInfo</code> content of the key providers.
   * 
   * @return
   *  The <code>KeyInfo</code> element
   *  (a dsig:KeyInfo element).
   *
   * @exception KeyManagerException
   *  <ul>
   *  <li> An error occurred.
   *  </ul>
   *
   * @see KeyManager#getKeyInfo
   */
  public Element getKeyInfo() throws KeyManagerException
    {
      // Declared outside the try so the catch can report which provider failed. Needs the document
      // given to the document constructor; the no-argument constructor leaves it unset.
      int i = 0;
      try
        {
          Element kiElement = signatureDOMDoc_.
            createElementNS("http://www.w3.org/2000/09/xmldsig#",
                            "dsig:KeyInfo");

          //----- set id
          if (id_ != null)
            kiElement.setAttributeNS(null,
                                     "Id",
                                     id_);

          // Providers are visited in the order they were added, so their subelements appear in the
          // KeyInfo in that order.
          for (i=0; i<keyProviders_.size(); i++)
            {
              Element[] elems =
                ((KeyProvider)keyProviders_.get(i)).
                getKeyInfoSubelements();
              for (int j=0; j<elems.length; j++)
                kiElement.appendChild(elems[j]);
            }

          // Providers with no content return empty arrays, so an element with no children means
          // nothing to publish, and null is returned instead of an empty KeyInfo.
          if (kiElement.getChildNodes().getLength() == 0)
            return null; //----- no KeyInfo content
          return kiElement;
        } 
      catch (KeyProviderException e)
        {
          // The reported position is one-based: a failure in the first provider (i = 0) is
          // reported as 1.
          Object[] args = {new Integer(i+1)};
          throw new KeyManagerException("KeyManager.05",args,e);
        }
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public String getId()

  /**
   * Returns the Id attribute of the 
   * <code>KeyInfo</code> element.
   * 
   * @return
   *  The Id value or <code>null</code>
   *  if the <code>KeyInfo</code> element
   *  contains no Id attribute.
   *
   * @see KeyManager#getId
   */
  public String getId()
    {
      return id_;
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void setId(String id)

  /**
   * Sets the Id of the <code>KeyInfo</code>
   * element.
   *
   * @param id
   *  The Id value. <code>null</code>
   *  removes the Id attribute.
   *
   * @see KeyManager#setId
   */
  public void setId(String id)
    {
      id_ = id;
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void setKeyInfo(org.w3c.dom.Element keyInfo)
  //------------------------------------ throws iaik.ixsil.exceptions.KeyManagerException

  /**
   * Sets the <code>KeyInfo</code> element that contains
   * the sub elements that define the key to use for
   * verifying.
   * 
   * @param keyInfo
   *  The <code>KeyInfo</code> element
   *  (a dsig:KeyInfo element).
   *
   * @exception KeyManagerException
   *  <ul>
   *  <li> A key provider cannot be instantiated.
   *  </ul>
   *
   * @see VerifierKeyManager#setKeyInfo
   */
  public void setKeyInfo(Element keyInfo) throws KeyManagerException
    {
      try
        {
          // getAttributeNS yields an empty string, not null, when the attribute is absent; that
          // case is turned into null so getId and getKeyInfo treat it as unset.
          String id = keyInfo.getAttributeNS(null,
                                        "Id");
          if ( "".equals(id) )
            id = null; //----- no Id attribute
          id_ = id;

          // Configured names are probed as Subelement.01, Subelement.02, ... until one is not
          // configured. Their order sets the preference among subelement types.
          int i = 1;
          for (;;)
            {
              String qName = getSubelementName(i++);
              if (qName == null)
                break; //----- all subelement names checked

              String nameURI = qName.substring(0,qName.lastIndexOf(':'));
              String localName = qName.substring(qName.lastIndexOf(':')+1);
              Element element = DOMUtils.getChildElementByTagNameNS(
                keyInfo,nameURI,localName,1);
              if (element == null)
                continue; //----- no such element

              // A subelement type that is present but has no provider class configured aborts with
              // KeyManager.01 rather than trying the next type.
              String className = IXSILInit.getKeyManagerProperty(qName);
              if (className == null)
                {
                  Object[] args = {qName};
                  throw new KeyManagerException("KeyManager.01",args);
                }

              Vector elements = new Vector();
              // Occurrence 1 was found above, so the scan continues from 2. Every match of the
              // same name goes to one provider, in document order.
              int j = 2;
              for (;;)
                {
                  elements.add(element);
                  element = DOMUtils.getChildElementByTagNameNS(
                    keyInfo,nameURI,localName,j++);
                  if (element == null)
                    break;
                }

              // The provider class needs a public no-argument constructor. Loading, instantiation
              // or cast failures, like provider errors, are wrapped as KeyManager.02.
              KeyProvider kp = (KeyProvider)
                (ClassResolver.loadClass(className).newInstance());
              Element[] keyInfoSubelements = new Element[elements.size()];
              for (int k=0; k<elements.size(); k++)
                keyInfoSubelements[k] = (Element)elements.get(k);
              kp.setKeyInfoSubelements(keyInfoSubelements);
              // Added after any providers already present; earlier ones are not cleared.
              keyProviders_.add(kp);
              break; //----- only the first subelement type found is used
            }
        }
      catch (Exception e)
        {
          // KeyManager.01 thrown inside the try passes through unchanged instead of being wrapped
          // again.
          if (e instanceof KeyManagerException)
            throw (KeyManagerException) e;
          throw new KeyManagerException("KeyManager.02",e);
        }
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public java.security.Key getVerifierKey()
  //------------------------------------ throws iaik.ixsil.exceptions.KeyManagerException

  /**
   * Returns the Key for verifying.
   * The Key must be a public key.
   *
   * @return
   *  The Key for verifying.
   *
   * @exception KeyManagerException
   *  <ul>
   *  <li> An error occurred.
   *  </ul>
   *
   * @see VerifierKeyManager#getVerifierKey
   */
  public Key getVerifierKey() throws KeyManagerException
    {
      // No provider at all gives KeyManager.03; providers that all fail give KeyManager.04.
      if (keyProviders_.size() == 0)
        throw new KeyManagerException("KeyManager.03");
      
      // The first provider that returns without throwing wins, so addition order decides which key
      // is used. Any exception from a provider moves on to the next one.
      for (int i=0; i<keyProviders_.size(); i++)
        {
          try
            {
              return ((KeyProvider)keyProviders_.
                      get(i)).getVerifierKey();
            }
          catch (Exception e)
            {
              //----- try next
            }
        }
      throw new KeyManagerException("KeyManager.04");
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public iaik.ixsil.keyinfo.KeyProvider[] getKeyProviders()

  /**
   * Returns  the set of key providers.
   *
   * @return
   *  The set of key providers or
   *  <code>null</code> if empty.
   *
   * @see KeyManager#getKeyProviders
   */
  public KeyProvider[] getKeyProviders()
    {
      // An empty set gives null, not a zero-length array. The returned array is new, so changing
      // it leaves this manager's set as it is.
      if (keyProviders_.size() == 0)
        return null;
      KeyProvider[] providers =
        new KeyProvider[keyProviders_.size()];
      for (int i=0; i<keyProviders_.size(); i++)
        providers[i] = (KeyProvider)keyProviders_.get(i);
      return providers;
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void addKeyProvider(iaik.ixsil.keyinfo.KeyProvider keyProvider)

  /**
   * Adds the specified key provider
   * to this key manager.
   *
   * @param keyProvider
   *  The key provider to add.
   *
   * @see KeyManager#addKeyProvider
   */
  public void addKeyProvider(KeyProvider keyProvider)
    {
      Utils.checkArgForNull(keyProvider,"keyProvider");
      // The same provider may be added more than once.
      keyProviders_.add(keyProvider);
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void removeKeyProvider(iaik.ixsil.keyinfo.KeyProvider keyProvider)

  /**
   * Remove the specified key provider
   * from this key manager.
   *
   * @param keyProvider
   *  The key provider to remove.
   *
   * @see KeyManager#removeKeyProvider
   */
  public void removeKeyProvider(KeyProvider keyProvider)
    {
      Utils.checkArgForNull(keyProvider,"keyProvider");
      // Vector.remove drops only the first element equal to the argument; removing a provider that
      // is absent does nothing.
      keyProviders_.remove(keyProvider);
    }

  //-----------------------------------------------------------------
  //------------------------------------------ PROTECTED FUNCTIONS

  /**
   * Returns the configured
   * QName of the <code>number</code>-th 
   * <code>KeyInfo</code> subelement.
   * Returns <code>null</code> if there are no more
   * subelement names to check.
   */
  protected String getSubelementName(int number) 
    throws InitException
    {
      //----- format "Subelement.00"
      NumberFormat intFormat = new DecimalFormat("00");
      // The "00" pattern pads to at least two digits: 1 gives "Subelement.01", 10 gives
      // "Subelement.10", 100 gives "Subelement.100".
      String key = "Subelement."+intFormat.format(number);
      return IXSILInit.getKeyManagerProperty(key);
    }


}
