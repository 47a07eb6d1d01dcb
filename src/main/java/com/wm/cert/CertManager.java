package com.wm.cert;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * A factory class for obtaining 'concrete' X509CertIf instances.  The provider
 * class is taken from the watt.security.certProvider property.
 *
 * @see X509CertIf
 */


public final class CertManager
{


// Fields
    static final String	      DEF_PROVIDER = "com.wm.ext.iaik.IAIKCert";

	private static Class      gProviderCertClass;

	// Table of trusted Certificate Authority X509 certificates
	static Hashtable gTrustedCAs;


// Constructor/Initializer

    static
    {
		init();
    }


// Methods

    public static void init()
    {
		String sProv = Config.getProperty("watt.security.certProvider");
		sProv = (sProv == null) ? "" : sProv.trim();

		if (! setProvider(sProv))
			setProvider(DEF_PROVIDER);

		loadTrustedCAs();
    }

   /**
    * Determine whether the certificate chain is trusted, that is, that
    * a certificate of the chain has been signed by one of the trusted
    * Certificate Authorities, and each certificate before it is within its
    * validity period and signed by the next one.
    *
    * @param certChain intermediate certificate chain, the leaf first
    * @return true if valid, otherwise false
    */
   public static boolean isTrustedChain(X509CertIf[] certChain)
   {
		if (certChain != null)
		{
			// Check whether a certificate of the chain is signed by a CA
			for (int i = 0; i < certChain.length; i++)
			{
				if (! certChain[i].checkValidity())
					return false;

				Name dn = (Name)certChain[i].getIssuerDN();

				if (dn != null)
				{
					String sDN = dn.toString().trim();

					if (sDN != null && gTrustedCAs.containsKey(sDN))
					{
						// CA Certificate exists; check signature
						X509CertIf oCert = (X509CertIf)gTrustedCAs.get(sDN);
   						if (certChain[i].verify(oCert.getPublicKey()))
   							return true;
					}
				}

				// Otherwise the next certificate must have signed this one
				if (i + 1 < certChain.length && ! certChain[i].verify(certChain[i + 1].getPublicKey()))
					return false;
			}
		}

		return false;
	}

   /**
	* Load the list of trusted Certificate Authorities from a directory.  Each
	* file within the directory is read in and the Certificate represented by
	* the file is then added to the trusted database using the Principal as
	* the key.
	*/
    static void loadTrustedCAs()
    {
		gTrustedCAs = new Hashtable();

		String sCADir = Config.getProperty("watt.security.CADir");
		sCADir = (sCADir == null) ? "" : sCADir.trim();

		if (sCADir.length() == 0)
    		return;

		File dir = new File(sCADir);

		if (! dir.exists() || ! dir.isDirectory())
    		return;

		String[] sFileList = dir.list();

		if (sFileList == null || sFileList.length == 0)
    		return;

		sCADir += File.separator;

		for (int i = 0; i < sFileList.length; i++)
		{
			FileInputStream is = null;
    		try
    		{
				is = new FileInputStream(sCADir + sFileList[i]);

				X509CertIf oCA = CertManager.newInstance();
				oCA.initialize(is);

				// Store the CA certificate using the Subject as the key
				Name dnSubject = (Name)oCA.getSubjectDN();
				gTrustedCAs.put(dnSubject.toString().trim(), oCA);
    		}
    		catch (Exception e)
    		{
				// nothing to do - simply journal the fact that we
				// couldn't load a given certificate
				JournalLogger.logDebugPlus(2,
    									   3,
    									   9,
    									   sFileList[i],
    									   e.getMessage());
    		}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

   /**
    * Return a new instance of a class implementing the X509CertIf interface.  Note
    * that the underlying concrete implementation class must have a default constructor.
    *
    * @return a new X509CertIf instance
    */
    public static X509CertIf newInstance()
    {
		try
		{
			return (X509CertIf)gProviderCertClass.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
    }

   /**
    * Return a new array of instances of classes implementing the X509CertIf interface.  Note
    * that the underlying concrete implementation class must have a default constructor.
    *
    * @param size of array instances
    * @return an array of new X509CertIf instances
    */
    public static X509CertIf[] newInstanceArray(int size)
    {
		try
		{
            X509CertIf[] aCert = (X509CertIf[])Array.newInstance(gProviderCertClass, size);
			for (int i = 0; i < aCert.length; i++)
				aCert[i] = CertManager.newInstance();

			return aCert;
		}
		catch (Exception e)
		{
			return null;
		}
    }


   /**
    * Given an array of opaque Objects (Sun X509Cert[] for example, or
    * an iaik X509Cert[]) return an array of X509CertIf instances
    *
    * @param oCerts Object array of provider-specific/opaque Cert objects
    * @return an array of new X509CertIf instances
    */
    public static X509CertIf[] newInstanceArray(Object[] oCerts)
    {
    	if (oCerts == null || oCerts.length == 0)
    		return null;

        X509CertIf[] aCert = new X509CertIf[oCerts.length];
		for (int i = 0; i < aCert.length; i++)
		{
			aCert[i] = CertManager.newInstance();
			aCert[i].setCertificate(oCerts[i]);
		}

		return aCert;
    }


   /**
    * Set the X509Cert provider.  The specified class must implement the X509CertIf
    * interface and must have a default constructor.
    *
    * @param sProvider X509Cert provider class
    * @return true if successfully set, otherwise false
    */
    static boolean setProvider(String sProvider)
    {
		if (sProvider == null || sProvider.length() == 0)
    		return false;

		try
		{
    		// -- Set the certificate class;
			gProviderCertClass = Class.forName(sProvider);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
    }


}
