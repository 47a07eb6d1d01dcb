/*
 * Stand-in for a PKCS#11 device and its library, which are not part of this tree: a plain token
 * kept in memory. Objects (data, certificates, keys) live in a table per slot, PINs are checked,
 * private objects are seen only after the user's login, and signing and decryption are done in
 * software by the platform's providers. Load it with
 * new PKCS11LibraryConnection("com.solrator.toolkit.pkcs11.MemoryToken").
 */
package com.solrator.toolkit.pkcs11;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class MemoryToken implements Cryptoki
{
  private static class Slot
  {
    boolean initialized;
    String label = "";
    char[] soPin;
    char[] userPin;
    long loggedIn = -1;
    Hashtable objects = new Hashtable();
  }

  private static class Session
  {
    Slot slot;
    long slotId;
    boolean readWrite;
    long mechanism = -1;
    long key;
    int operation; // 0 none, 1 sign, 2 decrypt
  }

  private final Hashtable slots = new Hashtable();
  private final Hashtable sessions = new Hashtable();
  private long nextHandle = 1;

  private static Long key(long l)
  {
    return new Long(l);
  }

  /**
   * Any slot id yields a slot, made on first use. A PKCS#11 library instead answers
   * CKR_SLOT_ID_INVALID for a slot it does not have.
   */
  private Slot slot(long slotId)
  {
    Slot s = (Slot) slots.get(key(slotId));
    if (s == null) {
      s = new Slot();
      slots.put(key(slotId), s);
    }
    return s;
  }

  private Session session(long handle) throws Failure
  {
    Session s = (Session) sessions.get(key(handle));
    if (s == null)
      throw new Failure(CKR_SESSION_HANDLE_INVALID, "No such session");
    return s;
  }

  private static boolean isPrivate(Hashtable attributes)
  {
    Object p = attributes.get(key(CKA_PRIVATE));
    if (p != null)
      return ((Boolean) p).booleanValue();
    return ((Long) attributes.get(key(CKA_CLASS))).longValue() == CKO_PRIVATE_KEY;
  }

  private Hashtable object(Session s, long handle) throws Failure
  {
    Hashtable o = (Hashtable) s.slot.objects.get(key(handle));
    if (o == null || (isPrivate(o) && s.slot.loggedIn != CKU_USER))
      throw new Failure(CKR_OBJECT_HANDLE_INVALID, "No such object");
    return o;
  }

  private static boolean equal(Object a, Object b)
  {
    if (a instanceof byte[] && b instanceof byte[])
      return Arrays.equals((byte[]) a, (byte[]) b);
    return a != null && a.equals(b);
  }

  private static BigInteger big(Hashtable o, long type)
  {
    return new BigInteger(1, (byte[]) o.get(key(type)));
  }

  private static byte[] unsigned(BigInteger value)
  {
    byte[] b = value.toByteArray();
    if (b.length > 1 && b[0] == 0)
      return Arrays.copyOfRange(b, 1, b.length);
    return b;
  }

  private static boolean samePin(char[] a, char[] b)
  {
    return a != null && b != null && Arrays.equals(a, b);
  }

  //--- slots and sessions

  public synchronized TokenInfo getTokenInfo(long slotId) throws Failure
  {
    return new TokenInfo(slot(slotId).label, 4, 16);
  }

  public synchronized void initToken(long slotId, char[] soPin, String label) throws Failure
  {
    Slot s = slot(slotId);
    for (Enumeration e = sessions.elements(); e.hasMoreElements();)
      if (((Session) e.nextElement()).slot == s)
        throw new Failure(0xB6, "Sessions are open on the token");
    if (s.initialized && !samePin(s.soPin, soPin))
      throw new Failure(CKR_PIN_INCORRECT, "Wrong SO PIN");
    s.initialized = true;
    s.soPin = soPin.clone();
    s.userPin = null;
    s.label = label;
    s.loggedIn = -1;
    s.objects.clear();
  }

  public synchronized long openSession(long slotId, boolean readWrite) throws Failure
  {
    Slot s = slot(slotId);
    if (!s.initialized)
      throw new Failure(CKR_TOKEN_NOT_RECOGNIZED, "The token is not initialized");
    Session session = new Session();
    session.slot = s;
    session.slotId = slotId;
    session.readWrite = readWrite;
    long handle = nextHandle++;
    sessions.put(key(handle), session);
    return handle;
  }

  public synchronized void closeSession(long handle) throws Failure
  {
    Session s = session(handle);
    sessions.remove(key(handle));
    boolean last = true;
    for (Enumeration e = sessions.elements(); e.hasMoreElements();)
      if (((Session) e.nextElement()).slot == s.slot)
        last = false;
    // closing the last session logs the application out
    if (last)
      s.slot.loggedIn = -1;
  }

  public synchronized void closeAllSessions(long slotId) throws Failure
  {
    Slot s = slot(slotId);
    for (Enumeration e = sessions.keys(); e.hasMoreElements();) {
      Object k = e.nextElement();
      if (((Session) sessions.get(k)).slot == s)
        sessions.remove(k);
    }
    s.loggedIn = -1;
  }

  public synchronized void login(long handle, long userType, char[] pin) throws Failure
  {
    Session s = session(handle);
    // Any login while someone is logged in fails here with CKR_USER_ALREADY_LOGGED_IN. PKCS#11
    // keeps that code for the same user type and answers CKR_USER_ANOTHER_ALREADY_LOGGED_IN when
    // the other type is logged in.
    if (s.slot.loggedIn != -1)
      throw new Failure(CKR_USER_ALREADY_LOGGED_IN, "Already logged in");
    char[] expected = userType == CKU_SO ? s.slot.soPin : s.slot.userPin;
    if (expected == null)
      throw new Failure(0x102, "The PIN is not initialized");
    if (!samePin(expected, pin))
      throw new Failure(CKR_PIN_INCORRECT, "Wrong PIN");
    s.slot.loggedIn = userType;
  }

  public synchronized void logout(long handle) throws Failure
  {
    Session s = session(handle);
    if (s.slot.loggedIn == -1)
      throw new Failure(CKR_USER_NOT_LOGGED_IN, "Not logged in");
    s.slot.loggedIn = -1;
  }

  public synchronized void initPin(long handle, char[] pin) throws Failure
  {
    Session s = session(handle);
    if (s.slot.loggedIn != CKU_SO)
      throw new Failure(CKR_USER_NOT_LOGGED_IN, "The security officer is not logged in");
    s.slot.userPin = pin.clone();
  }

  public synchronized void setPin(long handle, char[] oldPin, char[] newPin) throws Failure
  {
    Session s = session(handle);
    if (s.slot.loggedIn == CKU_SO) {
      if (!samePin(s.slot.soPin, oldPin))
        throw new Failure(CKR_PIN_INCORRECT, "Wrong PIN");
      s.slot.soPin = newPin.clone();
    }
    else {
      if (!samePin(s.slot.userPin, oldPin))
        throw new Failure(CKR_PIN_INCORRECT, "Wrong PIN");
      s.slot.userPin = newPin.clone();
    }
  }

  //--- objects

  private long store(Session s, Hashtable attributes) throws Failure
  {
    if (!s.readWrite)
      throw new Failure(0xB5, "The session is read-only");
    if (isPrivate(attributes) && s.slot.loggedIn != CKU_USER)
      throw new Failure(CKR_USER_NOT_LOGGED_IN, "The user is not logged in");
    long handle = nextHandle++;
    s.slot.objects.put(key(handle), attributes);
    return handle;
  }

  public synchronized long createObject(long handle, Hashtable template) throws Failure
  {
    return store(session(handle), (Hashtable) template.clone());
  }

  public synchronized void destroyObject(long handle, long object) throws Failure
  {
    Session s = session(handle);
    object(s, object);
    s.slot.objects.remove(key(object));
  }

  public synchronized long[] findObjects(long handle, Hashtable template) throws Failure
  {
    Session s = session(handle);
    Vector found = new Vector();
    for (Enumeration e = s.slot.objects.keys(); e.hasMoreElements();) {
      Long h = (Long) e.nextElement();
      Hashtable o = (Hashtable) s.slot.objects.get(h);
      if (isPrivate(o) && s.slot.loggedIn != CKU_USER)
        continue;
      boolean match = true;
      for (Enumeration t = template.keys(); t.hasMoreElements() && match;) {
        Object type = t.nextElement();
        match = equal(o.get(type), template.get(type));
      }
      if (match)
        found.addElement(h);
    }
    long[] handles = new long[found.size()];
    for (int i = 0; i < handles.length; i++)
      handles[i] = ((Long) found.elementAt(i)).longValue();
    Arrays.sort(handles);
    return handles;
  }

  public synchronized Object getAttributeValue(long handle, long object, long type) throws Failure
  {
    // Every stored value is returned, including a private key's private exponent and primes, and
    // CKA_SENSITIVE is never consulted. A PKCS#11 token refuses such values of a sensitive key
    // with CKR_ATTRIBUTE_SENSITIVE.
    Object value = object(session(handle), object).get(key(type));
    if (value == null)
      throw new Failure(0x12, "The object has no such attribute");
    return value;
  }

  public synchronized void setAttributeValue(long handle, long object, long type, Object value) throws Failure
  {
    Session s = session(handle);
    if (!s.readWrite)
      throw new Failure(0xB5, "The session is read-only");
    // Any attribute may be overwritten here. PKCS#11 refuses to change attributes it fixes at
    // creation, such as CKA_CLASS, with CKR_ATTRIBUTE_READ_ONLY.
    object(s, object).put(key(type), value);
  }

  //--- keys and operations

  public synchronized long[] generateKeyPair(long handle, long mechanism, Hashtable publicTemplate,
    Hashtable privateTemplate) throws Failure
  {
    Session s = session(handle);
    Hashtable pub = (Hashtable) publicTemplate.clone();
    Hashtable priv = (Hashtable) privateTemplate.clone();
    try {
      if (mechanism == CKM_RSA_PKCS_KEY_PAIR_GEN) {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        int bits = ((Long) pub.get(key(CKA_MODULUS_BITS))).intValue();
        g.initialize(new RSAKeyGenParameterSpec(bits, big(pub, CKA_PUBLIC_EXPONENT)));
        KeyPair pair = g.generateKeyPair();
        RSAPublicKey p = (RSAPublicKey) pair.getPublic();
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        pub.put(key(CKA_KEY_TYPE), key(CKK_RSA));
        pub.put(key(CKA_MODULUS), unsigned(p.getModulus()));
        priv.put(key(CKA_MODULUS), unsigned(k.getModulus()));
        priv.put(key(CKA_PUBLIC_EXPONENT), unsigned(k.getPublicExponent()));
        priv.put(key(CKA_PRIVATE_EXPONENT), unsigned(k.getPrivateExponent()));
        priv.put(key(CKA_PRIME_1), unsigned(k.getPrimeP()));
        priv.put(key(CKA_PRIME_2), unsigned(k.getPrimeQ()));
        priv.put(key(CKA_EXPONENT_1), unsigned(k.getPrimeExponentP()));
        priv.put(key(CKA_EXPONENT_2), unsigned(k.getPrimeExponentQ()));
        priv.put(key(CKA_COEFFICIENT), unsigned(k.getCrtCoefficient()));
      }
      else if (mechanism == CKM_DSA_KEY_PAIR_GEN) {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(new DSAParameterSpec(big(pub, CKA_PRIME), big(pub, CKA_SUBPRIME), big(pub, CKA_BASE)));
        KeyPair pair = g.generateKeyPair();
        pub.put(key(CKA_KEY_TYPE), key(CKK_DSA));
        pub.put(key(CKA_VALUE), unsigned(((DSAPublicKey) pair.getPublic()).getY()));
        priv.put(key(CKA_PRIME), pub.get(key(CKA_PRIME)));
        priv.put(key(CKA_SUBPRIME), pub.get(key(CKA_SUBPRIME)));
        priv.put(key(CKA_BASE), pub.get(key(CKA_BASE)));
        priv.put(key(CKA_VALUE), unsigned(((DSAPrivateKey) pair.getPrivate()).getX()));
      }
      else
        throw new Failure(0x70, "Mechanism not supported");
    }
    catch (Failure f) {
      throw f;
    }
    catch (Exception e) {
      throw new Failure(CKR_FUNCTION_FAILED, e.toString());
    }
    pub.put(key(CKA_PRIVATE), Boolean.FALSE);
    long[] handles = new long[2];
    handles[0] = store(s, pub);
    handles[1] = store(s, priv);
    return handles;
  }

  private PrivateKey softwareKey(Hashtable o) throws Exception
  {
    if (((Long) o.get(key(CKA_KEY_TYPE))).longValue() == CKK_DSA)
      return KeyFactory.getInstance("DSA", "SUN").generatePrivate(new DSAPrivateKeySpec(big(o, CKA_VALUE),
        big(o, CKA_PRIME), big(o, CKA_SUBPRIME), big(o, CKA_BASE)));
    return KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new RSAPrivateCrtKeySpec(big(o, CKA_MODULUS),
      big(o, CKA_PUBLIC_EXPONENT), big(o, CKA_PRIVATE_EXPONENT), big(o, CKA_PRIME_1), big(o, CKA_PRIME_2),
      big(o, CKA_EXPONENT_1), big(o, CKA_EXPONENT_2), big(o, CKA_COEFFICIENT)));
  }

  private void init(long handle, long mechanism, long object, int operation, long usage) throws Failure
  {
    Session s = session(handle);
    Hashtable o = object(s, object);
    if (!Boolean.TRUE.equals(o.get(key(usage))))
      throw new Failure(0x68, "The key may not be used for this operation");
    // The mechanism is stored without a check. A PKCS#11 token rejects an unsupported one at
    // SignInit or DecryptInit with CKR_MECHANISM_INVALID, whereas run treats every mechanism other
    // than CKM_DSA as RSA with PKCS#1 padding.
    s.mechanism = mechanism;
    s.key = object;
    s.operation = operation;
  }

  public synchronized void signInit(long handle, long mechanism, long object) throws Failure
  {
    init(handle, mechanism, object, 1, CKA_SIGN);
  }

  public synchronized void decryptInit(long handle, long mechanism, long object) throws Failure
  {
    init(handle, mechanism, object, 2, CKA_DECRYPT);
  }

  private static byte[] fixed(BigInteger v, int length)
  {
    byte[] b = unsigned(v);
    byte[] out = new byte[length];
    System.arraycopy(b, 0, out, length - b.length, b.length);
    return out;
  }

  private byte[] run(long handle, byte[] data, int operation) throws Failure
  {
    Session s = session(handle);
    if (s.operation != operation)
      throw new Failure(CKR_OPERATION_NOT_INITIALIZED, "The operation is not initialized");
    s.operation = 0;
    try {
      PrivateKey k = softwareKey(object(s, s.key));
      if (s.mechanism == CKM_DSA) {
        Signature dsa = Signature.getInstance("NONEwithDSA", "SUN");
        dsa.initSign(k);
        dsa.update(data);
        ASN1Sequence rs = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(dsa.sign())).readObject();
        int half = (((DSAPrivateKey) k).getParams().getQ().bitLength() + 7) / 8;
        byte[] out = new byte[2 * half];
        System.arraycopy(fixed(((ASN1Integer) rs.getObjectAt(0)).getValue(), half), 0, out, 0, half);
        System.arraycopy(fixed(((ASN1Integer) rs.getObjectAt(1)).getValue(), half), 0, out, half, half);
        return out;
      }
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
      // a private key encrypts with block type 1, the PKCS#1 signature
      rsa.init(operation == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
      return rsa.doFinal(data);
    }
    catch (Failure f) {
      throw f;
    }
    catch (Exception e) {
      throw new Failure(CKR_FUNCTION_FAILED, e.toString());
    }
  }

  public synchronized byte[] sign(long handle, byte[] data) throws Failure
  {
    return run(handle, data, 1);
  }

  public synchronized byte[] decrypt(long handle, byte[] data) throws Failure
  {
    return run(handle, data, 2);
  }
}
