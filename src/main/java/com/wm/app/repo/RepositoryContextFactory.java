package com.wm.app.repo;

import com.wm.util.Values;

/**
 * Provides the context factory for access to the Repository using JDNI.
 */

public class RepositoryContextFactory
{

	/**
	 * Uses a local Repository, creating the named context if it does not exist.
	 * @param repoName Name of the Repository to create; any object bound to the
	 *	Repository-name specified "underneath" that name must be a Values object.
	 * @return A RepositoryContext rooted at the specified Repository.
	 * @exception Exception thrown if an error occurs during processing.
	 */
	public static RepositoryContext create(String repoName) throws Exception
	{
		Values cnf = new Values();
		cnf.put("remote", "false");
		FSRepositoryConfig.createDefaultCnf(cnf);
		Repository repo = Repository.getCurrent();

		RepositoryContext c = null;

		// An existing context with this name is reused; only a missing one is created.
		if(repo.contextExists(repoName)){
			// TODO: make sure this is usable - in case the repository object is from that of 'getCurrent'
			c = repo.getContext(repoName);
		} else {
			c = repo.createContext(repoName);
		}

		
		return c;
	}


	public static RepositoryContext createInCluster(String repoName) throws Exception
	{
		String clusterdb = System.getProperty("watt.server.cluster.db");
		// The property value is prefixed to repoName with no separator, so "cdb" and "sessions"
		// give "cdbsessions". If the property is unset, string concatenation makes the prefix the
		// text "null".
		return create(clusterdb + repoName);
	} // createInCluster


} // class RepositoryContextFactory
