package com.wm.app.repo;

import com.wm.util.LocalizedException;

/** 
 * General exception thrown when if there is some error or number of errors related
 * to Repository activity, specifically Naming Context activity.
 *
 * <p> Note, to support exception nexting there is a field that can be
 * set to another exception, providing the <code>getTrappedException()</code>
 * method to access the trapped exception.</p>
 */

public class RepositoryException extends LocalizedException
{
	/**
	 * If this Exception is embedded within some other exception, this is the
	 * exception that was trapped by this instance.
	 */
	Exception ex;

	/** 
	 * Constructor for the RepositoryException.
	 *
	 * @param bundleClass The I18n bundle we should look in for the string.
	 * @param bundleKey The key to identify the string. 
	 * @param bundleSourceId The id to identify the source.
	 */ 
	public RepositoryException(Class bundleClass, String bundleKey, String bundleSourceId) {
		super(bundleClass, bundleKey, bundleSourceId);
	}

	/**
	 * Constructor for the RepositoryException.
	 *
	 * @param bundleClass The I18n bundle we should look in for the string.
	 * @param bundleKey The key to identify the string.
	 * @param bundleSourceId The id to identify the source.
	 * @param param second param on I18n string.
	 */
	public RepositoryException(Class bundleClass, String bundleKey, String bundleSourceId, String param)
	{
		super(bundleClass, bundleKey, bundleSourceId, param);
	}

	/**
	 * Constructor for the RepositoryException. Use this when you need to you want to
	 * identify the bundle class, bundle key, and pass some substitution for the bundle string.
	 *
	 * @param bundleClass The I18n bundle we should look in for the string.
	 * @param bundleKey The key to identify the string. 
	 * @param bundleSourceId The id to identify the source.
	 * @param substitutions an object array of substitutions for this key.
	 */ 
	public RepositoryException(Class bundleClass, String bundleKey, String bundleSourceId, Object[] substitutions) {
		super(bundleClass, bundleKey, bundleSourceId, substitutions);
	}

	/**
	 * Constructor to build a new exception that wraps another exception.
	 * @param ex The exception to trap; its string form becomes the message.
	 */
	public RepositoryException(Exception ex)
	{
		// The message is ex.toString(), which includes the wrapped exception's class name. ex is
		// kept for getTrappedException, but RepositoryContext forwards only getMessage() to
		// NamingException callers.
		super(ex.toString());
		this.ex = ex;
	}

	/**
	 * Constructor to build a new exception whose key is set from a string.
	 * @param s A string to set as the message when the exception gets thrown.
	 */
	public RepositoryException(String s)
	{
		super(s);
	}

	/**
	 * If you're exception is related to some other exception?
	 * 
	 * @return The exception trapped by this instance.
	 */
	public Exception getTrappedException()
	{
		// Null unless this instance was built with the RepositoryException(Exception) constructor.
		return ex;
	} // getTrappedException

} // RepositoryException
