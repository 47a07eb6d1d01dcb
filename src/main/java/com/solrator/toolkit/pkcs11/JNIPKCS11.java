/*
 * Wraps a Cryptoki module so the toolkit can store, find and use its objects on a token through
 * plain strings, byte arrays and handles. Templates are built by template, labelled and the key
 * helpers, then passed to find, findOne or create. Each Cryptoki.Failure is turned into a
 * UserFatalException by failed; login alone maps the already-logged-in code to its own exception.
 * Callers own the session handles: they open one, log in where private objects or keys are needed,
 * and pass it to every call. Signing and decryption need the matching init call on the same
 * session before sign or decrypt.
 */
package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;

import java.util.Hashtable;

/**
 * The toolkit's bridge to a PKCS#11 library. It keeps the toolkit's objects on the token:
 * certificates, strings and byte arrays are found by label (strings and byte arrays are data
 * objects, private ones only after login), the signing key is the private key labelled
 * "Signing Key" (one being replaced is labelled "DELETE THIS") and decryption keys are the
 * private keys that decrypt, named by their key id, the history name of their certificate.
 * Mechanisms are given as key types: 0 for RSA PKCS#1, 1 for DSA. Every failure of the library
 * is reported as UserFatalException.
 */
public class JNIPKCS11
{
  /**
   * Label of the current signing key; each method here that generates or stores a signing key
   * gives it this label.
   */
  static final String SIGNING_KEY = "Signing Key";
  /**
   * Only read here, by getOldSigningKeyHandle; setNewLabel is the one method in this class that
   * can give this label to a key.
   */
  static final String OLD_SIGNING_KEY = "DELETE THIS";

  /**
   * The only state of the class, so one instance can serve any number of sessions and slots.
   */
  private final Cryptoki module;

  /**
   * Package-private: instances come from PKCS11LibraryConnection, with the module it loaded or
   * reused.
   */
  JNIPKCS11(Cryptoki module)
  {
    this.module = module;
  }

  /**
   * Exposes the raw module for calls this class does not wrap, such as PKCS11Information reading
   * token information.
   */
  Cryptoki getModule()
  {
    return module;
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw failed(...) and each
   * catch visibly ends in a throw; the message keeps the Failure's text, which already ends with
   * the hex return code.
   */
  private static UserFatalException failed(String what, Cryptoki.Failure f)
  {
    return new UserFatalException(what + " failed: " + f.getMessage());
  }

  /**
   * A new Hashtable on each call, so callers may add entries freely; each further put narrows what
   * find matches or adds to what create stores.
   */
  private static Hashtable template(long objectClass)
  {
    Hashtable t = new Hashtable();
    t.put(new Long(Cryptoki.CKA_CLASS), new Long(objectClass));
    return t;
  }

  private static Hashtable labelled(long objectClass, String label)
  {
    Hashtable t = template(objectClass);
    t.put(new Long(Cryptoki.CKA_LABEL), label);
    return t;
  }

  private long[] find(long session, Hashtable template) throws UserFatalException
  {
    try {
      return module.findObjects(session, template);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Searching the token", f);
    }
  }

  /**
   * When several objects fit, the first one the library lists is returned, so duplicate labels
   * give no error; an empty result throws, e.g. "No signing key found on the token!".
   */
  private long findOne(long session, Hashtable template, String what) throws UserFatalException
  {
    long[] found = find(session, template);
    if (found.length == 0)
      throw new UserFatalException("No " + what + " found on the token!");
    return found[0];
  }

  /**
   * The value's type follows the Cryptoki template rules, so callers cast it, e.g. to byte[] for
   * CKA_VALUE or CKA_ID.
   */
  private Object attribute(long session, long object, long type) throws UserFatalException
  {
    try {
      return module.getAttributeValue(session, object, type);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Reading an object of the token", f);
    }
  }

  /**
   * Returns the new object's handle; the public setters of this class discard it.
   */
  private long create(long session, Hashtable template) throws UserFatalException
  {
    try {
      return module.createObject(session, template);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Storing an object on the token", f);
    }
  }

  //--- sessions and PINs

  public long openSession(long slotId, boolean readWrite) throws UserFatalException
  {
    try {
      return module.openSession(slotId, readWrite);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Opening a session", f);
    }
  }

  public void closeSession(long session) throws UserFatalException
  {
    try {
      module.closeSession(session);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Closing the session", f);
    }
  }

  public void closeAllSessions(long slotId) throws UserFatalException
  {
    try {
      // Ends every session the library has open on the slot, so session handles held elsewhere in
      // the program stop working too.
      module.closeAllSessions(slotId);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Closing the sessions", f);
    }
  }

  /**
   * @param userType 0 for the security officer, 1 for the user
   */
  public void login(long session, int userType, String pin)
    throws UserAlreadyLoggedInException, UserFatalException
  {
    try {
      // userType widens to the long Cryptoki takes; a null pin throws NullPointerException before
      // the library is called.
      module.login(session, userType, pin.toCharArray());
    }
    catch (Cryptoki.Failure f) {
      // Only this code gets its own exception, so callers can tell a repeated login apart from a
      // real failure; every other code, a wrong PIN included, becomes UserFatalException.
      if (f.getCode() == Cryptoki.CKR_USER_ALREADY_LOGGED_IN)
        throw new UserAlreadyLoggedInException("Already logged in to the token.");
      throw failed("Logging in to the token", f);
    }
  }

  public void logout(long session) throws UserFatalException
  {
    try {
      module.logout(session);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Logging out of the token", f);
    }
  }

  /**
   * Initializes the token: every object on it is destroyed.
   */
  public void initToken(long slotId, String soPin, String label) throws UserFatalException
  {
    try {
      // Wipes every object this class stores, signing and decryption keys included.
      module.initToken(slotId, soPin.toCharArray(), label);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Initializing the token", f);
    }
  }

  public void initPin(long session, String pin) throws UserFatalException
  {
    try {
      // Under PKCS#11 this sets the user PIN and needs a session logged in as the security officer
      // (userType 0).
      module.initPin(session, pin.toCharArray());
    }
    catch (Cryptoki.Failure f) {
      throw failed("Setting the user PIN", f);
    }
  }

  public void setPin(long session, String oldPin, String newPin) throws UserFatalException
  {
    try {
      // Changes the PIN of whoever is logged in on the session; if the old PIN does not match, the
      // library's code is reported as UserFatalException.
      module.setPin(session, oldPin.toCharArray(), newPin.toCharArray());
    }
    catch (Cryptoki.Failure f) {
      throw failed("Changing the PIN", f);
    }
  }

  //--- objects

  public long[] getAllObjectHandles(long session) throws UserFatalException
  {
    // An empty template matches every object the session can see, so private objects are listed
    // only after login.
    return find(session, new Hashtable());
  }

  public void destroyObject(long session, long object) throws UserFatalException
  {
    try {
      module.destroyObject(session, object);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Destroying an object of the token", f);
    }
  }

  public void setNewLabel(long session, long object, String label) throws UserFatalException
  {
    try {
      // Changes only the label, so a key can move between the SIGNING_KEY and OLD_SIGNING_KEY
      // names without being recreated.
      module.setAttributeValue(session, object, Cryptoki.CKA_LABEL, label);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Renaming an object of the token", f);
    }
  }

  public long getCertificateHandle(long session, String label) throws UserFatalException
  {
    // The object class is in the template, so a data object with the same label is never returned
    // here.
    return findOne(session, labelled(Cryptoki.CKO_CERTIFICATE, label), "certificate \"" + label + "\"");
  }

  public byte[] getCertificate(long session, long object) throws UserFatalException
  {
    return (byte[]) attribute(session, object, Cryptoki.CKA_VALUE);
  }

  public void setCertificate(long session, String label, byte[] subject, byte[] certificate)
    throws UserFatalException
  {
    Hashtable t = labelled(Cryptoki.CKO_CERTIFICATE, label);
    // Stored permanently and public, so getCertificateHandle finds the certificate without a
    // login.
    t.put(new Long(Cryptoki.CKA_TOKEN), Boolean.TRUE);
    t.put(new Long(Cryptoki.CKA_PRIVATE), Boolean.FALSE);
    t.put(new Long(Cryptoki.CKA_SUBJECT), subject);
    t.put(new Long(Cryptoki.CKA_VALUE), certificate);
    // There is no check for an existing certificate of this label: storing it twice leaves two,
    // and getCertificateHandle then returns whichever the library lists first.
    create(session, t);
  }

  private long dataHandle(long session, boolean isPrivate, String label) throws UserFatalException
  {
    Hashtable t = labelled(Cryptoki.CKO_DATA, label);
    // CKA_PRIVATE is part of the search, so an object stored as private is not found when asked
    // for as public, and the reverse.
    t.put(new Long(Cryptoki.CKA_PRIVATE), new Boolean(isPrivate));
    return findOne(session, t, "object \"" + label + "\"");
  }

  public long getStringHandle(long session, boolean isPrivate, String label) throws UserFatalException
  {
    // Strings and byte arrays are the same kind of data object, so either getter finds an object
    // stored by either setter.
    return dataHandle(session, isPrivate, label);
  }

  public String getStringObject(long session, long object) throws UserFatalException
  {
    try {
      // Decodes as UTF-8, the encoding setStringObject writes; Java always supports UTF-8, so this
      // catch is there only to satisfy the compiler.
      return new String(getByteArrayObject(session, object), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e) {
      throw new UserFatalException(e.getMessage());
    }
  }

  public void setStringObject(long session, boolean isPrivate, String label, String value)
    throws UserFatalException
  {
    Hashtable t = labelled(Cryptoki.CKO_DATA, label);
    t.put(new Long(Cryptoki.CKA_TOKEN), Boolean.TRUE);
    t.put(new Long(Cryptoki.CKA_PRIVATE), new Boolean(isPrivate));
    try {
      // For example, "ab" is stored as the two bytes 0x61 0x62.
      t.put(new Long(Cryptoki.CKA_VALUE), value.getBytes("UTF-8"));
    }
    catch (java.io.UnsupportedEncodingException e) {
      throw new UserFatalException(e.getMessage());
    }
    // As with certificates, an existing object of the same label is not replaced, so a second
    // store leaves two objects.
    create(session, t);
  }

  public long getByteArrayHandle(long session, boolean isPrivate, String label) throws UserFatalException
  {
    return dataHandle(session, isPrivate, label);
  }

  public byte[] getByteArrayObject(long session, long object) throws UserFatalException
  {
    return (byte[]) attribute(session, object, Cryptoki.CKA_VALUE);
  }

  //--- keys

  private Hashtable signingKeyTemplate(String label)
  {
    // Both the label and CKA_SIGN must match, so a decryption key that carried this label would
    // not be taken.
    Hashtable t = labelled(Cryptoki.CKO_PRIVATE_KEY, label);
    t.put(new Long(Cryptoki.CKA_SIGN), Boolean.TRUE);
    return t;
  }

  public long getSigningKeyHandle(long session) throws UserFatalException
  {
    // Unlike getOldSigningKeyHandle, finding no key here is an error.
    return findOne(session, signingKeyTemplate(SIGNING_KEY), "signing key");
  }

  /**
   * @return the handle of the signing key being replaced, or 0 if there is none
   */
  public long getOldSigningKeyHandle(long session) throws UserFatalException
  {
    long[] found = find(session, signingKeyTemplate(OLD_SIGNING_KEY));
    // 0 means none; PKCS#11 never uses 0 as a valid object handle.
    return found.length == 0 ? 0 : found[0];
  }

  public long[] getAllDecryptionKeyHandles(long session) throws UserFatalException
  {
    // Matches on the decrypt flag alone, not the label, so every private key with CKA_DECRYPT true
    // is returned; these keys are private, so the list is only filled after login.
    Hashtable t = template(Cryptoki.CKO_PRIVATE_KEY);
    t.put(new Long(Cryptoki.CKA_DECRYPT), Boolean.TRUE);
    return find(session, t);
  }

  public String getKeyID(long session, long key) throws UserFatalException
  {
    try {
      // CKA_ID holds the id bytes addDecryptionKey stored; they are read back as UTF-8 text.
      return new String((byte[]) attribute(session, key, Cryptoki.CKA_ID), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e) {
      throw new UserFatalException(e.getMessage());
    }
  }

  /**
   * CKA_SIGN and CKA_DECRYPT are always set to opposite values, so each key made here has one use:
   * sign true gives a signing key, false a decryption key.
   */
  private static Hashtable privateKey(long keyType, String label, boolean sign)
  {
    Hashtable t = labelled(Cryptoki.CKO_PRIVATE_KEY, label);
    t.put(new Long(Cryptoki.CKA_KEY_TYPE), new Long(keyType));
    t.put(new Long(Cryptoki.CKA_TOKEN), Boolean.TRUE);
    t.put(new Long(Cryptoki.CKA_PRIVATE), Boolean.TRUE);
    t.put(new Long(Cryptoki.CKA_SIGN), new Boolean(sign));
    t.put(new Long(Cryptoki.CKA_DECRYPT), new Boolean(!sign));
    return t;
  }

  private static void putRsa(Hashtable t, byte[] modulus, byte[] publicExponent, byte[] privateExponent,
    byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient)
  {
    t.put(new Long(Cryptoki.CKA_MODULUS), modulus);
    t.put(new Long(Cryptoki.CKA_PUBLIC_EXPONENT), publicExponent);
    t.put(new Long(Cryptoki.CKA_PRIVATE_EXPONENT), privateExponent);
    t.put(new Long(Cryptoki.CKA_PRIME_1), prime1);
    t.put(new Long(Cryptoki.CKA_PRIME_2), prime2);
    t.put(new Long(Cryptoki.CKA_EXPONENT_1), exponent1);
    t.put(new Long(Cryptoki.CKA_EXPONENT_2), exponent2);
    t.put(new Long(Cryptoki.CKA_COEFFICIENT), coefficient);
  }

  /**
   * Generates an RSA signing key pair on the token.
   * @return the public key's handle, then the private key's
   */
  public long[] createRSASigningKeys(long session, int modulusBits) throws UserFatalException
  {
    Hashtable pub = template(Cryptoki.CKO_PUBLIC_KEY);
    pub.put(new Long(Cryptoki.CKA_MODULUS_BITS), new Long(modulusBits));
    // {1, 0, 1} is 0x010001, i.e. 65537, unsigned and big-endian; every RSA key generated here
    // gets this public exponent.
    pub.put(new Long(Cryptoki.CKA_PUBLIC_EXPONENT), new byte[] { 1, 0, 1 });
    try {
      // The new private key takes the SIGNING_KEY label at once; this method leaves any key
      // already carrying that label as it is.
      return module.generateKeyPair(session, Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN, pub,
        privateKey(Cryptoki.CKK_RSA, SIGNING_KEY, true));
    }
    catch (Cryptoki.Failure f) {
      throw failed("Generating the signing keys", f);
    }
  }

  /**
   * Generates a DSA signing key pair on the token with the given domain parameters.
   * @return the public key's handle, then the private key's
   */
  public long[] createDSASigningKeys(long session, byte[] prime, byte[] subprime, byte[] base)
    throws UserFatalException
  {
    Hashtable pub = template(Cryptoki.CKO_PUBLIC_KEY);
    // The domain parameters go in the public template, e.g. the p, q and g bytes of a DSAParams;
    // the generated private key shares them.
    pub.put(new Long(Cryptoki.CKA_PRIME), prime);
    pub.put(new Long(Cryptoki.CKA_SUBPRIME), subprime);
    pub.put(new Long(Cryptoki.CKA_BASE), base);
    try {
      return module.generateKeyPair(session, Cryptoki.CKM_DSA_KEY_PAIR_GEN, pub,
        privateKey(Cryptoki.CKK_DSA, SIGNING_KEY, true));
    }
    catch (Cryptoki.Failure f) {
      throw failed("Generating the signing keys", f);
    }
  }

  public void setRSASigningKey(long session, byte[] modulus, byte[] publicExponent, byte[] privateExponent,
    byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient)
    throws UserFatalException
  {
    // Imports the parts of an existing key instead of generating one; only the private key object
    // is stored, with no public key object.
    Hashtable t = privateKey(Cryptoki.CKK_RSA, SIGNING_KEY, true);
    putRsa(t, modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);
    create(session, t);
  }

  public void setDSASigningKey(long session, byte[] prime, byte[] subprime, byte[] base, byte[] value)
    throws UserFatalException
  {
    Hashtable t = privateKey(Cryptoki.CKK_DSA, SIGNING_KEY, true);
    t.put(new Long(Cryptoki.CKA_PRIME), prime);
    t.put(new Long(Cryptoki.CKA_SUBPRIME), subprime);
    t.put(new Long(Cryptoki.CKA_BASE), base);
    // For a DSA private key, CKA_VALUE is the secret value x.
    t.put(new Long(Cryptoki.CKA_VALUE), value);
    create(session, t);
  }

  /**
   * Stores an RSA decryption key under the given key id.
   */
  public void addDecryptionKey(long session, byte[] id, byte[] modulus, byte[] publicExponent,
    byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2,
    byte[] coefficient) throws UserFatalException
  {
    // Every decryption key gets the same label, "Decryption Key"; the id tells them apart, and
    // getKeyID reads it back.
    Hashtable t = privateKey(Cryptoki.CKK_RSA, "Decryption Key", false);
    t.put(new Long(Cryptoki.CKA_ID), id);
    putRsa(t, modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);
    create(session, t);
  }

  /**
   * The modulus as a positive two's-complement number (with a leading zero byte where the top bit
   * is set), as new BigInteger(byte[]) takes it.
   */
  public byte[] getRSAPublicKeyModulus(long session, long key) throws UserFatalException
  {
    // For example, token bytes 0x80 0x01 become 0x00 0x80 0x01: BigInteger(1, ...) reads them as
    // unsigned, and toByteArray adds a sign byte when the top bit is set; leading zero bytes from
    // the token are dropped.
    return new java.math.BigInteger(1, (byte[]) attribute(session, key, Cryptoki.CKA_MODULUS)).toByteArray();
  }

  /**
   * The public exponent, as the modulus.
   */
  public byte[] getRSAPublicKeyPublicExp(long session, long key) throws UserFatalException
  {
    return new java.math.BigInteger(1, (byte[]) attribute(session, key, Cryptoki.CKA_PUBLIC_EXPONENT)).toByteArray();
  }

  /**
   * The public value as the token gives it: unsigned.
   */
  public byte[] getDSAPublicKeyY(long session, long key) throws UserFatalException
  {
    // Not converted like the RSA getters, so when the top bit is set, new BigInteger(byte[]) reads
    // this value as negative.
    return (byte[]) attribute(session, key, Cryptoki.CKA_VALUE);
  }

  //--- operations

  private static long mechanism(long keyType)
  {
    // Any key type other than 1 selects RSA PKCS#1, so 0 and unknown values alike sign or decrypt
    // with RSA.
    return keyType == 1 ? Cryptoki.CKM_DSA : Cryptoki.CKM_RSA_PKCS;
  }

  /**
   * @param keyType 0: RSA PKCS#1 of the given DigestInfo; 1: DSA of the given hash (r and s, 20
   *        bytes each)
   */
  public void signInit(long session, long keyType, long key) throws UserFatalException
  {
    try {
      // Must come before sign on the same session; under PKCS#11, a single sign call then ends the
      // operation.
      module.signInit(session, mechanism(keyType), key);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Signing", f);
    }
  }

  public byte[] sign(long session, byte[] data) throws UserFatalException
  {
    try {
      // Without a prior signInit, the library returns its not-initialized code, which is reported
      // as UserFatalException.
      return module.sign(session, data);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Signing", f);
    }
  }

  public void decryptInit(long session, long keyType, long key) throws UserFatalException
  {
    try {
      // addDecryptionKey stores only RSA keys, so keyType 0 is the one that matches them.
      module.decryptInit(session, mechanism(keyType), key);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Decrypting", f);
    }
  }

  public byte[] decrypt(long session, byte[] data) throws UserFatalException
  {
    try {
      // With RSA PKCS#1, the library removes the padding and returns only the plaintext.
      return module.decrypt(session, data);
    }
    catch (Cryptoki.Failure f) {
      throw failed("Decrypting", f);
    }
  }
}
