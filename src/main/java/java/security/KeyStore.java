package java.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.IaikSecurity;

/**
 * Class KeyStore.
 */
public class KeyStore {
  
  /**
   * The implementation of a KeyStoreSpi.
   */
  private KeyStoreSpi spi;

  /**
   * The used provider.
   */
  private Provider provider;
  
  /**
   * The used type.
   */
  private String type;

  /**
   * The security property naming the default keystore type.
   */
  private static final String TYPE_PROPERTY = "keystore.type";
  
  /**
   * Gets the default keystore type.
   * @return The current default keystore type
   */
  public final static String getDefaultType() {
	  // The property is read again on every call. This class does not cache it.
	  return  Security.getProperty(TYPE_PROPERTY);
  }
 
  /**
   * specifies if the KeyStore is already initialized.
   */
  private boolean initialized = false;
  
  /**
   * Loads the keystore.
   * engineLoad is only called if parameter stream is not null;
   * in either case the keystore is marked as initialized.
   *
   * @param stream the input stream, or null
   * @param password the password
   * @exception CertificateException
   * @exception NoSuchAlgorithmException
   * @exception IOException
   */
  public final void load(InputStream stream, char[] password) throws CertificateException, NoSuchAlgorithmException, IOException {
	  // Calling load(null, password) creates an empty keystore. The spi is never called, and the
	  // password is ignored.
	  if (stream != null) {
		  // If engineLoad throws, the flag below is not reached. A failed first load leaves the
		  // keystore unusable.
		  spi.engineLoad(stream, password);
	  }
	  
	  // even if there is no data to load
	  // we have to initialize
	  initialized = true;
  }
  
  /**
   * Stores this keystore to the given output stream, and protects its
   * integrity with the given password.
   * @param stream the output stream to which this keystore is written.
   * @param password the password to generate the keystore integrity check
   * @exception KeyStoreException if this operation fails.
   * @exception NoSuchAlgorithmException if the appropriate data integrity algorithm could not be found.
   * @exception CertificateException if any of the certificates included in the keystore data could not be stored.
   * @exception IOException
   */
  public final void store(OutputStream stream, char[] password) 
    throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    // Every entry method repeats this guard, so load must be called first, even for a new empty
    // store. Only getType, getProvider and getDefaultType work before load.
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    
    // The stream and password go to the spi as given. Null handling is up to the spi.
    spi.engineStore(stream, password);
  }
  
  /**
   * Returns the (alias) name of the first keystore entry whose certificate matches the given certificate.
   * @param cert the certificate to match with.
   * @return the alias name of the first entry with matching certificate, or null if no such entry exists in this keystore.
   * @exception KeyStoreException
   */
  public final String getCertificateAlias(java.security.cert.Certificate cert) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    // If the certificate matches no entry, the spi is expected to return null rather than throw.
    return spi.engineGetCertificateAlias(cert);
  }
  
  /**
   * Returns true if the entry identified by the given alias is a certificate entry.
   * @param alias the alias name.
   * @return true if the entry identified by the given alias is a trusted certificate entry, false otherwise.
   * @exception KeyStoreException
   */
  public final boolean isCertificateEntry(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineIsCertificateEntry(alias);
  }

  /**
   * Returns true if the entry identified by the given alias is a key entry.
   * @param alias the alias name.
   * @return true if the entry identified by the given alias is a key-related, false otherwise.
   * @exception KeyStoreException
   */
  public final boolean isKeyEntry(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineIsKeyEntry(alias);
  }

  /**
   * Returns the number of entries in this keystore.
   * @return the number of entries in this keystore.
   */
  public final int size() throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    // Even the entry count needs a prior load, including an empty one.
    return spi.engineSize();
  }

  /**
   * Checks if the given alias exists in this keystore.
   * @param alias the alias name
   * @return true if the alias exists, false otherwise.
   * @exception KeyStoreException
   */
  public final boolean containsAlias(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineContainsAlias(alias);
  }
  
  /**
   * Returns an enumeration over the aliases in this keystore.
   * @return an enumeration over the aliases in this keystore.
   * @exception KeyStoreException
   */
  public final Enumeration aliases() throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineAliases();
  }
  
  /**
   * Deletes the entry identified by the given alias from this keystore.
   * @param alias the alias name
   * @exception KeyStoreException
   */
  public final void deleteEntry(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    // What happens with an unknown alias is left to the spi.
    spi.engineDeleteEntry(alias);
  }
  
  /**
   * Assigns the given certificate to the given alias.
   * @param alias the alias name
   * @param cert the certificate
   * @exception KeyStoreException
   */
  public final void setCertificateEntry(String alias, java.security.cert.Certificate cert) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    spi.engineSetCertificateEntry(alias, cert);
  }
  
  /**
   * Assigns the given (already protected) key to the given alias.
   * @param alias the alias name
   * @param key the key to be associated with the alias
   * @param chain the certificate chain for the corresponding public key
   * @exception KeyStoreException if this operation fails.
   */
  public final void setKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) throws KeyStoreException {
    // This overload takes key bytes already protected by the caller, so no password is passed on.
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    spi.engineSetKeyEntry(alias, key, chain);
  }

  /**
   * Assigns the given key to the given alias, protecting it with the given password.
   * @param alias the alias name
   * @param key the key to be associated with the alias
   * @param password the password to protect the key
   * @param chain the certificate chain for the corresponding public key
   * @exception KeyStoreException
   */
  public final void setKeyEntry(String alias, Key key, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    // Here the spi does the protection with the given password.
    spi.engineSetKeyEntry(alias, key, password, chain);
  }

  /**
   * Returns the creation date of the entry identified by the given alias.
   * @param alias the alias name
   * @return the creation date of this entry, or null if the given alias does not exist
   * @exception KeyStoreException
   */
  public final Date getCreationDate(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineGetCreationDate(alias);
  }

  /**
   * Returns the certificate associated with the given alias.
   * @param alias the alias name
   * @return the certificate, or null if the given alias does not exist or does not contain a certificate.
   */
  public final java.security.cert.Certificate getCertificate(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineGetCertificate(alias);
  }
  
  /**
   * Returns the certificate chain associated with the given alias.
   * @param alias the alias name
   * @return the certificate chain (ordered with the user's certificate first and the root certificate authority last), or null if the given alias does not exist or does not contain a certificate chain.
   * @exception KeyStoreException
   */
  public final java.security.cert.Certificate[] getCertificateChain(String alias) throws KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    return spi.engineGetCertificateChain(alias);
  }
  
  /**
   * Returns the key associated with the given alias, using the given password to recover it.
   * @param alias the alias name
   * @param password the password for recovering the key
   * @return the requested key, or null if the given alias does not exist or does not identify a key-related entry.
   * @exception NoSuchAlgorithmException if the algorithm for recovering the key cannot be found
   * @exception UnrecoverableKeyException if the key cannot be recovered (e.g., the given password is wrong).
   * @exception KeyStoreException
   */
  public final Key getKey(String alias, char[] password) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    if (!initialized) {
      throw new KeyStoreException("Uninitialized keystore"); 
    }
    // A wrong password shows up as UnrecoverableKeyException from the spi, not from this guard.
    return spi.engineGetKey(alias, password);
  }
  
  /**
   * Getter for the parameter <tt>type</tt>.
   * @return The current type of this keystore
   */
  public final String getType() {
	  return type;
  }

  /**
   * Getter for the parameter <tt>provider</tt>.
   * @return The used provider of this keystore
   */
  public final Provider getProvider() {
	  return provider;
  }

  /** 
   * Returns a KeyStore object using the specified type and provider.
   * @param type the keystore type.
   * @param provider the name of the provider.
   * @return the new KeyStore object.
   * @exception NoSuchProviderException if a provider with the specified name is not registered in the security provider list.
   * @exception KeyStoreException if the specified type is not available from the specified provider.
   */
  public static final KeyStore getInstance(String type, String provider) throws NoSuchProviderException, KeyStoreException {
    // The constructor is outside the try, so only getImplementation's NoSuchAlgorithmException is
    // translated below. A NoSuchProviderException reaches the caller unchanged.
    IaikSecurity security = new IaikSecurity(type, "KeyStore", provider);
    try {
      // An implementation that is not a KeyStoreSpi fails with ClassCastException rather than
      // KeyStoreException.
      KeyStoreSpi engine = (KeyStoreSpi) security.getImplementation();
      return new KeyStore(engine, security.getProvider(), type);
    } catch (NoSuchAlgorithmException ex) {
      // A missing type is reported as KeyStoreException to match the declared exceptions. The
      // original exception is dropped.
      throw new KeyStoreException("No such type!");
    }
  }
  
  /** 
   * Returns a KeyStore object using the specified type.
   * @param type the keystore type.
   * @return the new KeyStore object.
   * @exception KeyStoreException if the specified type is not available.
   */
  public static final KeyStore getInstance(String type) throws KeyStoreException {
    try {
      // The String cast selects the two-argument overload with a null provider name.
      return getInstance(type, (String) null);
    } catch (NoSuchProviderException pex) {
      // The provider failure becomes a KeyStoreException without a message.
      throw new KeyStoreException();
    }
  }
  
  // Creates a new instance of KeyStore.
  protected KeyStore(KeyStoreSpi spi, Provider provider, String type) {
	  // A new instance starts uninitialized, and all entry methods throw until load has run.
	  this.spi = spi;
	  this.provider = provider;
	  this.type = type;
  }
  
}
