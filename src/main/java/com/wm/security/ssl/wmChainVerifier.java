package com.wm.security.ssl;

import com.wm.security.resources.CertificateExceptionBundle;
import com.wm.util.LocalizedCertificateException;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class wmChainVerifier extends ChainVerifier
{
	static final String ALLOW_EXPIRED_CERTIFICATES_PROP		= 	"watt.security.ssl.ignoreExpiredChains";
	static final String ENFORCE_EXTENSION_CHECKS_PROP		= 	"watt.security.cert.enforceExtensionChecks";

	static final boolean ALLOW_EXPIRED_CERTIFICATES_DEFAULT	=	false;
	static final boolean ENFORCE_EXTENSION_CHECKS_DEFAULT	=	false;

	//data
	protected boolean allowExpiredCertificates;
	protected boolean enforceExtensionChecks;

    public wmChainVerifier() {super(); init();}

    @Override
    public void addTrustedCertificate(X509Certificate certificate)
    {
		if (certificate == null) nullTrusted = true;
		else trustedCerts.put(certificate, certificate);
    }

	@Override
	protected void checkExtensions(X509Certificate cert) throws CertificateException
	{
		if (cert.hasUnsupportedCriticalExtension() && enforceExtensionChecks)
			throw new LocalizedCertificateException(CertificateExceptionBundle.class,CertificateExceptionBundle.CERT_UNSUPPORTED_CRITICAL_EXT, "");
	}

	/**
	 * return the allow expired certificates flag
	 * @return boolean
	 */
	public boolean getAllowExpiredCertificate()
	{
		return allowExpiredCertificates;
	}

	/**
	 * return the enforce extension checks flag
	 * @return boolean
	 */
	public boolean getEnforceExtensionChecks()
	{
		return enforceExtensionChecks;
	}

    /* 
     * Get the issuer of the certificate from
     * the list of trusted certificates.
     */
    protected X509Certificate getIssuerCertificate(X509Certificate certificate)
    {
	X509Certificate tmp = null;
	Enumeration enumeration;
	
	for ( enumeration = trustedCerts.keys() ; enumeration.hasMoreElements() ; )
	{
	    tmp = (X509Certificate)(enumeration.nextElement());
	    if ( certificate.getIssuerDN().equals( tmp.getSubjectDN() ) )
	    {
		// now verify the issuer's signature
		try
		{
		    certificate.verify(tmp.getPublicKey());
		    return tmp; 
		}
		catch (Exception e) 
		{
		}
	    }
	}

	return null;
    }


    public boolean getTrustByDefault()
    { return nullTrusted; }

    @Override
    public Enumeration getTrustedPrincipals()
    {
		Vector DNs = new Vector();
		for(Enumeration e = trustedCerts.keys() ; e.hasMoreElements() ; )
			DNs.addElement((((X509Certificate)e.nextElement()).getSubjectDN()));
		return DNs.elements();
    }

	protected void init()
	{
		allowExpiredCertificates =	System.getProperty(ALLOW_EXPIRED_CERTIFICATES_PROP)==null ?
									ALLOW_EXPIRED_CERTIFICATES_DEFAULT : Boolean.getBoolean(ALLOW_EXPIRED_CERTIFICATES_PROP);

		enforceExtensionChecks =	System.getProperty(ENFORCE_EXTENSION_CHECKS_PROP)==null ?
									ENFORCE_EXTENSION_CHECKS_DEFAULT : Boolean.getBoolean(ENFORCE_EXTENSION_CHECKS_PROP);
	}

	/*
	 * Check if the certificate is in the 
	 * list of trusted certificates.
	 */
	protected boolean isTrustedCertificate(X509Certificate certificate)
	{
		if(certificate==null)
			return nullTrusted;

		X509Certificate tmp = (X509Certificate)trustedCerts.get(certificate);

		if (tmp == null) return false;
		return certificate.equals(tmp);
			
	}


    /*
     * Check if a certificate chain can be trusted:
     * either one of its certificates is trusted, or
     * the issuer of the last one is found among the
     * trusted certificates.
     */
    public boolean isTrustedChain(X509Certificate[] chain)
    {
		// if chain is empty - trust only empty principal,
		// i.e. nullTrusted
		if(chain==null || chain.length==0)
			return nullTrusted;

		// check if chain contains a trusted certificate
		int len = chain.length;
		for ( int i=0 ; i<len; i++ )
			if(isTrustedCertificate(chain[i]))
				return true;

		boolean result = false;
		X509Certificate issuerCertificate;

		// look up the trusted issuer of the last in chain
		issuerCertificate = getIssuerCertificate(chain[len-1]);
		if (issuerCertificate != null) // issued by a trusted certificate
			result = true;
		else 
			result = false;

		return result;	
    }


    @Override
    public void removeTrustedCertificate(X509Certificate certificate)
    {
		if (certificate==null) nullTrusted = false;
		else { trustedCerts.remove(certificate); clearCachedCertificates(); }
    }

	/**
	 * set the allow expired certificate flag
	 * @param flag boolean the flag to set
	 */
	public void setAllowExpiredCertificate(boolean flag)
	{
		allowExpiredCertificates = flag;
	}

	/**
	 * set the enforce extension checks flag
	 * @param flag boolean the flag to set
	 */
	public void setEnforceExtensionChecks(boolean flag)
	{
		enforceExtensionChecks = flag;
	}

    public void setTrustByDefault(boolean flag)
    { nullTrusted = flag; }

    @Override
    protected boolean verifyCertificate(X509Certificate subject,X509Certificate issuer) throws Exception
	{
		try{ subject.checkValidity(); }
		catch(CertificateExpiredException cee)
		{
			if (!allowExpiredCertificates) throw cee;
			// else fall through...
		}
		//
		// if the certificate is already in our cache, short circuit and return
		//
		if (isCachedCertificate(subject)) return true; // true means short circuit the loop

		// if the certificate is already trusted, short circuit and return
		//
		if (isTrustedCertificate(subject)) return true; // true means short circuit the loop

		checkExtensions(subject);

		// not trusted yet - verify against the issuer.
		if (issuer!=null)
		{
			// the subject's issuer name must match the issuer's subject name.
			if (!subject.getIssuerDN().equals(issuer.getSubjectDN()))
				throw new LocalizedCertificateException(CertificateExceptionBundle.class,CertificateExceptionBundle.CERT_CHAIN_BROKEN, "");
			subject.verify(issuer.getPublicKey());
		}
		return false;
	}
}
