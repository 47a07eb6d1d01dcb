package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the KeyProvider to provide
 * a dsig:KeyValue key.
 * Signers can use the <code>setVerifierKey()</code> method
 * to set the key for placing into the signature.
 * Verifiers can use the <code>getVerifierKey()</code> method
 * to obtain the key from the signature.
 */
public class KeyProviderImplKeyValue implements KeyProvider
{
  //-----------------------------------------------------------------
  //----------------------------------------------- PROTECTED FIELDS

  //----- to generate dsig:KeyValue
  protected Document signatureDOMDoc_;

  /**
   * Stores the verifier key.
   */
  protected Key verifierKey_;


  //-----------------------------------------------------------------
  //--------------------------------------------- PUBLIC CONSTRUCTORS

  /**
   * Default constructor.
   */
  public KeyProviderImplKeyValue()
    {
    } 

  /**
   * Constructor.
   * To get the <code>KeyInfo</code> content, it 
   * is necessary to specify the <code>signatureDOMDoc</code>
   * parameter.
   *
   * @param signatureDOMDoc
   *  Document object of the signature container document
   *  required to get the KeyInfo content.
   */
  public KeyProviderImplKeyValue(Document signatureDOMDoc)
    {
      // Only this constructor sets the document. With the default constructor,
      // getKeyInfoSubelements always throws KeyProvider.12, while reading a key through
      // setKeyInfoSubelements still works.
      Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");
      signatureDOMDoc_ = signatureDOMDoc;
    }

  //-----------------------------------------------------------------
  //------------------------------------------- PROTECTED CONSTANTS

  /**
   * RSA JCA algorithm identifier.
   */
  protected static final String RSA_JCA_ALGID_ = "RSA";

  /**
   * DSA JCA algorithm identifier.
   */
  protected static final String DSA_JCA_ALGID_ = "DSA";


  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void setVerifierKey(java.security.Key signatureKey)

  /**
   * Signers can use this method to set the
   * key for verifying that should be placed
   * into the signature.
   *
   * @param verifierKey
   *  The key for verifying that
   *  must be provided in the signature.
   *  Must be a public key.
   *  This key will be placed into the signature.
   */
  public void setVerifierKey(Key verifierKey)
    {
      // The condition passed is the rejection case. Anything other than an RSA or DSA public key
      // is refused, including null, which fails both instanceof tests.
      Utils.checkArgForCondition("verifierKey",
        !(verifierKey instanceof RSAPublicKey) &&
        !(verifierKey instanceof DSAPublicKey));
      verifierKey_ = verifierKey;
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public java.security.Key getVerifierKey() throws iaik.ixsil.exceptions.KeyProviderException

  /**
   * Returns the verifier key.
   * The key must be obtained from the KeyInfo content.
   *
   * @return
   *  The verifier key.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  <li> No verifier key available.
   *  </ul>
   *
   * @see KeyProvider#getVerifierKey
   */
  public Key getVerifierKey() throws KeyProviderException
    {
      // The key stays unset until setVerifierKey or setKeyInfoSubelements supplies one.
      // KeyProvider.01 lets the key manager move on to its next provider.
      if (verifierKey_ == null)
        throw new KeyProviderException("KeyProvider.01");
      return verifierKey_;
    }


  /**
   * Returns <code>null</code>: a <code>KeyValue</code> carries a bare key, no certificate.
   *
   * @see KeyProvider#getVerifierCertificate
   */
  public X509Certificate getVerifierCertificate()
    {
      return null;
    }


  /**
   * Does nothing: a <code>KeyValue</code> yields no certificate to clear.
   *
   * @see KeyProvider#clearVerifierCertificate
   */
  public void clearVerifierCertificate()
    {
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public org.w3c.dom.Element[] getKeyInfoSubelements() throws iaik.ixsil.exceptions.KeyProviderException

  /**
   * Returns the <code>dsig:KeyValue</code>
   * element that contains the key for verifying.
   *
   * @return
   *  The <code>dsig:KeyValue</code> element or
   *  an empty array, if no KeyInfo content.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  </ul>
   *
   * @see KeyProvider#getKeyInfoSubelements
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException
    {
      // The document is checked first, so a missing document fails even when no key is set.
      if (signatureDOMDoc_ == null)
        throw new KeyProviderException("KeyProvider.12");

      if (verifierKey_ != null)
        {
          Element keyValueElement = signatureDOMDoc_.
            createElementNS("http://www.w3.org/2000/09/xmldsig#",
                            "dsig:KeyValue");

          // Only RSA and DSA public keys are written out; any other key type reaches the runtime
          // exception below.
          if (verifierKey_ instanceof RSAPublicKey)
            {
              BigInteger exponent =
                ((RSAPublicKey)verifierKey_).getPublicExponent();
              BigInteger modulus = ((RSAPublicKey)verifierKey_).getModulus();
              
              // Children are written in the order the XML Signature schema requires: Modulus
              // before Exponent here, and P, Q, G, Y for DSA.
              Node domNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:RSAKeyValue");
              Node subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#","dsig:Modulus");
              subNode.appendChild(signatureDOMDoc_.
                createTextNode(new String(bigInteger2Base64(modulus))));
              domNode.appendChild(subNode);
              subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:Exponent");
              subNode.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(exponent))));
              domNode.appendChild(subNode);
              keyValueElement.appendChild(domNode);
            }
          else if (verifierKey_ instanceof DSAPublicKey)
            {
              BigInteger p =
                ((DSAPublicKey)verifierKey_).getParams().getP();
              BigInteger q =
                ((DSAPublicKey)verifierKey_).getParams().getQ();
              BigInteger g =
                ((DSAPublicKey)verifierKey_).getParams().getG();
              BigInteger y =
                ((DSAPublicKey)verifierKey_).getY();
              
              Node domNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:DSAKeyValue");
              Node subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:P");
              subNode.appendChild(signatureDOMDoc_.
                                  createTextNode(new String(bigInteger2Base64(p))));
              domNode.appendChild(subNode);
              subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:Q");
              subNode.appendChild(signatureDOMDoc_.
                                  createTextNode(new String(bigInteger2Base64(q))));
              domNode.appendChild(subNode);
              subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:G");
              subNode.appendChild(signatureDOMDoc_.
                                  createTextNode(new String(bigInteger2Base64(g))));
              domNode.appendChild(subNode);
              subNode = signatureDOMDoc_.
                createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                "dsig:Y");
              subNode.appendChild(signatureDOMDoc_.
                                  createTextNode(new String(bigInteger2Base64(y))));
              domNode.appendChild(subNode);
              keyValueElement.appendChild(domNode);
            }
          else
            throw new IXSILRuntimeException("IXSILRuntime.01");
          Element[] elements = new Element[1];
          elements[0] = keyValueElement;
          return elements;
        }
      else
        return new Element[0];
    }

  //-----------------------------------------------------------------
  //------------------------------------ IMPLEMENTED INTERFACE 
  //------------------------------------ public void setKeyInfoSubelements(org.w3c.dom.Element[] keyInfoSubelements) throws iaik.ixsil.exceptions.KeyProviderException

  /**
   * Sets the KeyInfo content.
   * That means sets the verifier key
   * that is available via <code>getVerifierKey()</code>.
   * The key is read from an RSA or DSA key value
   * child of the first <code>KeyInfo</code> subelement
   * in the <code>keyInfoSubelements</code>.
   *
   * @param keyInfoSubelements
   *  The <code>KeyInfo</code> subelements
   *  containing the KeyInfo content.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  <li> The <code>KeyInfo</code> subelement misses
   *       elements required to generate the key
   *       to be set.
   *  </ul>
   *
   * @see KeyProvider#setKeyInfoSubelements
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException
    {
      // At least one subelement is required. Only the first is examined; any further ones are
      // ignored.
      Utils.checkArgForNull(keyInfoSubelements,"keyValueSubelements");
      Utils.checkArgForCondition("keyValueSubelements",keyInfoSubelements.length < 1);

      // RSAKeyValue takes precedence: when the first subelement holds one, a DSAKeyValue beside it
      // is not read. When neither is present, the method returns without changing the current key.
      Element rsaKeyValueElement =
        DOMUtils.getChildElementByTagNameNS(
          keyInfoSubelements[0],"http://www.w3.org/2000/09/xmldsig#",
          "RSAKeyValue",1);
      if (rsaKeyValueElement != null)
        {
          byte[] reqBytes = getBase64DecodedText(getChildElement(
            rsaKeyValueElement,"Exponent"));
          // Signum 1 reads the decoded bytes as an unsigned big-endian magnitude, so the single
          // byte 0x80 gives 128, not -128.
          BigInteger exponent = new BigInteger(1,reqBytes);
          reqBytes = getBase64DecodedText(getChildElement(
            rsaKeyValueElement,"Modulus"));
          BigInteger modulus = new BigInteger(1,reqBytes);
          try
            {
              // A missing or undecodable Exponent or Modulus fails before this point with
              // KeyProvider.02, .03 or .04. Only key construction errors become KeyProvider.16.
              RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus,exponent);
              KeyFactory keyFactory =
                KeyFactory.getInstance(RSA_JCA_ALGID_);
              verifierKey_ = keyFactory.generatePublic(spec);
            }
          catch (Exception e)
            {
              throw new KeyProviderException(
                "KeyProvider.16",e);
            }
        }
      else
        {
          Element dsaKeyValueElement =
            DOMUtils.getChildElementByTagNameNS(
              keyInfoSubelements[0],"http://www.w3.org/2000/09/xmldsig#",
              "DSAKeyValue",1);
          if (dsaKeyValueElement != null)
            {
              byte[] reqBytes = getBase64DecodedText(getChildElement(
                dsaKeyValueElement,"P"));
              BigInteger p = new BigInteger(1,reqBytes);
              reqBytes = getBase64DecodedText(getChildElement(
                dsaKeyValueElement,"Q"));
              BigInteger q = new BigInteger(1,reqBytes);
              reqBytes = getBase64DecodedText(getChildElement(
                dsaKeyValueElement,"G"));
              BigInteger g = new BigInteger(1,reqBytes);
              reqBytes = getBase64DecodedText(getChildElement(
                dsaKeyValueElement,"Y"));
              BigInteger y = new BigInteger(1,reqBytes);
              try
                {
                  // The spec takes its arguments as (y, p, q, g), unlike the element order P, Q,
                  // G, Y.
                  DSAPublicKeySpec spec =
                    new DSAPublicKeySpec(y,p,q,g);
                  KeyFactory keyFactory =
                    KeyFactory.getInstance(DSA_JCA_ALGID_);
                  verifierKey_ = keyFactory.generatePublic(spec);
                }
              catch (Exception e)
                {
                  throw new KeyProviderException(
                    "KeyProvider.16",e);
                }
            }
        }
    }


  //-----------------------------------------------------------------
  //------------------------------------------ PROTECTED FUNCTIONS

  /**
   * Returns the first child element with
   * the specified <code>localName</code>
   * and the dsig namespace URI. 
   * Throws {@link iaik.ixsil.exceptions.KeyProviderException}
   * if no such child element.
   */
  protected Element getChildElement(Element parentElement,String localName)
     throws KeyProviderException
    {
       // Only elements in the dsig namespace match, and the first match (index 1) is used.
       Element element = DOMUtils.getChildElementByTagNameNS
        (parentElement,"http://www.w3.org/2000/09/xmldsig#",localName,1);
      if (element == null)
        {
          Object[] args = {localName,parentElement.getNodeName()};
          throw new KeyProviderException("KeyProvider.02",args);
        }
      return element;
    }
  
  /**
   * Returns the base64 decoded bytes of the child text
   * of the specified <code>elem</code> element.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> <code>elem</code> does not contain a Text child
   *  <li> <code>elem</code> text cannot be Base64 decoded
   *  </ul>
   */
  protected byte[] getBase64DecodedText(Element elem)
    throws KeyProviderException
    {
      // Only the first child is decoded, and it must be a Text node. A CDATA section, comment or
      // element in first place gives KeyProvider.03.
      Node textNode = elem.getFirstChild();
      if ((textNode == null) ||
          (textNode.getNodeType() != Node.TEXT_NODE))
        {
          Object[] args = {elem.getNodeName()};
          throw new KeyProviderException("KeyProvider.03",args);
        }
      try
        {
          // ISO-8859-1 maps each character to exactly one byte, so the ASCII Base64 text reaches
          // the decoder unchanged.
          return Utils.base64Decode(textNode.getNodeValue().
            getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
        }
      catch (Exception e)
        {
          Object[] args = {elem.getNodeName()};
          throw new KeyProviderException("KeyProvider.04",args);
        }
    }

  /**
   * Returns the <code>String</code> representation
   * of the Base64 encoded positive <code>BigInteger</code>
   * object.
   */
  protected String bigInteger2Base64(BigInteger bigPositiveInt)
    {
      // Zero and negative values are rejected; only positive magnitudes are encoded.
      Utils.checkArgForCondition("bigPositiveInt",bigPositiveInt.
                                 signum() != 1);
      //----- remove possible leading zero byte
      byte[] reqBytes = bigPositiveInt.toByteArray();
      // toByteArray adds a zero sign byte when the top bit is set. 128 becomes {0x00, 0x80} and is
      // trimmed to {0x80}, while 127 stays {0x7F}. A positive value carries at most one such byte.
      if (reqBytes[0] == 0)
        {
          byte[] tmpBytes = reqBytes;
          reqBytes = new byte[tmpBytes.length-1];
          System.arraycopy(tmpBytes,1,reqBytes,0,tmpBytes.length-1);
        }
      try
        {
          // ISO-8859-1 keeps one character per Base64 output byte.
          return new String(
            Utils.base64Encode(reqBytes),
            IXSILConstants.JAVA_ENCODING_ISO88591_);
        }
      catch (Exception e)
        {
          //----- should never reach here
          throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }

}
