package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A repository is a container for contexts.
 */

public abstract class RepositoryBase {
	protected RepositoryBase(){}

	public static RepositoryBase _repository = null;

	/**
	 * Lock for the lazy creation of _repository in getCurrent().
	 */
	public static Object _repositorySync = new Object();

	/**
	 * Determine if a context exists in the repository.
	 *
	 * @param context Context name.
	 * @return  <b>true</b> if the context with the given name exists.
	 * @throws RepositoryException  error occurred while attempting operation.
	 */

	public abstract boolean contextExists(String context)
	throws RepositoryException;

	/**
	 * Create a RepositoryContext having the given name.
	 *
	 * @param context Context name.
	 * @exception  RepositoryException  error occurred while attempting operation.
	 * @return  newly created context.
	 */

	public abstract RepositoryContext createContext(String context)
	throws RepositoryException;


	/**
	 * Delete a RepositoryContext for the given <i>context</i>.
	 *
	 * @param context
	 *          The context to delete.
	 * @exception  RepositoryException  error occurred while attempting operation.
	 */

	public abstract void deleteContext(RepositoryContext context)
	throws RepositoryException;


	/**
	 * Delete a RepositoryContext for the given <i>context</i>.
	 *
	 * @param context
	 *          Name of the context to delete.
	 * @exception  RepositoryException  error occurred while attempting operation.
	 */

	public abstract void deleteContext(String context)
	throws RepositoryException;

	/**
	 * Get the RepositoryContext having the given name.
	 *
	 * @param context
	 *          Context name.
	 * @exception  RepositoryException  error occurred while attempting operation.
	 * @return  the RepositoryContext.
	 */
	public abstract RepositoryContext getContext(String context)
	throws RepositoryException;

	/**
	 * Get the current (default) Repository, creating it from
	 * config/repository2.cnf on first use.
	 *
	 * @return  the current Repository.
	 * @exception  RepositoryException  error occurred while attempting operation.
	 *
	 */

	public static RepositoryBase getCurrent()
			throws RepositoryException {
		// The lock is held across the whole load, so concurrent first callers build the repository
		// once; later calls return the cached instance.
		synchronized (_repositorySync) {
			if (_repository == null) {
				// The path is the watt.server.homeDir system property (default ".") plus
				// /config/repository2.cnf, with slashes converted. For example, on Windows, home
				// C:\is gives C:\is\config\repository2.cnf.
				String cfg = new StringBuffer(String.valueOf(System.getProperty("watt.server.homeDir", "."))).append("/config/repository2.cnf").toString();
				cfg = cfg.replace('/', File.separatorChar);
				File cfgFile = new File(cfg);
				if (!cfgFile.exists()) {
					throw new RepositoryException(new StringBuffer("Repository configuration file ").append(cfg).append(" missing.").toString());
				} else {
					XMLCoder coder = new XMLCoder();
					coder.setUseOIDs(true);
					Values value = null;
					try {
						value = coder.readFromFile(cfgFile);
					} catch (IOException ioe) {
						throw new RepositoryException(ioe);
					}
					RepositoryConfig repoCfg = RepositoryConfig.create(value);
					// If init() returns null, the field stays null, so a later call retries the
					// full load after the exception below.
					_repository = repoCfg.init();

					if(_repository==null)
						throw new RepositoryException("Repository Configuration format error");
				}
			}
		}
		return _repository;
	}

	public abstract Enumeration keys()
			throws RepositoryException;
}
