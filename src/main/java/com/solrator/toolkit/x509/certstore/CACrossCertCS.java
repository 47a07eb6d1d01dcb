/*
 * Supplies certificates for a subject from the crossCertificatePair values that the directory
 * holds under the subject's name. Both methods get the directory from the ValidationInfo, decode
 * each raw value as a CrossCertificatePair and collect its forward and reverse certificates. find
 * merges them into one new set, while addCrossCertificates adds them to two sets the caller
 * supplies. A value that does not decode is skipped; with no directory, nothing is looked up.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.structures.CrossCertificatePair;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

/**
 * Storage for Cross Certificate
 * 
 */
public class CACrossCertCS extends CertificateStore {

  private ValidationInfo validationInfo;

  static final boolean DEBUG2 = false;

  /**
   * A missing directory, a null attribute result or a lookup failure returns at once and leaves
   * both sets untouched, with no signal to the caller.
   */
  void addCrossCertificates( Principal principal, CertificateSet forward, CertificateSet reverse )
  {
    try
    {
      LdapDirectory directory = this.validationInfo.getDirectory();
      if (directory == null)
        return;
      
      byte[][] crossCertPairAttrs = directory.getAttr( principal.getName(),
                                                       "crossCertificatePair" );
      if (crossCertPairAttrs == null)
        return;
  
      for (int i = 0;i < crossCertPairAttrs.length;i++)
      {
        try
        {
          // A value that fails to decode is skipped, so the remaining pairs still count.
          CrossCertificatePair crossCertPair = new CrossCertificatePair(
                                                            crossCertPairAttrs[ i ] );
  
          X509Certificate value = crossCertPair.getForwardCertificate();
          if (value != null)
            forward.addElement( value );
          
          value = crossCertPair.getReverseCertificate();
          if (value != null)
            reverse.addElement( value );
        } 
        catch (CertificateException e)
        {
          // for now, do nothing with error.
        }
      }
    } catch (NamingException e)
    {
      // for now, do nothing with error.
    }
  }

  /**
   * Returns null when there is no directory or no attribute values. When values exist it returns a
   * set, which is empty if none decoded or all pairs were blank.
   */
  public CertificateSet find( Principal principal )
  {
    CertificateSet crossCertificates = null;
    try
    {
      crossCertificates = new CertificateSet();
    } 
    catch (ClassNotFoundException e)
    {
      // The CertificateSet constructor declares ClassNotFoundException; it is rethrown unchecked
      // because find declares no exceptions.
      throw new NullPointerException( "iaik.x509.X509Certificate not known" );
    }

    try
    {
      LdapDirectory directory = this.validationInfo.getDirectory();
      if (directory == null)
        return null;
      
      byte[][] crossCertPairAttrs = directory.getAttr( principal.getName(),
                                                       "crossCertificatePair" );
      if (crossCertPairAttrs == null)
        return null;
  
      for (int i = 0;i < crossCertPairAttrs.length;i++)
      {
        try
        {
          CrossCertificatePair crossCertPair = new CrossCertificatePair(
                                                            crossCertPairAttrs[ i ] );
  
          X509Certificate value = crossCertPair.getForwardCertificate();
          if (value != null)
            crossCertificates.addElement( value );
          
          value = crossCertPair.getReverseCertificate();
          if (value != null)
            crossCertificates.addElement( value );
        } 
        catch (CertificateException e)
        {
          // for now, do nothing with error.
        }
      }
    } catch (NamingException e)
    {
      // A failed lookup (also a missing entry) gives null, like a store without a directory,
      // so the caller asks the next store instead of taking an empty set as the answer.
      return null;
    }
    return crossCertificates;
  }// end find

  public CACrossCertCS(ValidationInfo validationInfo)
  {
    // A null ValidationInfo is rejected here instead of on the first lookup.
    if (validationInfo == null)
      throw new NullPointerException();

    this.validationInfo = validationInfo;
  }// end CACrossCertCS

}// end class

// toolkit x509
