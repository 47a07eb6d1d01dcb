/*
 * Fetches the raw bytes of a policy certificate for a DN and common name from one of two sources
 * chosen by mode. When mode equals the officer role, the bytes come from an LDAP directory; when
 * it equals the admin role, they come from a Base64 entry in an INI file. Directory, INI file and
 * mode are set through static accessors that take the loader as their first argument. Until
 * setMode is called, mode holds whatever ClientSettings.invalidRole returns.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.UnsupportedEncodingException;

class PolicyLoader
{
	private final ClientSettings settings;
	private LdapDirectory directory;
	private IniFile iniFile;
	private int mode;

	PolicyLoader(ClientSettings a_settings)
	{
		settings = a_settings;
		mode = ClientSettings.invalidRole(settings);
	}

	static void setDirectory(PolicyLoader loader, LdapDirectory _directory)
	{
		loader.directory = _directory;
	}

	static LdapDirectory getDirectory(PolicyLoader loader)
	{
		return loader.directory;
	}

	static void setIniFile(PolicyLoader loader, IniFile _iniFile)
	{
		loader.iniFile = _iniFile;
	}

	static IniFile getIniFile(PolicyLoader loader)
	{
		return loader.iniFile;
	}

	static void setMode(PolicyLoader loader, int _mode)

	{
		loader.mode = _mode;
	}

	static int getMode(PolicyLoader loader)
	{
		return loader.mode;
	}

	static byte[] loadPolicyBytes(PolicyLoader loader, String dn, String commonName)
		throws javax.naming.NamingException, javax.naming.NoInitialContextException, java.security.cert.CertificateException
	{
		return loader.readPolicyBytes(dn, commonName);
	}

	private byte[] readPolicyBytes(String dn, String commonName)
		throws javax.naming.NamingException, javax.naming.NoInitialContextException, java.security.cert.CertificateException
	{
		byte[] policyBytes = null;

		if(mode == ClientSettings.officerRole(settings))
		{
			// With no directory set, the officer path returns null instead of failing.
			if(directory == null) return policyBytes;
			try
			{
				byte[][] attributeValues = directory.getAttr(dn, commonName);
				// Only the first attribute value is used; a null result leaves policyBytes null.
				if(attributeValues != null) policyBytes = attributeValues[0];
			}
			catch(javax.naming.NoInitialContextException ne2)
			{
				throw new javax.naming.NoInitialContextException("Cannot connect to a Directory: " + ne2.getMessage());
			}
			catch(javax.naming.NamingException ne)
			{
				throw new javax.naming.NamingException("Failed to access a Directory at: " + ne.getMessage());
			}
		}
		if(mode == ClientSettings.adminRole(settings))
		{
			if(iniFile == null) return null;
			byte[] certBytes = null;
			// The section comes from the normalized DN, and the key is the certificate type name
			// for commonName.
			String normalizedSection = ClientSettings.normalizeDn(settings, dn,commonName);
			String certString = iniFile.getString(normalizedSection, ClientSettings.certTypeName(settings, commonName));
			try
			{
				// The entry is turned into bytes as ISO-8859-1 under two charset spellings,
				// falling back to the platform default charset only if neither name is known.
				certBytes = certString.getBytes("iso_8859-1");
			}
			catch(UnsupportedEncodingException uee)
			{
				try
				{
					certBytes = certString.getBytes("iso8859-1");
				}
				catch(UnsupportedEncodingException uee2)
				{
					certBytes = certString.getBytes();
				}
			}
			byte[] decodedBytes = null;
			try
			{
				// An empty entry skips decoding and yields null; a Base64 error names the section
				// in the exception.
				if(certBytes.length != 0) decodedBytes = iaik.utils.Util.Base64Decode(certBytes);
			}
			catch(iaik.utils.Base64Exception be)
			{
				throw new java.security.cert.CertificateException( "Failure parsing policy certificate in cache file section " + normalizedSection + be.getMessage());
			}
			policyBytes = decodedBytes;
		}
		return policyBytes;
	}
}
