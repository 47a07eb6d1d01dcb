/*
 * Translates between cipher suite names and the library's CipherSuite constants, and converts
 * X.509 certificates between the java.security.cert and javax.security.cert types. fromStringArray
 * looks up each requested name in CIPHER_SUITE_NAMES and takes the constant at the same index in
 * CIPHER_SUITES. Each convert method runs the matching recode overload on every array element, and
 * recode works by encoding the certificate and parsing those bytes as the other type.
 */
package iaik.security.jsse.utils;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

/**
 * Miscellaneous utility methods.
 * 
 *  
 */
public class Util
{
	/**
	 * Parallel to CIPHER_SUITE_NAMES: entry j here must be the suite named by entry j there, so
	 * adding, removing or reordering a suite needs the same change in both arrays.
	 */
	public static final CipherSuite[] CIPHER_SUITES =
	{
		CipherSuite.SSL_RSA_WITH_NULL_MD5,
		CipherSuite.SSL_RSA_WITH_NULL_SHA,
		CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
		CipherSuite.SSL_RSA_WITH_RC4_128_MD5,
		CipherSuite.SSL_RSA_WITH_RC4_128_SHA,
		CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
		CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
		CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
		CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
		CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
		CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
		CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
		CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
		
		CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
		CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5,
		CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA,
		CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, 
	
		CipherSuite.SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA,
		CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
		CipherSuite.SSL_RSA_EXPORT1024_WITH_RC4_56_SHA,
		CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
		CipherSuite.SSL_DHE_DSS_WITH_RC4_128_SHA,
		
	};

	// names by the same index as CIPHER_SUITES
	public static final String[] CIPHER_SUITE_NAMES =
	{
		"SSL_RSA_WITH_NULL_MD5", "SSL_RSA_WITH_NULL_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_RC4_128_MD5",
		"SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
		"SSL_RSA_WITH_IDEA_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_DH_DSS_WITH_DES_CBC_SHA",
		"SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DH_RSA_WITH_DES_CBC_SHA", "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
		
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", 
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",

		"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DH_anon_WITH_RC4_128_MD5", 
		"SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSL_DH_anon_WITH_DES_CBC_SHA",
		"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 

		//	additional cipher suites

		"SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA",	
		"SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT1024_WITH_RC4_56_SHA",
		"SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA",
	
		"SSL_DHE_DSS_WITH_RC4_128_SHA",
	};

	/**
	 * Returns null, not an empty list, when no name matches, which includes an empty input array;
	 * a null array throws NullPointerException at the length check.
	 */
	public static CipherSuiteList fromStringArray(String[] cipherSuites) {
		CipherSuiteList suiteList = null;
		// Names are kept in input order and unknown names are skipped silently; for
		// {"SSL_RSA_WITH_RC4_128_MD5", "FOO"} the match at j = 3 builds the list from
		// CIPHER_SUITES[3], "FOO" matches nothing, and the list holds one suite.
		for (int i= 0; i < cipherSuites.length; i++) {
			for (int j = 0; j < CIPHER_SUITE_NAMES.length; j++) {
				if (CIPHER_SUITE_NAMES[j].equals(cipherSuites[i])) {
					// The first match has to go through the constructor, because there is no list
					// yet to add to.
					if (suiteList == null) {
						suiteList = new CipherSuiteList(CIPHER_SUITES[j]);
					} else {
						suiteList.add(CIPHER_SUITES[j]);
					}
				}
				
			}
		}
		return suiteList;
	}
	

	/**
	 * The result always has the input's length; a certificate that recode cannot convert leaves
	 * null at its index instead of being dropped.
	 */
	public static javax.security.cert.X509Certificate[] convert(
		java.security.cert.X509Certificate[] certs
	) {	 
		javax.security.cert.X509Certificate[] returnCerts =
			new javax.security.cert.X509Certificate[certs.length]; 
		for (int i = 0; i < certs.length; i++) {
			returnCerts[i] = recode(certs[i]);
		}
		return returnCerts;
	}

	public static java.security.cert.X509Certificate[] convert(
		javax.security.cert.X509Certificate[] certs
	) {	 
		// The array's runtime type is the IAIK class, so only IAIK certificates or null can be
		// stored in it, which is what recode returns.
		java.security.cert.X509Certificate[] returnCerts =
			new iaik.x509.X509Certificate[certs.length]; 
		for (int i = 0; i < certs.length; i++) {
			returnCerts[i] = recode(certs[i]);
		}
		return returnCerts;
	}

	/**
	 * Create a <code>javax.security.cert.X509Certificate</code> from an IAIK X.509
	 * certificate given as <code>java.security.cert.X509Certificate</code>.
	 *
	 * @param cert <code>java.security.cert.X509Certificate</code> the input certificate.
	 * 
	 * @return the converted certificate, or <code>null</code> if the conversion fails.
	 */
	public static javax.security.cert.X509Certificate recode(
		java.security.cert.X509Certificate cert) {
		// The cast sits inside the try, so a certificate that is not the IAIK class yields null,
		// just as an encoding or parsing failure does.
		try {
			return javax.security.cert.X509Certificate.getInstance(
					((iaik.x509.X509Certificate)cert).toByteArray());
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Create a java.security.cert.X509Certificate from a javax.security.cert.X509Certificate
	 *
	 * @param cert the input certificate.
	 * @return the converted certificate, or <code>null</code> if the conversion fails.
	 */
	public static java.security.cert.X509Certificate recode(
		javax.security.cert.X509Certificate cert) {
		try {
			// Re-parses the certificate's encoded bytes; any exception from getEncoded or from
			// parsing makes the result null.
			return new iaik.x509.X509Certificate(cert.getEncoded());
		} catch (Exception ex) {
			return null;
		}
	}

}
