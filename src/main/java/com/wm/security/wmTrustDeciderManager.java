/*
 * Keeps one key-and-certificate value and passes it to every wmTrustDecider it creates; a set
 * value only replaces the stored one when it is null or a KeyAndCert.
 */
package com.wm.security;

import iaik.security.ssl.KeyAndCert;

/**
 * Implementation of TrustDecider manager for managing the SSL key and
 * certificate.
 */
public class wmTrustDeciderManager implements TrustDeciderManager
{
  
  protected KeyAndCert _kac;
  

  public Object createTrustDecider()
  {
    wmTrustDecider wmtd = new wmTrustDecider ();
    wmtd.setKeyAndCert (_kac);
    
    return wmtd;
  }
  

  public Object getKeyAndCert()
  {
    return this._kac;
  }
  

  public void setKeyAndCert(Object kac)
  {
    // Any other type is ignored without error, so the earlier value stays in place.
    if ((kac == null) || (kac instanceof KeyAndCert))
      _kac = (KeyAndCert) kac;
  }
}
