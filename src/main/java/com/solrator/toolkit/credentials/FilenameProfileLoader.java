/*
 * Loads a credential profile by reading the named INI file into the inherited m_iniFile field.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.IniFile;

import java.io.FileNotFoundException;

class FilenameProfileLoader extends ProtectedCredential
{
	public FilenameProfileLoader( String fileName ) throws FileNotFoundException
	{
		m_iniFile = new IniFile( fileName);
	}

}
