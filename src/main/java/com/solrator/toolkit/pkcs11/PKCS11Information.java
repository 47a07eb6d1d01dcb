package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * Reads the information of the tokens in the slots of a PKCS#11 library.
 */
public class PKCS11Information
{
  private JNIPKCS11 pkcs11;

  public PKCS11Information(JNIPKCS11 pkcs11)
  {
    this.pkcs11 = pkcs11;
  }

  public TokenInfo getTokenInfo(long slotId) throws UserFatalException
  {
    try {
      return pkcs11.getModule().getTokenInfo(slotId);
    }
    catch (Cryptoki.Failure e) {
      throw new UserFatalException("Could not read the token information: " + e.getMessage());
    }
  }
}
