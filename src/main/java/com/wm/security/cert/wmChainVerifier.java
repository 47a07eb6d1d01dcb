package com.wm.security.cert;

import com.wm.security.Util;
import com.wm.security.resources.CertificateExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedCertificateException;
import com.wm.util.LocalizedCertificateExpiredException;

import iaik.x509.SimpleChainVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is not meant to be altered by users.
 * If an alternate implementation is desired, please see the 
 * <b>SimpleChainVerifier</b> API in the IAIK toolkit. 
 *
 *	@see iaik.x509.SimpleChainVerifier
 *
 *	A public key approach to verifying the validity of a certificate chain.
 *  The trustworthy certificates of Certificate Authorities can be 
 *  pre-loaded and validated against with this class.
 *
 */
      
public class wmChainVerifier extends SimpleChainVerifier
										implements Cloneable 
{
	/**
	 * The property names that govern the verifier settings, e.g. whether or
	 * not certificates chains with expired certificates are trusted during validation.
	 */
	final static String ALLOW_EXPIRED_CHAINS_PROP = "watt.security.ssl.ignoreExpiredChains",
						ENFORCE_EXTENSIONS_CHECK_PROP = "wm.security.cert.wmChainVerifier.enforExtensionChecks",
						CHECK_ENTIRE_CHAIN_PROP = "wm.security.cert.wmChainVerifier.checkEntireChain",
						TRUST_BY_DEFAULT_PROP = "watt.security.cert.wmChainVerifier.trustByDefault"

	;

	/**
	 * The default values of the verifier settings.
	 */
	final static boolean 	ALLOW_EXPIRED_CHAINS_DEFAULT = false,
							ENFORCE_EXTENSIONS_CHECK_DEFAULT = false,
							CHECK_ENTIRE_CHAIN_DEFAULT = false,
							TRUST_BY_DEFAULT_DEFAULT = true

	;
		
	static wmChainVerifier Default;
	static boolean initialized = false;

	/**
	 * The DNs of all trusted certificates.
	 */
	protected Hashtable _trustedDNs;

	/**
	 * True if we allow the trustworthiness of certificate chains that 
	 * contain expired certificates.
	 */
	protected boolean 	_allowExpiredChains, 
						_enforceExtensionChecks, 
						_checkEntireChain, 
						_trustByDefault

	;

	/**
	 * Initializes the default instance of this class.
	 */
	static {
		init();
	}

	/**
	 * Constructs a default instance of <b>wmChainVerifier</b>.
	 */
	public wmChainVerifier() 
	{
		updateFromProperties();
		_trustedDNs = new Hashtable();		
	}
	
	/**
	 * Appends the specified certificate to the list of trusted 
	 * certificates.   Keep in mind that by the X509 standard root 
	 * certificates are always self-signed.
	 *
	 * @param certificate The new trusted certificate.
	 */
	public void addTrustedCertificate(X509Certificate certificate) 
	{
		super.addTrustedCertificate(certificate);
		Vector v = (Vector)_trustedDNs.get(certificate.getSubjectDN());
		if (v == null) {
			v = new Vector();
			_trustedDNs.put(certificate.getSubjectDN(), v);
		}
		if (!v.contains(certificate))
			v.addElement(certificate);
	}

	/**
	 * By default we don't trust certificate chains that contain expired
	 * certificates, but by passing <b>true</b> we tell the chain verifier
	 * to trust chains that contain expired certificates during the 
	 * verification process. 
	 *
	 * @param allow Pass <b>true</b> to allow expired certificates to be trusted
	 * during chain verification.
	 */
	public void allowExpiredChains(boolean allow) 
	{
		_allowExpiredChains = allow;
	}

	/**
	 * Returns the check-entire-chain setting.
	 */
	public boolean checkEntireChain() 
	{
		return _checkEntireChain;
	}

	/**
	 * Sets the check-entire-chain setting.
	 *
	 * @param check The new setting.
	 */
	public void checkEntireChain(boolean check) 
	{
		_checkEntireChain = check;
	}

	/**
	 * Checks whether the extensions of the certificate are relevant 
	 * for the given purpose. If extension checking is enforced and the
	 * certificate contains a key usage extensions that does not permit
	 * the given key usage, then an exception is thrown.
	 *
	 * @param chain All certificates.
	 * @param i     The index of the actual certificate to check.
	 *
	 * @exception CertificateException If certificate includes a key usage 
	 * extensions and does not permit the given key usage.
	 */
	protected void checkExtensions(X509Certificate[] chain, int i) throws CertificateException 
	{
		try {
			super.checkExtensions(chain, i);		
		} catch (CertificateException ce) {
			if (_enforceExtensionChecks) {
				JournalLogger.logDebugPlus(2,7,9, chain[i].getSubjectDN().toString());
				throw ce;
			}
		}
	}

	/**
	 * Clones this <b>wmChainVerifier</b>.
	 *
	 * @return A clone of this <b>wmChainVerifier</b>.
	 */
	public Object clone() 
	{
		wmChainVerifier c = new wmChainVerifier();
		c.signers = (Hashtable)signers.clone();
		c._trustedDNs = new Hashtable();
		for (Object dn : _trustedDNs.keySet())
			c._trustedDNs.put(dn, ((Vector)_trustedDNs.get(dn)).clone());
		c._allowExpiredChains = _allowExpiredChains;
		c._checkEntireChain = _checkEntireChain;
		c._enforceExtensionChecks = _enforceExtensionChecks;
		c._trustByDefault = _trustByDefault;
		return c;
	}

	/**
	 * By default we don't check an extended certificates for specialized
	 * useage.  By setting the <b>enforceExtensionCheck</b> property to true,
	 * a chain will be considered untrustworthy if any certificate contains
	 * extentions that disallow the way it's being used.
	 *
	 * @return Returns <b>true</b> iff extension checking is NOT currently
	 * being ignored.
	 */
	public boolean enforceExtensionChecking() 
	{
		return _enforceExtensionChecks;
	}
	
	/**
	 * Returns the default instance of this class.
	 */
	public static wmChainVerifier getDefault() 
	{
		if (!initialized) init();
		return Default;
	}

	/**
	 * By default we don't trust certificate chains that contain expired
	 * certificates. If <b>true</b> is returned here then the chain verifier
	 * trusts chains that contain expired certificates during the verification 
	 * process.
	 *
	 * @return Returns <b>true</b> if expired chains are allowed.
	 */
	public boolean ignoreExpiredChains() 
	{
		return _allowExpiredChains;
	}

	/**
	 * Initializes the class.
	 */
	public static void init() 
	{
		if (initialized)
			return;

		Default = new wmChainVerifier();
		Default.loadDefaultAuthorities();
		initialized = true;
	}

	/**
	 * Checks if this <b>signer</b> is currently trusted by "issuer"(s) 
	 * thats you've added to this <b>wmChainVerifier</b>.
	 *
	 * @param signer The X.509 certificate of the signer.
	 * @return <b>true</b> if signer is trusted.
	 */
	public boolean isSignerTrusted(X509Certificate signer) 
  {
    if (signer == null) return false;
    Vector v = (Vector)_trustedDNs.get(signer.getIssuerDN());
    if ((v == null) || (v.size() == 0)) return false;
    int n = v.size();
    for (int i=0; i < n; i++) {
	    try {
		    X509Certificate cert = (X509Certificate)v.elementAt(i);
		    signer.verify(cert.getPublicKey());
		    return true;
	    } catch (CertificateException | SignatureException | NoSuchProviderException
			    | InvalidKeyException | NoSuchAlgorithmException ignore) {}
    }
    return false;
	}

	/**
	 * Returns <b>true</b> if any certificate in the certificate chain
	 * is currently stored as trustworthy in this verifier.
	 *
	 * @param chain The X.509 certificate chain.
	 * @return <b>true</b> if the chain is trusted.
	 */
	public boolean isTrustedChain(X509Certificate[] chain)
		throws CertificateException
	{
		return isTrustedChain(chain, false);
	}

	public boolean isTrustedChain(X509Certificate[] chain, boolean reverse)
		throws CertificateException
	{
		// no trusted certificates registered: fall back to trust-by-default
		if ((signers == null) || (signers.size() == 0)) {
			return trustByDefault();
		}

		int len = chain.length;
		if (reverse) {
			X509Certificate[] reversedChain = new X509Certificate[len];
			for (int i=0; i < len; i++) {
				reversedChain[i] = chain[len - i - 1];
			}
			chain = reversedChain;
		}
		int i;
    for (i = 0; i < len; i++) {
      if (isTrustedCertificate(chain[i])) return true;
    }
    return isSignerTrusted(chain[i-1]);
	}
  
	protected void loadDefaultAuthorities() 
	{
		// setup certificate DB with trusted CA certificates
		String caDirPath = Config.getProperty("watt.security.CADir");
		if ((caDirPath == null) || (caDirPath.length() == 0)) {
			return;
		} 
		X509Certificate[] caCerts = Util.loadCertificatesFromDir(caDirPath);
		setTrustedCertificates(caCerts);
	}
	
	/**
	 * Allow/disallow extension checking on certificates.  If extension checking is 
	 * enabled and a certificate does not pass the check, it is considered untrustworthy.
	 *
	 * @param check If <b>true</b> any certificate will be rejected if it contains extensions
	 * that disallow the certificates current use.
	 */
	public void setExtensionChecking(boolean check) 
	{
		_enforceExtensionChecks = check;
	}

	/** 
	 * If a set of trusted certiciates is not registered with this verifier
	 * setting this to true will cause any such set of untrusted certificates
	 * to be trusted by default.
	 *
	 * @param trustByDefault If <b>true</b> any certificate will be trusted
	 * by default if no trusted certificates are registered with this verifier.
	 */
	public void setTrustByDefault(boolean trustByDefault) 
	{
		_trustByDefault = trustByDefault;
	}

	/** 
	 * Returns <b>true</b> iff trust by default has been set for this 
	 * verifier.
	 *
	 * @return Returns true if trust by default is set for this verifier.
	 */
	public boolean trustByDefault() 
	{
		return _trustByDefault;
	}

	public void updateFromProperties() 
	{
		_allowExpiredChains = (Config.getProperty(ALLOW_EXPIRED_CHAINS_PROP) == null)
			? ALLOW_EXPIRED_CHAINS_DEFAULT
			: Boolean.getBoolean(ALLOW_EXPIRED_CHAINS_PROP);

		_enforceExtensionChecks = (Config.getProperty(ENFORCE_EXTENSIONS_CHECK_PROP) == null)
			? ENFORCE_EXTENSIONS_CHECK_DEFAULT
			: Boolean.getBoolean(ENFORCE_EXTENSIONS_CHECK_PROP);

		_checkEntireChain = (Config.getProperty(CHECK_ENTIRE_CHAIN_PROP) == null)
			? CHECK_ENTIRE_CHAIN_DEFAULT
			: Boolean.getBoolean(CHECK_ENTIRE_CHAIN_PROP);

		_trustByDefault = (Config.getProperty(TRUST_BY_DEFAULT_PROP) == null)
			? TRUST_BY_DEFAULT_DEFAULT
			: Boolean.getBoolean(TRUST_BY_DEFAULT_PROP);

	}

	/**
	 * Verifies the certificate chain assuming the "other" certificates are
	 * already trustworthy.  
	 * Initially <b>chain[0]</b> is the target certificate, chain[1] 
	 * (if it exists) is the certificate that issued chain[0], 
	 * chain[2] (if it exists) is the certificate that issued chain[1], 
	 * etc.
	 *
	 * @param chain Array of X.509 certificates.
	 * @return Returns <b>true</b> if the entire chain checks out, throws
	 * a CertificateException if the chain does not.
	 *
	 * @exception java.security.cert.CertificateException If chain is not valid.
	 */
	public boolean verifyChain(X509Certificate[] chain, boolean reverse)
		throws CertificateException
	{
		int len = chain.length;
		if (reverse) {
			X509Certificate[] reversedChain = new X509Certificate[len];
			for (int i=0; i < len; i++) {
				reversedChain[i] = chain[len - i - 1];
			}
			chain = reversedChain;
		}
		try {
			for (int i=0; i < len; i++) {
				if (i > 0) {
					if (!chain[i].getSubjectDN().equals(chain[i-1].getIssuerDN()))						
						throw new LocalizedCertificateException(
																	 CertificateExceptionBundle.class,
																	 CertificateExceptionBundle.CERT_CHAIN_BROKEN, "");
					chain[i-1].verify(chain[i].getPublicKey());
				}
				if (chain[i].getSubjectDN().equals(chain[i].getIssuerDN())) { // self-signed
					chain[i].verify(chain[i].getPublicKey());
				}
				checkExtensions(chain, i);
				try {
					chain[i].checkValidity();
				}
				catch(CertificateExpiredException ce) {
					if (!_allowExpiredChains) {
						JournalLogger.logDebugPlus(2,8,9, 
									   chain[i].getSubjectDN().toString());
						if (ce.getMessage() == null) {
							throw new LocalizedCertificateExpiredException(
																	 CertificateExceptionBundle.class,
																	 CertificateExceptionBundle.CERT_EXPIRED, "",
								chain[i].getSubjectDN().toString());
						}
						throw ce; // re-throw original
					}					
				}
			}
			return true;
		} catch (CertificateException ce) {
			throw ce;
		} catch (Exception e) {
			throw new LocalizedCertificateException(
																	 CertificateExceptionBundle.class,
																	 CertificateExceptionBundle.CERT_ERROR_IN_CHAIN, "");
			 
		}
	}
}
