package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.V3Extension;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Represents an implementation of an X509TrustManagerInterface.
 *
 * <P>
 * The purpose of an implementation of the X509TrustManagerInterface is to
 * retrieve and validate certificates. A trust manager is also required to
 * return a particular certificate identified by its issuer distinguished name
 * and serial number. Similarly, implementations must return a particular
 * certificate identified by its subject key identifier.
 * <p>
 * This implementation stores certificates in a {@link CertificateGraph}
 * object.
 * <p>
 * When adding certificates, a certificate will only be stored if the
 * <i>KeyUsage</i> extension is not critical, or if the bits
 * <code>digitalSignature</code> and/or <code>nonRepudiation</code> are set.
 * <p>
 * The current implementation does not add CRLS to the store.
 * <p>
 * When certificates are requested by subject, only certificates whose
 * critical <i>KeyUsage</i> extension (if present) indicates the key may be
 * suitable for signing or non-repudiation are returned. Additionally, the
 * user's verification certificate is added to the graph when the
 * {@link Trustmanager} is initialized.
 * 
 */
public class Trustmanager implements X509TrustManagerInterface {
	private User user = null;

	/**
	 * This is the only value validateCertificate returns, and isTrusted treats exactly this value
	 * as trusted.
	 */
	private static final int TRUST_RESULT = 1;

	private static final boolean STRICT = false;

	private void exportCertificate(X509Certificate certificate, String fileName)
			throws UserNotLoggedInException, CertificationException {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(certificate.getEncoded());
			out.flush();
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the given certificates in the {@link CertificateGraph}.
	 * 
	 * @param certificates
	 *            The certificates to store.
	 */
	public void putCertificates(X509Certificate[] certificates) {
		if (certificates == null)
			return;
		for (int i = 0; i < certificates.length; i++) {
			try {
				// The cast is needed to call getExtension. A certificate without a KeyUsage
				// extension reaches the catch block below and is stored.
				if (((iaik.x509.X509Certificate) certificates[i])
						.getExtension(KeyUsage.oid).isCritical()) {
					boolean[] keyUsage = certificates[i].getKeyUsage();
					// In getKeyUsage, index 0 is digitalSignature and index 1 is nonRepudiation. A
					// certificate whose critical KeyUsage sets neither bit is skipped.
					if (!keyUsage[0] && !keyUsage[1])
						continue;
				}
			} catch (Exception e) {
				// probably doesn't contain a <i>KeyUsage</i> extension
			}
			CertificateGraph.Graph().addCertificate(
					(iaik.x509.X509Certificate) certificates[i]);
		}
	}

	/**
	 * Stores a CRL.
	 * <P>
	 * Currently a no-op.
	 * 
	 * @param crl
	 */
	public void putCRL(X509CRL crl) {
	}

	/**
	 * Load and initialize this object with profile credentials.
	 * 
	 * @exception UserNotLoggedInException
	 *                If the given user is not logged in.
	 * 
	 */
	public void load(User user) throws UserNotLoggedInException {
		// The field is assigned before any check, so load(null) drops a previously loaded user and
		// validateCertificate then reports that no root of trust exists.
		this.user = user;

		// a null user is accepted
		if (user == null) {
			return;
		}

		// This throws after the field has been set, so the instance keeps the user that was
		// rejected.
		if (!user.isLoggedIn())
			throw new UserNotLoggedInException("Failed to create a trust manager");
		try {
			// The verification certificate goes into the shared CertificateGraph, where the
			// getCertificate lookups search. Any failure here is ignored, and loading still
			// succeeds.
			CertificateGraph.Graph().addCertificate(
					this.user.getVerificationCertificate());
		} catch (Exception e) {
		}
	}

	/**
	 * Determines the trust of the specified X509 certificate.
	 * <P>
	 * This method validates the specified certificate, and returns
	 * <code>true</code> if the certificate can be trusted, or <code>false</code>
	 * if the certificate cannot be trusted.
	 * 
	 * @param certificate
	 *            The certificate to be validated.
	 * @return <code>true</code> if the certificate can be trusted; or
	 *         <code>false</code> if it cannot be trusted.
	 * @exception X509TrustManagerException
	 *                If any error occurs.
	 * 
	 */
	public boolean isTrusted(X509Certificate certificate)
			throws X509TrustManagerException {
		int trustResult;
		try {
			// validateCertificate either returns TRUST_RESULT or throws, so this method returns
			// true or throws. Every failure, including a missing user, becomes an
			// X509TrustManagerException whose single parameter is the exception text.
			trustResult = validateCertificate(certificate);
		} catch (Exception e) {
			Object[] parms = new Object[1];
			parms[0] = e.toString();
			throw new X509TrustManagerException("X509TrustManager.01", parms);
		}
		return (trustResult == TRUST_RESULT);
	}

	/**
	 * Validates the specified X509 certificate.
	 * <P>
	 * This method validates the specified certificate. If any error occurs during
	 * the validation of certificate, an exception will be thrown. This will
	 * prevent the caller from distinguishing between the case of an unexpected
	 * exception, and the case where validation was attempted and the certificate
	 * was found to be unacceptable. Therefore, the preferred method in most
	 * cases is to call <code>isTrusted</code>.
	 * 
	 * @param certificate
	 *            The certificate to validate.
	 * @return <code>TRUST_RESULT</code> if validation succeeded.
	 * 
	 * @exception UserNotLoggedInException
	 *                If no user has been loaded.
	 * @exception CertificationException
	 *                If any error occurs during validation.
	 */
	private int validateCertificate(X509Certificate certificate)
			throws UserNotLoggedInException, CertificationException {
		if (user == null) {
			throw new UserNotLoggedInException(
					"No root of trust has been initialized!");
		}
		// This throws if validation fails. The returned path is not used, so reaching the return
		// means the certificate was accepted. It also throws if the user has logged out since
		// load.
		user.getCertificateStore().validate(
				(iaik.x509.X509Certificate) certificate);
		return TRUST_RESULT;
	}

	/**
	 * Checks if the specified X509 certificate can be processed.
	 * <P>
	 * Currently performs no checks.
	 * 
	 * @param certificate
	 *            The certificate to be checked.
	 */
	private void checkCertificate(X509Certificate certificate)
			throws UserNotLoggedInException, CertificationException {
	}

	/**
	 * Get all trusted certificates for the given subject.
	 * <P>
	 * The user's certificate store is searched while the directory of the
	 * certificate verifier is temporarily disabled.
	 * 
	 * @param principal
	 *            The subject distinguished name.
	 * 
	 * @return If at least one certificate is found the array of X509Certificate
	 *         is returned, it contains all found certificates. If no
	 *         certificates found this method returns <code>null</code>.
	 * @exception X509TrustManagerException
	 *                If the user is not logged in.
	 * 
	 */
	public X509Certificate[] getCertificates(Principal principal)
			throws X509TrustManagerException {
		Vector certificateVector = new Vector();
		X509Certificate[] certificates = null;

		// Set of certificates returned by CollectionCS.find
		CertificateSet certificateSet = null;

		ValidationInfo certVerifier = null;
		try {
			certVerifier = user.getCertVerifier();
		} catch (UserNotLoggedInException e) {
			Object[] parms = new Object[1];
			parms[0] = e.toString();
			throw new X509TrustManagerException("X509TrustManager.01", parms);
		}

		LdapDirectory directory = certVerifier.getDirectory();
		// The directory is detached so the store search below stays local and does no directory
		// lookup. Because getCertVerifier returns the user's shared verifier, other callers also
		// see no directory until it is restored, so every exit path must put it back.
		certVerifier.setDirectory(null);
		try {
			certificateSet = user.getCertificateStore().find(principal);

			if (certificateSet == null) {
				// Failed to find certificates
				certVerifier.setDirectory(directory);
				return null;
			}

			// Cast to an iaik.x509.X509Certificate array to invoke getExtension()
			iaik.x509.X509Certificate[] tmpCertificateSet = 
				certificateSet.getCertificates();

			for (int i = 0; i < tmpCertificateSet.length; i++)	{
				// Each certificate is added first and removed again if it fails the KeyUsage rule.
				// Certificates without KeyUsage, or with a non-critical one, are kept.
				certificateVector.addElement(tmpCertificateSet[i]);

				// If the <i>KeyUsage</i> extension is present and marked
				// as <i>critical</i>, then the keyUsage must include
				// the usage of a digital signature or nonRepudiation
				V3Extension keyUsageExt = tmpCertificateSet[i].getExtension(KeyUsage.oid);
				if (keyUsageExt != null && keyUsageExt.isCritical()) {
					boolean[] keyUsage = tmpCertificateSet[i].getKeyUsage();
					if (!keyUsage[0] && !keyUsage[1])
						certificateVector.remove(tmpCertificateSet[i]);
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// Runs after the try on both the normal and the exception path, so the directory is always
		// restored once the search has started.
		certVerifier.setDirectory(directory);
		// Returns null rather than an empty array when nothing is left after filtering.
		if (certificateVector.isEmpty())
			return null;
		else {
			certificates = new X509Certificate[certificateVector.size()];
			certificateVector.copyInto(certificates);

			return certificates;
		}
	}

	private Vector listAllCertificates() {
		iaik.x509.X509Certificate[] certs = CertificateGraph.Graph()
				.getCertificates();
		Vector v = new Vector();
		for (int i = 0; i < certs.length; i++) {
			v.addElement(certs[i]);
		}
		return v;
	}

	/**
	 * Get a certificate with the specified subject key identifier.
	 * 
	 * @param subjectKeyIdentifier
	 *            The certificate's SubjectKeyIdentifier.
	 * @return The certificate with the identifier if it was found; otherwise, if
	 *         the specified certificate could not be found or the user is not
	 *         logged in, returns <code>null</code>.
	 * 
	 */
	public X509Certificate getCertificate(byte[] subjectKeyIdentifier)
			throws X509TrustManagerException {
		iaik.x509.X509Certificate certificate = null;
		iaik.x509.X509Certificate[] certificates = null;

		if (!user.isLoggedIn()) {
			return null;
		}

		try {
			// This searches the shared CertificateGraph, not the user's certificate store, and
			// returns the first certificate whose identifier matches.
			certificates = CertificateGraph.Graph().getCertificates();
			if (certificates.length == 0) {
				return null;
			}

			for (int i = 0; i < certificates.length; i++) {
				byte[] byteArr = ((SubjectKeyIdentifier) (certificates[i]
						.getExtension(SubjectKeyIdentifier.oid))).get();
				// Identifiers of different length can never match. Equal lengths are then compared
				// byte by byte.
				if (byteArr.length == subjectKeyIdentifier.length) {
					boolean match = true;
					for (int k = 0; k < byteArr.length; k++) {
						if (byteArr[k] != subjectKeyIdentifier[k]) {
							match = false;
							break;
						}
					}
					if (match) {
						certificate = certificates[i];
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return certificate;
	}

	/**
	 * Get a certificate with the specified issuer distinguished name and serial
	 * number.
	 * 
	 * @param issuerName
	 *            The certificate's issuer distinguished name as ISO X.500 name
	 *            type.
	 * @param serialNumber
	 *            The certificate's serial number.
	 * @return The certificate with specified issuer name and serial number if it
	 *         was found; otherwise, if the specified certificate could not be
	 *         found or the user is not logged in, returns <code>null</code>.
	 * 
	 */
	public X509Certificate getCertificate(Principal issuerName,
			BigInteger serialNumber) throws X509TrustManagerException {
		iaik.x509.X509Certificate certificate = null;
		iaik.x509.X509Certificate[] certificates = null;

		if (!user.isLoggedIn()) {
			return null;
		}

		try {
			certificates = CertificateGraph.Graph().getCertificates();
			if (certificates.length == 0) {
				return null;
			}

			// Both the wanted issuer and each certificate's issuer are parsed into Name objects
			// and compared with Name.equals, not as raw strings.
			Name dn = 
				new Name(issuerName.getName());

			// Check for a matching certificate.
			Name subject = null;
			for (int i = 0; i < certificates.length; i++) {

				subject = new Name(
						certificates[i].getIssuerDN().getName());

				// Check if certificate's issuer DN and SN match
				if (subject.equals(dn)) {
					// BigInteger.equals compares numeric value, so the first certificate matching
					// both issuer and serial wins.
					if (certificates[i].getSerialNumber().equals(serialNumber)) {
						certificate = certificates[i];
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		return certificate;
	}

	/**
	 * Delegates to load, so a null user is accepted and a user who is not logged in is rejected.
	 */
	public Trustmanager(User user) throws UserNotLoggedInException {
		load(user);
	}

	public Trustmanager() {
	}
}
