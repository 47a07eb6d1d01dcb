package com.solrator.toolkit.pkcs11;

import java.security.GeneralSecurityException;
import java.util.Hashtable;

/**
 * The calls of a PKCS#11 library that JNIPKCS11 makes. Objects are described by templates that
 * map an attribute type (CKA_*, as Long) to its value: a Long for classes and key types, a
 * Boolean for flags, a String for CKA_LABEL and an unsigned big-endian byte[] for everything else.
 */
public interface Cryptoki
{
  long CKO_DATA = 0, CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3;
  long CKK_RSA = 0, CKK_DSA = 1;
  long CKU_SO = 0, CKU_USER = 1;
  long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x0, CKM_RSA_PKCS = 0x1, CKM_DSA_KEY_PAIR_GEN = 0x10, CKM_DSA = 0x11;

  long CKA_CLASS = 0x0, CKA_TOKEN = 0x1, CKA_PRIVATE = 0x2, CKA_LABEL = 0x3, CKA_VALUE = 0x11,
      CKA_KEY_TYPE = 0x100, CKA_SUBJECT = 0x101, CKA_ID = 0x102, CKA_DECRYPT = 0x105, CKA_SIGN = 0x108,
      CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122,
      CKA_PRIVATE_EXPONENT = 0x123, CKA_PRIME_1 = 0x124, CKA_PRIME_2 = 0x125, CKA_EXPONENT_1 = 0x126,
      CKA_EXPONENT_2 = 0x127, CKA_COEFFICIENT = 0x128, CKA_PRIME = 0x130, CKA_SUBPRIME = 0x131,
      CKA_BASE = 0x132;

  long CKR_PIN_INCORRECT = 0xA0, CKR_USER_ALREADY_LOGGED_IN = 0x100, CKR_USER_NOT_LOGGED_IN = 0x101,
      CKR_SESSION_HANDLE_INVALID = 0xB3, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_FUNCTION_FAILED = 0x6,
      CKR_TOKEN_NOT_RECOGNIZED = 0xE1, CKR_OPERATION_NOT_INITIALIZED = 0x91;

  /**
   * A call that returned a code other than CKR_OK.
   */
  class Failure extends GeneralSecurityException
  {
    private final long code;

    public Failure(long code, String message)
    {
      super(message + " (0x" + Long.toHexString(code) + ")");
      this.code = code;
    }

    public long getCode()
    {
      return code;
    }
  }

  TokenInfo getTokenInfo(long slot) throws Failure;

  void initToken(long slot, char[] soPin, String label) throws Failure;

  long openSession(long slot, boolean readWrite) throws Failure;

  void closeSession(long session) throws Failure;

  void closeAllSessions(long slot) throws Failure;

  void login(long session, long userType, char[] pin) throws Failure;

  void logout(long session) throws Failure;

  void initPin(long session, char[] pin) throws Failure;

  void setPin(long session, char[] oldPin, char[] newPin) throws Failure;

  long createObject(long session, Hashtable template) throws Failure;

  void destroyObject(long session, long object) throws Failure;

  /** Handles of the objects visible in the session that have every attribute of the template. */
  long[] findObjects(long session, Hashtable template) throws Failure;

  Object getAttributeValue(long session, long object, long type) throws Failure;

  void setAttributeValue(long session, long object, long type, Object value) throws Failure;

  /** Returns the public key's handle, then the private key's. */
  long[] generateKeyPair(long session, long mechanism, Hashtable publicTemplate, Hashtable privateTemplate)
      throws Failure;

  void signInit(long session, long mechanism, long key) throws Failure;

  byte[] sign(long session, byte[] data) throws Failure;

  void decryptInit(long session, long mechanism, long key) throws Failure;

  byte[] decrypt(long session, byte[] data) throws Failure;
}
