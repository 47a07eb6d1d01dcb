/*
 * Serves a repository of named contexts over RMI: a client looks up, creates, checks or deletes a
 * context by name and gets back an RMIRepositoryContextImpl wrapping an MTValuesHash from the
 * configuration's persist store. Contexts that have been opened are cached in _activeContexts, and
 * the map is read and changed only while holding the static _repositorySync lock.
 * createRMIRepository reads the configuration file, installs a socket factory for the configured
 * host and port, and builds the instance. The constructor runs init, which registers the instance
 * as the static _repository, and shutdown stops the server and clears that reference.
 */
package com.wm.app.repo;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.queue.MTValuesHash;
import com.wm.util.queue.ValuesHashException;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RMIRepositoryImpl extends UnicastRemoteObject implements RemoteRepository 
{

	private RepositoryConfig _config 				= null;
	/**
	 * Process-wide instance: createRMIRepository returns it when set, init fills it, and shutdown
	 * clears it.
	 */
	public static RMIRepositoryImpl _repository 	= null;
	/**
	 * Static, so every instance locks on the same object both when touching _activeContexts and
	 * during init.
	 */
	public static Object _repositorySync			= new Object();
	/**
	 * Maps a context name to its RMIRepositoryContextImpl, so repeated lookups reuse one remote
	 * object instead of reloading the store entry.
	 */
	private Hashtable 		_activeContexts			= new Hashtable();
	
	RMIRepositoryImpl(RepositoryConfig config) 
		throws RepositoryException, RemoteException
	{
		super();
		_config = config;
		init();
	}
	
	/**
	 * Returns true if the named context exists, loading it into the active contexts.
	 * 
	 * @param context name of the context to look for
	 * @exception RepositoryException
	 * @exception RemoteException
	 */
	public boolean contextExists(String context) throws RemoteException, RepositoryException
	{
		// Starts true, so a context already in _activeContexts reports true without touching the
		// persist store.
		boolean rc = true;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										97,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										97,
										67,
										context);
		}
		if(context == null || context.length() == 0)
		{
			throw new RepositoryException("Context name can not be null");
		}
		
		synchronized(_repositorySync)
		{
			try
			{
				if(_activeContexts.get(context) == null)
				{	
					MTValuesHash vh = null;
					// A context found in the store is cached as a side effect, so a later
					// getContext for the same name finds it in the map.
					vh = _config.getPersistStore().get(context);
					if(vh != null)
					{
						_activeContexts.put(context,new RMIRepositoryContextImpl(this,context,vh));
					}
					else
					{
						rc = false;
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including one from the store, is rethrown with only its message, so
				// the original exception type and stack are dropped.
				throw new RepositoryException(e.getMessage());
			}
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										98,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										98,
										67,
										context,
										new Boolean(rc).toString());
		}
		return rc;
	}

	
	/**
	 * Create a new context if it does not exist.
	 * 
	 * @param context name - context to create
	 * @return remote RemoteRepository context object
	 * @exception RepositoryException
	 * @exception RemoteException
	 */
	public RemoteRepositoryContext createContext(String context) throws RemoteException, RepositoryException
	{
		RMIRepositoryContextImpl rcContext = null;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										93,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										93,
										67,
										context);
		}
		if(context == null || context.length() == 0)
		{
			throw new RepositoryException("Context name can not be null");
		}

		synchronized(_repositorySync)
		{
			try
			{
				// An existing active context is returned as is, so calling this twice with one
				// name yields the same object.
				if( (rcContext = (RMIRepositoryContextImpl)_activeContexts.get(context)) == null)
				{	
					MTValuesHash vh = null;
					vh = _config.getPersistStore().createValuesHash(context);
					if(vh != null)
					{
						rcContext = new RMIRepositoryContextImpl(this,context,vh);
						_activeContexts.put(context,rcContext);
					}
					else
					{
						// This is caught by the handler below and reaches the caller as a
						// RepositoryException carrying the message.
						throw new RemoteException("Could not create context " + context);
					}
				}
			}
			catch(Exception e)
			{
				throw new RepositoryException(e.getMessage());
			}
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										94,
										67))
		{
			String s = "null";
			if(rcContext != null)
			{
				// Transaction id 0 is passed only to read the context's key for the log entry.
				s = rcContext.getKey(0);
			}
			JournalLogger.logDebugPlus(
										5,
										94,
										67,
										s);
		}
		return rcContext;
	}

	public static synchronized RMIRepositoryImpl createRMIRepository() throws RepositoryException, RemoteException 
	{
		// Returns the instance already registered by init; note that this method never assigns
		// _repository itself.
		if(_repository != null)
			{
				return _repository;
			}
		try 
		{
		// Resolved against the process working directory, with '/' swapped for the platform
		// separator.
		String cfg = "config/repository2.cnf";
		cfg = cfg.replace('/',File.separatorChar);
		
		File cfgFile = new File(cfg);
		if(!cfgFile.exists())
		{
			throw new RepositoryException("Repository configuration file missing.");
		}
		XMLCoder coder = new XMLCoder();
		coder.setUseOIDs(true);
		Values value = null;
		
		value = coder.readFromFile(cfgFile);
		RepositoryConfig config = RepositoryConfig.create(value);
		// load the configuration values up front
		config.getValues();
		String hostName = value.getString("hostname");
		int port = value.getInt("port");
		InetAddress bindTo = InetAddress.getByName(hostName);
		// RMISocketFactory holds one JVM-wide factory that can be set only once, so an already
		// installed factory is kept and the configured host and port are not applied.
		if (RMISocketFactory.getSocketFactory() == null) 
		{
			RMIRepositorySocketFactory sockFactory = new RMIRepositorySocketFactory(
						bindTo, port);

			RMISocketFactory.setSocketFactory(sockFactory);
		}
		return new RMIRepositoryImpl(config);
		} 
		catch (Exception uhe) 
		{
			throw new RepositoryException(uhe);
		}
	}

	
	/**
	 * Delete a context.
	 * 
	 * @param context name of the context to be deleted
	 * @exception RepositoryException
	 * @exception RemoteException
	 */
	public void deleteContext(String context) throws RemoteException, RepositoryException
	{
		RMIRepositoryContextImpl ctx = null;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										95,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										95,
										67,
										context);
			
		}
		if(context == null || context.length() == 0)
		{
			throw new RepositoryException("Context name can not be null");
		}
		
		synchronized(_repositorySync)
		{
			try
			{
				
				ctx = (RMIRepositoryContextImpl)_activeContexts.get(context);
				if(ctx == null)
				{
					// Loads the context from the persist store if it is not cached; a missing
					// context surfaces here as a RepositoryException from getContext.
					ctx=(RMIRepositoryContextImpl)getContext(context);
					if(ctx == null)
					{
						throw new RemoteException("Context " + context + " does not exist");
					}
				}
				// The store entry is deleted before the cache entry is removed, so if deletion
				// throws, the context stays in _activeContexts.
				_config.getPersistStore().delete(context);
				_activeContexts.remove(context);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e.getMessage());
			}
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										96,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										96,
										67,
										context);
		}
	}

	/**
	 * Returns the named context, loading it into the active contexts if needed.
	 * 
	 * @param context name of the context to be obtained
	 * @exception RepositoryException
	 * @exception RemoteException
	 */
	public RemoteRepositoryContext getContext(String context) throws RemoteException, RepositoryException
	{
		RMIRepositoryContextImpl rcContext = null;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										91,
										67))
		{
			JournalLogger.logDebugPlus(
										5,
										91,
										67,
										context);
		}
		if(context == null || context.length() == 0)
		{
			// Unlike the other name checks, this raises RemoteException, but it is thrown before
			// the try block and so is not rewrapped.
			throw new RemoteException("Context name can not be null");
		}
		
		synchronized(_repositorySync)
		{
			try
			{
				if( (rcContext = (RMIRepositoryContextImpl)_activeContexts.get(context)) == null)
				{	
					MTValuesHash vh = null;
					vh = _config.getPersistStore().get(context);
					if(vh != null)
					{
						rcContext = new RMIRepositoryContextImpl(this,context,vh);
						_activeContexts.put(context,rcContext);
					}
					else
					{
						// Caught by the handler below and rethrown as a new RepositoryException
						// holding this message, so this method returns a context or throws.
						throw new RepositoryException("Could not obtain context " + context);
					}
				}
			}
			catch(Exception e)
			{
				throw new RepositoryException(e.getMessage());
			}
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										92,
										67))
		{
			String s = "null";
			if(rcContext != null)
			{
				s = rcContext.getKey(0);
			}
			JournalLogger.logDebugPlus(
										5,
										92,
										67,
										s);
		}
		return rcContext;
	}

	public Values getRepoConfig() 
		throws RemoteException, RepositoryException
	{
		return _config.getValues();
	}

	public int getServerState() throws RemoteException, RepositoryException
	{
		return _config.getServerState();
	}
	
	private void init() throws RepositoryException, RemoteException
	{
		synchronized(_repositorySync)
		{
			// Only the first instance registers itself; a later construction still runs its
			// constructor but leaves the configuration untouched.
			if(_repository == null)
			{
				try
				{
					// Set before the config calls so the static reference already points here
					// while the local repository and remote server start up.
					_repository = this;
					_config.initLocalRepository();
					_config.initRemoteRepositoryServer(this);
				}
				catch(Exception e)
				{
					// Cleared on failure so a later createRMIRepository call can try to build the
					// repository again.
					_repository = null;
					throw new RepositoryException(e);
				}
			}
		}
	}
	
	/*
	 * Always return true if reached
	 */
	public boolean isAlive() throws RemoteException, RepositoryException 
	{
		return true;
	}

	public synchronized boolean isPrimaryServer() throws RemoteException, RepositoryException
	{
		return _config.isPrimaryServer();
	}
	
		
	/* retrieves all of the keys in the store
	 * 
	 * @see com.wm.app.repo.RemoteRepository#keys()
	 */
	public String[] keys()
	{
		Enumeration  enumeration = null;
		Vector keys = new Vector();
		String[] skeys = null;

		// The enumeration is taken before the lock, and only the copy into the array is done under
		// _repositorySync.
		enumeration = _config.getPersistStore().keys();
		synchronized(_repositorySync)
		{

			
				while(enumeration.hasMoreElements())
				{
					keys.addElement((String)enumeration.nextElement());
			
				}
				// Returns a copy that the caller may keep; an empty store gives a zero-length
				// array.
				skeys = new String[keys.size()];
				keys.copyInto(skeys);
				return skeys;
		}
	}
	
	public void setNewPrimaryRef(RemoteRepository ref) throws RemoteException, RepositoryException
	{
		_config.setNewPrimaryRef(ref);
	}

	public void shutdown() throws RepositoryException
	{
		_config.shutdownRepositoryServer();
		// After this, createRMIRepository builds a new instance rather than returning this one.
		_repository = null;
	}	

}
