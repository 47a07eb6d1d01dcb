package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Class to update a credential stored in a flat file
 */
class FilenameProfileWriterImpl extends StreamProfileWriterImpl
{
    private String filePath; 

	//--- Constructor

	/**
	 * Constructs a writer object that saves the profile to the given file path.
	 *
	 * @param filePath          path of the file the profile is written to.
	 * @param _profileName      name of the profile.
	 */
	public FilenameProfileWriterImpl( String filePath, String _profileName, int securityStore )
			throws NoSuchAlgorithmException, UserFatalException
	{
		super( _profileName, securityStore);
		this.filePath = filePath;
	}


	//--- Update the credential

	/**
	 * Writes the profile to the file.
	 */
	synchronized void save() throws UserFatalException
	{
		
				try 
				{
					// Opening the stream creates the file or truncates it, so earlier contents are
					// gone before the profile is written.
					FileOutputStream profileStream = new FileOutputStream (filePath);

					try
					{
						m_iniFile.writeStream (profileStream);
					}
					finally
					{
						profileStream.close ();
					}
				}
				catch (IOException ex)
				{
					throw new UserFatalException( ex.getMessage());
				}
			

	}
}
