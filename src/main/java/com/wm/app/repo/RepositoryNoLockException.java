package com.wm.app.repo;

/**
 * Exception thrown by the Repository when the Repository entry is
 * locked for long term modification.
 */
public class RepositoryNoLockException extends RepositoryException
{
	/**
	 * Exception constructor.
	 */
	public RepositoryNoLockException(Exception ex)
	{
		// Goes through the wrapping constructor, so getTrappedException returns ex.
		super(ex);
	}
	/**
	 * Exception constructor.
	 */
	public RepositoryNoLockException(String s)
	{
		super(s);
	}
} // class RepositoryNoLockException
