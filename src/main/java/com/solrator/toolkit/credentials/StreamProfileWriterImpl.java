package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Writes the profile held in m_iniFile to an OutputStream. The stream is closed after the first
 * write, so it takes one write only; FilenameProfileWriterImpl saves to a file instead and can be
 * written again.
 */
class StreamProfileWriterImpl extends CredentialWriter2
{
	/**
	 * @param out the stream the profile is written to
	 * @param algorithm the pbe algorithm, or null for the one the profile has or the default
	 * @param hashCount the hash count, or 0 for the one the profile has or the default
	 */
	StreamProfileWriterImpl(OutputStream out, String algorithm, int hashCount)
			throws NoSuchAlgorithmException, UserFatalException
	{
		super(out, algorithm, hashCount);
	}

	/**
	 * For subclasses that save the profile elsewhere.
	 */
	StreamProfileWriterImpl(String algorithm, int hashCount)
			throws NoSuchAlgorithmException, UserFatalException
	{
		super(algorithm, hashCount);
	}

	synchronized void commit() throws UserFatalException
	{
		save();
	}

	/**
	 * Writes the profile to the stream and closes it.
	 */
	synchronized void save() throws UserFatalException
	{
		super.commit();
	}
}
