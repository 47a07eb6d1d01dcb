package com.wm.cert;

import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;

/**
 *
 * An interface abstracting away a specific provider.
 * Providers *must* implement this interface and *must*
 * have default, no argument constructors
 *
 */


public interface X509CertIf
{
	public int getVersion();

	public Date getNotBefore();

	public Date getNotAfter();

	public Principal getSubjectDN();

	public Principal getIssuerDN();

	public byte[] getFingerprint();

	public PublicKey getPublicKey();

	// Object Initializers
	public void initialize(InputStream is) throws Exception;

	public void setCertificate(Object obj);

	// Validation
	public boolean verify();

	public boolean verify( PublicKey key);

	public boolean checkValidity();

	public boolean checkValidity( Date date);

	public String toString();
}
