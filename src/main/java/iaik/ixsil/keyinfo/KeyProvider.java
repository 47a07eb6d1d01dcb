package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.x509.X509Certificate;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * The <code>KeyProvider</code> interface must be implemented
 * for all supported <code>KeyInfo</code> subelement types.
 */
public interface KeyProvider
{

  //-----------------------------------------------------------------
  //------------------------------------------- INTERFACE METHODS

  /**
   * Returns the Key for verifying.
   * The Key must be a public key.
   *
   * @return
   *  The Key for verifying.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  <li> No verifier key available.
   *  </ul>
   */
  public Key getVerifierKey() throws KeyProviderException;


  //-----------------------------------------------------------------
  //------------------------------------------- INTERFACE METHODS

  /**
   * Returns the X.509 certificate for verifying
   * if the used certificate is of type
   * <code>iaik.x509.X509Certificate</code>.
   * Returns <code>null</code> if the used certificate
   * is of another type.
   *
   * @return
   *  The X.509 certificate for verifying or
   *  <code>null</code> if not of type <code>iaik.x509.X509Certificate</code>.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  <li> No verifier X.509 certificate available.
   *  </ul>
   */
  public X509Certificate getVerifierCertificate() throws KeyProviderException;


  //-----------------------------------------------------------------
  //------------------------------------------- INTERFACE METHODS

  /**
   * Clears the extracted verifier certificate
   * on the contrary to the certificate set by the application.
   * That means after calling this method 
   * <code>getVerifierCertificate()</code> will return <code>null</code>.
   */
  public void clearVerifierCertificate();


  //-----------------------------------------------------------------
  //------------------------------------------- INTERFACE METHODS

  /**
   * Returns the <code>KeyInfo</code> subelements
   * that contain the KeyInfo content.
   *
   * @return
   *  The array of <code>KeyInfo</code> subelements.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  </ul>
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException;


  //-----------------------------------------------------------------
  //------------------------------------------- INTERFACE METHODS

  /**
   * Sets the <code>KeyInfo</code> subelements
   * that contain the KeyInfo content.
   * 
   * @param keyInfoSubelements
   *  The array of <code>KeyInfo</code> subelements.
   *
   * @exception KeyProviderException
   *  <ul>
   *  <li> An error occurred.
   *  </ul>
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException;

}
