/*
 * Maps certificate error codes 9001 to 9004 to English message text under facility 9.
 * wmChainVerifier uses these keys when it throws localized certificate exceptions.
 */
package com.wm.security.resources;

import com.wm.util.B2BListResourceBundle;

public
class CertificateExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Codes are stored as strings, for example "9001", because they serve as bundle keys.
	 */
	public static final String CERT_CHAIN_BROKEN		= String.valueOf(9001);
	public static final String CERT_ERROR_IN_CHAIN		= String.valueOf(9002);
	public static final String CERT_UNSUPPORTED_CRITICAL_EXT		= String.valueOf(9003);
	public static final String CERT_EXPIRED		= String.valueOf(9004);

	/**
	 * Each row pairs a key with its message; {0} in the expired message is a placeholder for a
	 * formatting argument.
	 */
	static final Object[][] contents = {
			{ CERT_CHAIN_BROKEN,               "Certificate chain broken: not linked properly"},
			{ CERT_ERROR_IN_CHAIN,                               "Error in certificate chain"},
			{ CERT_UNSUPPORTED_CRITICAL_EXT,     "Certificate contains an unsupported critical extension"},
			{ CERT_EXPIRED,  			"Certificate issued to {0} has expired"},
		};

		@Override
		public int getFacility()
		{
			return 9;
		}

		@Override
		public Object[][] getContents()
		{
			return contents;
		}
}
