/*
 * Defines a directory that returns CRLs for an issuer DN, full or delta, and raw byte values of a
 * named attribute for a subject DN.
 */
package com.solrator.toolkit.x509;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;

import javax.naming.NamingException;

public interface LdapDirectory {

  public boolean isAvailable();

  public X509CRL[] getCRLs(String issuerDN, boolean deltaCrl) throws CRLException,
      NamingException;

  public byte[][] getAttr(String subjectDN, String cert) throws NamingException;

}// end class

// toolkit x509
