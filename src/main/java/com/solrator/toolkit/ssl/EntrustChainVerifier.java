package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Trusts exactly one signer, the subject of the user's CA certificate, and validates chains
 * against the user's certificate store.
 */
public class EntrustChainVerifier extends ChainVerifier
{
 		Vector				trustedPrincipals;

 		CollectionCS	certificateStore;



	 /**
	 *  <P>
	 *  Verifies a given certificate chain up to a root CA.
     *  <BR>
     *  <B><FONT color="Red">Exceptions: None</FONT></B>
     *	</P>
	 *
	 *	@param  certificateChain  The X509 certificate chain.
	 *	@param  transport  The SSL connection the certificate chain was sent by
	 * 											(the client or server).
	 *
	 *  @return  true if the certificate is valid, false otherwise.
	 *
	 */
	public boolean verifyChain(	X509Certificate[]	certificateChain,
															SSLTransport				transport	)
	{
		// Any exception counts as an unverified chain. This includes an empty chain, where element
		// 0 is missing, and a certificate that is not an iaik X509Certificate.
		try
		{
			X509Certificate	userCertificate	=	certificateChain[0];

			CertificateGraph	graph	=	CertificateGraph.Graph();

			// Element 0 is taken as the end-entity certificate; every later element is added to
			// the graph.
			for (int i = 1; i < certificateChain.length; i++)
				graph.addCertificate((iaik.x509.X509Certificate) certificateChain[i]);

			// Failure must surface as an exception, because reaching the return means success.
			certificateStore.validate((iaik.x509.X509Certificate)userCertificate);

			return	true;

		}	catch (Exception e)	{	}

		return	false;
	}


	 /**
	 *  <P>
	 *  Returns the principals trusted as certificate signers.
     *  <BR>
     *  <B><FONT color="Red">Exceptions: None</FONT></B>
     *	</P>
	 *
	 *	@return  An Enumeration of Principal objects.  Each object is a trusted
	 * 						 principal as a signer for a certificate.
	 *
	 */
	public Enumeration getTrustedPrincipals()
	{
		return trustedPrincipals.elements();
	}


	/**
	 * Constructor for EntrustChainVerifier
	 */
	public EntrustChainVerifier(User user)
		throws UserNotLoggedInException
	{
		certificateStore	=	user.getCertificateStore();

		Principal							p	=	user.getCaCertificate().getSubjectDN();

		// The trusted set holds only the CA subject added below.
		trustedPrincipals	=	new Vector();

		trustedPrincipals.addElement(p);
	}

}
