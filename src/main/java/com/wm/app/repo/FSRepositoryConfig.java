/*
 * Holds repository settings read from a Values map and either opens a local file-backed store or
 * joins an RMI cluster of repository servers. setValues fills the fields, getValues writes them
 * back, and init picks LocalRepository or RMIRepository depending on the remote flag. A client
 * calls initRemoteRepositoryClient to locate the primary and merge the server list stored there. A
 * server calls initRemoteRepositoryServer, which binds itself in the RMI registry and then
 * registers as primary or secondary. The shared server list lives in the primary's "WmServers"
 * context under key "Repository", encoded with RPCBinCoder2. _ctx is reset to null whenever the
 * primary changes, so the next access reopens it on the new primary.
 */
package com.wm.app.repo;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.coder.XMLCoder;
import com.wm.util.queue.FSMTDirValuesHash;
import com.wm.util.queue.MTDirValuesHash;
import com.wm.util.queue.ValuesHashException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class FSRepositoryConfig
extends RepositoryConfig
{
    /**
     * State codes held in _primary; isPrimaryServer returns true only for PRIMARY, and
     * negoiatePrimaryServer compares a remote server's getServerState result against PRIMARY and
     * NEGOIATING.
     */
    protected final int 	SECONDARY = 2;
    
    protected final int 	PRIMARY = 1;
    
    protected final int 	NEGOIATING = 3;
    
    /**
     * Comes from the "path" key; setValues never leaves it null or empty, falling back to
     * "WmRepository".
     */
    protected String	_repoPath = null;
    
    protected String	_rootPath = null;
    
    /**
     * Makes init build an RMIRepository instead of a LocalRepository, makes setValues build
     * _serverCluster, and makes getValues emit the cluster entries.
     */
    protected boolean	_remote = false;
    
    /**
     * Stays NEGOIATING until registerWithCluster or isPrimaryServer settles on PRIMARY or
     * SECONDARY.
     */
    protected int	_primary = NEGOIATING;
    
    /**
     * Together with _port, identifies this server's own entry in the cluster list; a port of 0 or
     * less makes the registry use the default port 1099.
     */
    protected String 	_hostName = null;
    
    protected int    	_port = 0;
    
    /**
     * Slot of this server in the stored list, -1 until initRemoteRepositoryServer finds its entry;
     * registerSecondaryServer uses it as the id for reading and writing the list.
     */
    protected int	_serverIndex = -1;
    
    /**
     * These defaults match the setValues fallbacks; createDefaultCnf writes 12 and 10000 instead.
     */
    protected int	_retryCount = 1;
    
    protected int	_retryDelay = 500;
    
    /**
     * Both lock limits are -1 until setValues runs, and both are passed to
     * FSMTDirValuesHash.create.
     */
    protected int	_indefLockWait = -1;
    
    protected int	_maxLockDuration = -1;
    
    /**
     * Built from the config in setValues when remote; replaced wholesale by refreshClusterInfo
     * with the merged list.
     */
    protected RepositoryServerConnections _serverCluster = null;
    
    protected RepositoryServerConn _current = null;

    /**
     * Remote handle to the current primary; on the primary itself it is _thisServer.
     */
    protected RemoteRepository _primaryServer = null;
    
    protected RemoteRepository _thisServer = null;
    
    /**
     * Opened lazily by getClusterInfo on _primaryServer and cached until something sets it back to
     * null.
     */
    protected RemoteRepositoryContext _ctx = null;
    
    protected MTDirValuesHash _root = null;

    
    /**
     * Keys shared by setValues, getValues and createDefaultCnf.
     */
    public static final String REPOSITORY_PATH_KYWD 	= "path";
    
    public static final String REPOSITORY_REMOTE_FLAG 	= "remote";
    
    public static final String REPOSITORY_HOSTNAME 	= "hostname";
    
    public static final String REPOSITORY_PORT 		= "port";

    public static final String REPOSITORY_RETRY_COUNT 	= "retrycount";

    public static final String REPOSITORY_RETRY_DELAY 	= "retrydelay";

    public static final String REPOSITORY_INDEF_LOCKWAIT = "indeflockwait";

    public static final String REPOSITORY_MAX_LOCKDUR 	= "maxlockduration";
    

    
    /**
     * Instances come from create, which applies the values immediately.
     */
    protected FSRepositoryConfig()
    {
    }

    
    // Helper functions for marshalling the Values object having the repository
    // servers to write and read from the context structure.
    protected Values convertBytesToValues (byte[] value)
    throws IOException
    {
        RPCBinCoder2 coder = new RPCBinCoder2();
        Values values = null;
    	
        // A null array yields null rather than an empty Values; getClusterInfo only calls this
        // with non-null bytes.
        if (value != null)
            values = coder.decode (new ByteArrayInputStream(value));
        return values;
    }
    
    protected byte[] convertValuesToBytes (Values value)
    throws IOException
    {
        RPCBinCoder2 coder = new RPCBinCoder2();
        byte[] bytes = null;
    	
        // Mirrors convertBytesToValues: null in gives null out, which updateClusterInfo would pass
        // straight to _ctx.put.
        if (value != null) {
            ByteOutputBuffer bob = new ByteOutputBuffer();
            coder.encode (bob, value);
            bytes = bob.toByteArray();
	}
        return bytes;
    }

    public static RepositoryConfig create(Values value) 
    {
	FSRepositoryConfig fsConfig = new FSRepositoryConfig();

	fsConfig.setValues(value);
	return fsConfig;
    }


    public static void createDefaultCnf(Values config)
    throws IOException 
    {
	// Writes a config file only when none exists, so an existing file is never overwritten.
	File cfgFile = getRepositoryCnf2();

        if (!cfgFile.exists()) {
	    // create a default configuration file
	    File parentDir = new File(cfgFile.getParent());

	    // The parent directories are created first so that writeToFile has a directory to write
	    // into.
	    if (!parentDir.exists())
	    	parentDir.mkdirs();


	    // These defaults differ from the setValues fallbacks. With 12 rounds and 10000 ms,
	    // findPrimaryServer waits after each failed round, so a cluster with no primary costs up
	    // to 12 × 10 s = 120 s before it fails. The path here is "WmRepository2", not
	    // "WmRepository".
	    Values value = new Values();

	    value.put(REPOSITORY_REMOTE_FLAG, "false");
	    value.put(REPOSITORY_RETRY_DELAY, "10000");
	    value.put(REPOSITORY_RETRY_COUNT, "12");
	    value.put("class", "com.wm.app.repo.FSRepositoryConfig");
	    value.put(REPOSITORY_INDEF_LOCKWAIT, "240000");
	    value.put(REPOSITORY_MAX_LOCKDUR, "180000");
	    value.put(REPOSITORY_PATH_KYWD, "WmRepository2");
	    value.put(REPOSITORY_HOSTNAME, "");
	    value.put(REPOSITORY_PORT, "0");

	    XMLCoder coder = new XMLCoder();
	    coder.setUseOIDs(true);
	    coder.writeToFile(cfgFile, value);
	}
    }

    // Walks the configured cluster list looking for a remote repository
    // server that reports itself as primary, retrying up to _retryCount
    // times with _retryDelay between rounds.  If every round fails with
    // an exception, a RepositoryConnFailedException is thrown.
    protected RemoteRepository findPrimaryServer() 
    throws RepositoryException
    {
	RemoteRepository remoteRepository = null;
        RepositoryServerConn current = null;
	Exception except = null;

    	if (JournalLogger.isLogEnabledDebugPlus(5, 4, 67)) {
	    JournalLogger.logDebugPlus (5, 4, 67, 
	    				_serverCluster.getValues().toString());
	}

    	// except is never cleared between rounds, so once any lookup has thrown, only finding a
    	// primary ends the retries early. A round in which no server reported primary counts as
    	// failed.
    	for (int j = 0; j < _retryCount; j++) {
            // Walk the list until a primary server is found.
	    for (int i = 0; i < _serverCluster.size(); i++) { 
		try {
		    // Cleared for every slot, so a non-primary or failed lookup from an earlier slot can't
		    // be returned.
		    remoteRepository = null;
		    current = _serverCluster.getConnInfo(i);
		    if (current != null) { 
			remoteRepository = lookupServer(current);
			if (remoteRepository != null && 
			    remoteRepository.isPrimaryServer()) {
			    except = null;
			    // Leaves only the inner loop; the outer loop stops through the except == null
			    // check below.
			    break;
			}
			remoteRepository = null;
		    }
		} catch (Exception e) {
		    if (JournalLogger.isLogEnabledDebugPlus(5, 3, 67)) {

			JournalLogger.logDebugPlus (5, 3, 67, 
						    getExceptMsg(e));
		    }
		    except = e;
		}
	    }
	    if (except == null && remoteRepository == null)
		except = new RepositoryException("no primary repository server found");
	    if (except == null)
		break;
	    else {
		// Waits on this object's monitor for up to _retryDelay ms; a notify on this object ends
		// the wait early, and an interrupt is swallowed. A wait also follows the last failed
		// round.
		synchronized(this) {
		    try { 
			this.wait(_retryDelay);
		    } catch (InterruptedException ie) {
			;
		    }
		}
	    }
	}

        // Only the message of the last recorded exception survives into the thrown error.
        if (except != null)
            throw new RepositoryConnFailedException("RMI Exception: Naming "+
                                             "lookup of Repository failed, " +
                                             except.getMessage());
	// With _retryCount of zero or less no round runs, except stays null, and null is returned
	// instead of an exception.
	if (remoteRepository != null) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 1, 67))
		JournalLogger.logDebugPlus(5, 1, 67, 
					   (current != null && current.getHostname() != null ? current.getHostname():"null"),  
					   new Integer(current.getPort()).toString());
	} else if (JournalLogger.isLogEnabledDebugPlus(5, 2, 67))
	    JournalLogger.logDebugPlus(5, 2, 67);

	return remoteRepository;
    }

    /**
     * Reads the server list stored under key "Repository" in the primary's "WmServers" context,
     * passing id and lockmode straight to _ctx.get.
     */
    protected RepositoryServerConnections getClusterInfo(int id, int lockmode) 
    throws RemoteException, RepositoryException
    {
	RepositoryServerConnections servers = null;
	Values value = new Values();

    	if (JournalLogger.isLogEnabledDebugPlus(5, 20, 67))
	    JournalLogger.logDebugPlus(5, 20, 67, 
					   new Integer(lockmode).toString());

	try {
	    // The context is reused if the primary already has it and created otherwise; either way it
	    // stays cached in _ctx.
	    if (_ctx == null) {
		if (_primaryServer.contextExists("WmServers")) {
		    _ctx = _primaryServer.getContext ("WmServers");
		    if (JournalLogger.isLogEnabled(5, 21, 67))
			JournalLogger.logDebugPlus(5, 21, 67, 
						   (_ctx != null ? _ctx.toString():"null"));
		} else {
		    _ctx = _primaryServer.createContext ("WmServers");
		    if (JournalLogger.isLogEnabledDebugPlus(5, 22, 67))
			JournalLogger.logDebugPlus(5, 22, 67, 
						   (_ctx != null ? _ctx.toString():"null"));
		}
	    }
	    byte[] bytes = _ctx.get (id, "Repository", lockmode, -1);
	    // Missing bytes leave the fresh empty Values, so create builds the list from an empty map.
	    if (bytes != null)
	    	value = convertBytesToValues (bytes);
        } catch (RemoteException e) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 23, 67))
		JournalLogger.logDebugPlus(5, 23, 67, 
				       	   getExceptMsg(e));
	    // RemoteException and RepositoryException are rethrown unchanged so callers can tell them
	    // apart; only decoding IOExceptions are wrapped.
	    throw e;
        } catch (RepositoryException e2) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 23, 67))
		JournalLogger.logDebugPlus(5, 23, 67, 
				       	   getExceptMsg(e2));
	    throw e2;
        } catch (IOException e3) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 23, 67))
		JournalLogger.logDebugPlus(5, 23, 67, 
				       	   getExceptMsg(e3));
	    throw new RepositoryException(e3);
	}
	servers = RepositoryServerConnections.create (value); 

	if (JournalLogger.isLogEnabledDebugPlus(5, 24, 67))
	    JournalLogger.logDebugPlus(5, 24, 67, 
					   servers.getValues().toString());
	return servers;
    }
    
    protected String getExceptMsg(Exception e)
    { 
        // Falls back to the class name when the message is null, so log lines and wrapped messages
        // always carry some text.
        return (e.getMessage() == null ? e.getClass().getName() : e.getMessage()); 
    }

    public int getIndefLockWait() 
    { 
	return _indefLockWait; 
    }

    public int getMaxLockDuration() 
    {
	 return _maxLockDuration; 
    }

    public MTDirValuesHash getPersistStore()
    {
	return _root;
    }

    public int getServerState()
    {
	return _primary;
    }

    /**
     * Reverse of setValues; the "class" key records the runtime class name, as createDefaultCnf
     * does.
     */
    public Values getValues() {
	Values value = new Values();

	value.put("class", getClass().getName());

	if (_repoPath != null)
	    value.put(REPOSITORY_PATH_KYWD, _repoPath);
	else
	    value.put(REPOSITORY_PATH_KYWD, "WmRepository");

	value.put(REPOSITORY_HOSTNAME, _hostName);
	value.put(REPOSITORY_PORT, _port);
	value.put(REPOSITORY_RETRY_COUNT, _retryCount);
	value.put(REPOSITORY_RETRY_DELAY, _retryDelay);
	value.put(REPOSITORY_INDEF_LOCKWAIT, _indefLockWait);
	value.put(REPOSITORY_MAX_LOCKDUR, _maxLockDuration);

	if (_remote) {
	    value.put(REPOSITORY_REMOTE_FLAG, "true");
	    if (_serverCluster != null) {
		// The cluster entries are merged into the same flat map, which is the form setValues later
		// hands to RepositoryServerConnections.create.
		value.copyFrom (_serverCluster.getValues());
	    }
	} else
	    value.put(REPOSITORY_REMOTE_FLAG, "false");

	return value;
    }

    public RepositoryBase init()
    throws RepositoryException
    {
	RepositoryBase _repository = null;

	// A new repository object is built on every call, each sharing this config.
	if (!_remote)
	    _repository = new  LocalRepository(this);
	else 
	    _repository = new RMIRepository(this);

	return _repository;
    }

    protected void initContextDirectory()
    throws RepositoryException
    {
	try {
	    // Replaces any existing _root. Synchronous writes are switched on before the store is
	    // handed out; a failing create leaves _root unchanged.
	    _root = FSMTDirValuesHash.
			create (_rootPath, _maxLockDuration, _indefLockWait);
	    ((FSMTDirValuesHash)_root).setSyncWrites (true);
	}
	catch (IOException e) {
	    throw new RepositoryException (e);
	}
	catch (ValuesHashException e) {
	    throw new RepositoryException (e);
	}
    }

    
    public MTDirValuesHash initLocalRepository() 
    throws RepositoryException
    {
	// setValues must have run first so that _repoPath is non-null. After the first call the cached
	// store is returned and the path is not re-read.
	if (_root == null) {
	    _rootPath = _repoPath;
	    // For example, "data/WmRepository" becomes "data\WmRepository" where the separator is a
	    // backslash.
	    _rootPath = _rootPath.replace('/', File.separatorChar);
	    initContextDirectory();
	}
	return _root;
    }

    // Finds the primary repository server from the configured cluster
    // list and refreshes the cluster connection list from it.  Remote
    // failures are retried; a failed connection is rethrown.
    public RemoteRepository initRemoteRepositoryClient()
    throws RepositoryException
    {
        boolean loop = true;
        // Counts only RemoteException rounds. With _retryCount 1 the first RemoteException fails
        // at once; with 12 there are up to 11 sleeps.
        int failures = 0;

	JournalLogger.logDebugPlus (5, 107, 67);

    	// Each pass repeats the full findPrimaryServer search, which has its own _retryCount
    	// rounds, so a retried refresh can take far longer than _retryDelay × failures.
    	while (loop) {
	    try {
    		// Find and set a primary repository
    		_primaryServer = findPrimaryServer();

		// Reset the context reference and refresh
		// the cluster connection list.
		_ctx = null;
        	// Resetting _ctx first makes getClusterInfo open the context on the newly found
        	// primary rather than on a previous one.
        	refreshClusterInfo();
    	    } catch (RemoteException e) {
		if (JournalLogger.isLogEnabledCritical(108, 67))
		    JournalLogger.logCritical(108, 67, 
				       	      getExceptMsg(e));
    	        // A RemoteException retries after _retryDelay, up to _retryCount times, then fails
    	        // with a RepositoryConnFailedException. Other RepositoryExceptions from the refresh
    	        // propagate.
    	        if (++failures >= _retryCount)
    	            throw new RepositoryConnFailedException("RMI Exception: Repository " +
    	                                                    "cluster refresh failed, " +
    	                                                    getExceptMsg(e));
    	        try {
    	            Thread.sleep(_retryDelay);
    	        } catch (InterruptedException ie) {
    	            // The interrupt status is restored and the loop retries immediately instead of
    	            // waiting.
    	            Thread.currentThread().interrupt();
    	        }
    	        continue;
    	    } catch (RepositoryConnFailedException e1) {
		if (JournalLogger.isLogEnabledCritical(108, 67))
		    JournalLogger.logCritical(108, 67, 
				       	      getExceptMsg(e1));
    		// findPrimaryServer has already retried, so this failure ends the call without
    		// sleeping.
    		throw e1;
    	    }
            loop = false;
        }
	if (JournalLogger.isLogEnabledDebugPlus(5, 109, 67))
	    JournalLogger.logDebugPlus(5, 109, 67);
        return _primaryServer;
    }

    public void initRemoteRepositoryServer(RMIRepositoryImpl repository)
    throws RepositoryException
    {
	Registry reg = null;

	if (JournalLogger.isLogEnabled(5, 12, 67))
	    JournalLogger.logDebugPlus(5, 12, 67, 
				       (repository != null ? repository.toString():"null"));

	try {
	    _thisServer = repository;
	    // Go through the configured list looking for our own entry.
	    _current = _serverCluster.find(_hostName, _port); 
	    if (_current == null)
	    	throw new RepositoryException ("initRemoteRepositoryServer "+
					    "exception: connection config invalid");
	    // The index is read before the entry is removed, because removal may shift later slots.
	    _serverIndex = _serverCluster.indexOf(_current);

	    // Remove ourselves in case we are on the list for later
	    // updates to the context dir in the server cluster
	    _serverCluster.remove(_current);

	    // Set up the registry as follows
	    //	1) If _port is set, create or get the registry on it
	    //  2) If _port is not set, go for the default port of 1099
	    if (_port > 0) {
		try { 
	    	    // createRegistry throws when a registry already exports that port, and the code
	    	    // then attaches to the existing one.
	    	    reg = LocateRegistry.createRegistry(_port);
		} catch (RemoteException e) {
	    	    reg = LocateRegistry.getRegistry(_port);
		}
	    }
	    else {
	        try { 
	    	    reg = LocateRegistry.createRegistry(1099);
		} catch (RemoteException e) {
	    	    // The no-argument getRegistry targets the local host on port 1099, the same port
	    	    // createRegistry just tried.
	    	    reg = LocateRegistry.getRegistry();
		}
	    }
		
	    if (reg == null) {
		JournalLogger.logDebugPlus (5, 13, 67);
		throw new RepositoryException ("RMI Exception: Could not create registry");
	    } else
	        reg.rebind ("Repository", repository);  

	    // Perform the primary lookup and nego or server list updates etc
	    registerWithCluster();
	} catch (Exception e2) {
	    JournalLogger.logDebugPlus (5, 14, 67, 
					getExceptMsg(e2));
    	    // Every failure, including the invalid-config case above, is rewrapped with a message
    	    // prefix.
    	    throw new RepositoryException ("RMI Exception: Binding of Repository "+
					   "remote object failed, " +
					   getExceptMsg(e2));
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 15, 67))
	    JournalLogger.logDebugPlus(5, 15, 67, 
					       _serverCluster.getValues().toString());
    }


    public boolean isPrimaryServer()
    {
	boolean 	rc = false;

	if (JournalLogger.isLogEnabledDebugPlus(5, 8, 67))
	    JournalLogger.logDebugPlus(5, 8, 67, 
					       new Integer(_primary).toString(),
					       new Integer(_serverIndex).toString());

	try {
	    // A server that is already primary returns true without any remote call.
	    if (_primary != PRIMARY) { 
		try {
		    // Ping or query the state of our primary connection. 
		    rc = _primaryServer.isAlive();
		} catch (Exception e) {
		    rc = false;
		    // While negotiating, _primary reads NEGOIATING through getServerState.
		    _primary = NEGOIATING;
		}
		if (!rc) {
		    try {
		    	_primaryServer = negoiatePrimaryServer();
		    } catch (Exception e) {
			if (JournalLogger.isLogEnabledDebugPlus(5, 9, 67))
			    JournalLogger.logDebugPlus(5, 9, 67, 
							       getExceptMsg(e));
		    }

		    // No other primary was found, so this server
		    // takes over as primary.
		    if (_primaryServer == null) {
			// Slot 0 matches where registerPrimaryServer places this server's entry.
			_serverIndex = 0;
			_primary = PRIMARY;
			_primaryServer = _thisServer;
			// Cleared so that registerPrimaryServer opens the context through _thisServer, after
			// initContextDirectory has recreated the local store.
			_ctx = null;

			initContextDirectory();

			// Put us as primary on the list and notify 
			// all nodes of the new primary location.
			registerPrimaryServer();
			notifySecondaryServers();
		    }
		    else {
			// Becoming secondary only changes local state; no list entry is rewritten here.
			_primary = SECONDARY;
			_ctx = null;
		    }
		}
	    }
	} catch (Exception e3) {
	    // Failures during takeover are logged and swallowed. The result reflects whatever _primary
	    // had reached, so an exception after _primary = PRIMARY still returns true.
	    if (JournalLogger.isLogEnabledDebugPlus(5, 10, 67))
		JournalLogger.logDebugPlus(5, 10, 67, 
					   getExceptMsg (e3));
	}

	if (JournalLogger.isLogEnabledDebugPlus(5, 11, 67))
	    JournalLogger.logDebugPlus(5, 11, 67, 
					       new Integer(_primary).toString(),
					       new Integer(_serverIndex).toString());

	return (_primary == PRIMARY ? true:false);
    }


    // Look up the remote repository server of the given connection
    // in its RMI registry.
    protected RemoteRepository 
    lookupServer (RepositoryServerConn conn) 
    throws Exception
    {
        RemoteRepository 	remoteRepository = null;
        String 			url = null;

	if (JournalLogger.isLogEnabledDebugPlus (5, 44, 67))
	    JournalLogger.logDebugPlus (5, 44, 67, 
					   (conn != null ? conn.getValues().toString():"null"));
	try {
	    // Set up the URL for the registry name
            url = "rmi://";
  	    if (conn.getHostname() != null && conn.getHostname().length() > 0) 
            	url = new String (url + conn.getHostname());
  	    if (conn.getPort() > 0) 
            	url = new String (url + ":" + conn.getPort());
            url = new String (url + "/");

 	    // Lookup the repository 
	    remoteRepository = (RemoteRepository)Naming.lookup(url + "Repository");
	} catch (Exception e) {
	    if (JournalLogger.isLogEnabledDebugPlus (5, 45, 67))
		JournalLogger.logDebugPlus (5, 45, 67, 
					    getExceptMsg(e));
	    throw e;
        }
	if (JournalLogger.isLogEnabledDebugPlus (5, 46, 67))
	    JournalLogger.logDebugPlus (5, 46, 67);
	return remoteRepository;
    }


    // Walk the cluster list and return the first server that is in
    // primary or negoiating state, or null if there is none.
    protected RemoteRepository negoiatePrimaryServer() 
    throws Exception
    {
        RemoteRepository 	remoteRepository = null;
        RepositoryServerConn 	conn = null;
	int 			state = 0;

	if (JournalLogger.isLogEnabledDebugPlus (5, 37, 67))
	    JournalLogger.logDebugPlus(5, 37, 67, 
					       _serverCluster.getValues().toString());

	for (int i = 0; i < _serverCluster.size(); i++) {
	    try {
		conn = _serverCluster.getConnInfo(i);
		if (conn != null) {
		    // Lookup and negoiate a server
		    remoteRepository = lookupServer(conn);
		    state = remoteRepository.getServerState();
		    if (state == NEGOIATING || state == PRIMARY) {
		        break;
		    }
		}
	    } catch (Exception e) {
		if (JournalLogger.isLogEnabledDebugPlus (5, 38, 67))
		    JournalLogger.logDebugPlus(5, 38, 67, 
					       getExceptMsg(e));
	    }
	    // The break above skips this reset, so only a server in a matching state survives the
	    // loop.
	    remoteRepository = null;
	}
	if (remoteRepository != null) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 39, 67))
		JournalLogger.logDebugPlus(5, 39, 67, 
				       	   (conn != null && conn.getHostname() != null ? conn.getHostname():"null"),  
				       	   new Integer(conn.getPort()).toString());
	} else if (JournalLogger.isLogEnabledDebugPlus(5, 40, 67))
	    JournalLogger.logDebugPlus(5, 40, 67);
	return remoteRepository;
    }



    /**
     * Tells every listed server that _thisServer is the new primary via setNewPrimaryRef. A
     * failure on one server is logged and the walk continues with the next.
     */
    protected void notifySecondaryServers() 
    {
        RepositoryServerConn conn = null;
        RemoteRepository remoteRepository = null;

	if (JournalLogger.isLogEnabledDebugPlus(5, 41, 67))
	    JournalLogger.logDebugPlus(5, 41, 67);

	// Walk the list and tell each server about the new primary
	for (int i = 0; i < _serverCluster.size(); i++) {
	    conn = _serverCluster.getConnInfo(i);
	    if (conn != null) {
		try {
		    remoteRepository = lookupServer(conn);
		    remoteRepository.setNewPrimaryRef(_thisServer);
		} catch (Exception e2) {
		    if (JournalLogger.isLogEnabledDebugPlus(5, 42, 67))
			JournalLogger.logDebugPlus(5, 42, 67, 
				       		   getExceptMsg(e2));
		}
	    }
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 43, 67))
	    JournalLogger.logDebugPlus(5, 43, 67);
    }



    // Merge the server list stored on the primary with our configured
    // cluster list; the stored entries come first.
    protected void refreshClusterInfo() 
    throws RemoteException, RepositoryException
    {
	RepositoryServerConnections servers = null;

	if (JournalLogger.isLogEnabledDebugPlus(5, 5, 67))
	    JournalLogger.logDebugPlus(5, 5, 67, 
					       _serverCluster.getValues().toString());
	try {
	    servers = getClusterInfo(-2, 1);
	    for (int i = 0; i < servers.size(); i++) {
		RepositoryServerConn conn = servers.getConnInfo(i);
		_serverCluster.remove(conn.getHostname(), conn.getPort());
	    }
	    for (int i = 0; i < _serverCluster.size(); i++) 
		servers.add(_serverCluster.getConnInfo(i), servers.size());
	    _serverCluster = servers;
        } catch (RemoteException e) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 6, 67))
		JournalLogger.logDebugPlus(5, 6, 67, 
				       getExceptMsg(e));
	    throw e;
        } catch (RepositoryException e2) {
	    if (JournalLogger.isLogEnabledDebugPlus(5, 6, 67))
		JournalLogger.logDebugPlus(5, 6, 67, 
				       getExceptMsg(e2));
	    throw e2;
        }
	if (JournalLogger.isLogEnabledDebugPlus(5, 7, 67))
	    JournalLogger.logDebugPlus(5, 7, 67, 
				       _serverCluster.getValues().toString());
    }


    // Add our entry at the zero index slot in the server cluster list
    protected void registerPrimaryServer() 
    {
	RepositoryServerConnections servers = null;

	if (JournalLogger.isLogEnabledDebugPlus(5, 34, 67))
	    JournalLogger.logDebugPlus(5, 34, 67, 
					       new Integer(_primary).toString(),
					       new Integer(_serverIndex).toString());
	try {
	    servers = getClusterInfo(0, 3);
	    RepositoryServerConn conn = servers.getConnInfo(0);
	    if (conn != null) 
	        servers.remove(conn);
	    servers.remove(_hostName, _port);
	    servers.add(_hostName, _port, 0);
	    updateClusterInfo (0, servers);
        } catch (Exception e2) {
            if (JournalLogger.isLogEnabledDebugPlus(5, 35, 67))
                JournalLogger.logDebugPlus(5, 35, 67, 
					   getExceptMsg(e2));
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 36, 67))
	    JournalLogger.logDebugPlus(5, 36, 67, 
					       new Integer(_serverIndex).toString(),
					       (servers != null ? servers.getValues().toString():"null"));
    }

    // Add our entry to the end of the server cluster list
    protected void registerSecondaryServer() 
    {
	RepositoryServerConnections servers = null;
	int id = 0;

	if (JournalLogger.isLogEnabledDebugPlus(5, 30, 67))
	    JournalLogger.logDebugPlus(5, 30, 67, 
					       new Integer(_primary).toString(),
					       new Integer(_serverIndex).toString());
	try {
	    id = _serverIndex;
	    servers = getClusterInfo(id, 3);
	    if (JournalLogger.isLogEnabledDebugPlus(5, 31, 67))
	    	JournalLogger.logDebugPlus(5, 31, 67, 
					       servers.getValues().toString());
	    servers.remove(_hostName, _port);
	    _serverIndex = servers.size();
	    servers.add(_hostName, _port, _serverIndex);
	    updateClusterInfo (id, servers);
        } catch (Exception e2) {
            if (JournalLogger.isLogEnabledDebugPlus(5, 32, 67))
                JournalLogger.logDebugPlus(5, 32, 67, 
					   getExceptMsg(e2));
            throw new RuntimeException(getExceptMsg(e2), e2);
	}
        if (JournalLogger.isLogEnabledDebugPlus(5, 33, 67))
	    JournalLogger.logDebugPlus(5, 33, 67, 
					       new Integer(_serverIndex).toString());
    }


    // help with setup, and then call register with specific server type
    protected void registerWithCluster() 
    throws RepositoryException
    {
	RemoteRepository remoteRepository = null;

	if (JournalLogger.isLogEnabledDebugPlus(5, 16, 67))
	    JournalLogger.logDebugPlus(5, 16, 67);
	try {
	    try {
		remoteRepository = negoiatePrimaryServer();
	    } catch (Exception e1) {
		if (JournalLogger.isLogEnabledDebugPlus(5, 17, 67))
	    	    JournalLogger.logDebugPlus(5, 17, 67, 
				       	       getExceptMsg(e1));
	    }
	    // No primary was found, we are the new primary.
	    if (remoteRepository == null) {
		_primary = PRIMARY;
		// The local store is created before registerPrimaryServer reads and writes the server list
		// through _thisServer.
		remoteRepository = _thisServer;

		initContextDirectory();
	    } else 
	        _primary = SECONDARY;
	    _primaryServer = remoteRepository;
	    // Cleared so that the register call below opens the context on the primary chosen just
	    // now.
	    _ctx = null;

	    // Register our server entry on the list of connections
	    if (_primary != PRIMARY) 
		registerSecondaryServer();
	    else
		registerPrimaryServer();
	} catch (Exception e2) {
	    JournalLogger.logDebugPlus (5, 18, 67, 
				       	getExceptMsg(e2));
    	    // The primary or secondary state set above is kept even when registration fails.
    	    throw new RepositoryException ("registerWithCluster exception: " +
					   getExceptMsg(e2));
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 19, 67))
	    JournalLogger.logDebugPlus(5, 19, 67, 
					       new Integer(_primary).toString(),
					       new Integer(_serverIndex).toString());
    }


    /**
     * Called remotely by a new primary from notifySecondaryServers; dropping _ctx forces the next
     * list access to go to the new primary.
     */
    public void setNewPrimaryRef(RemoteRepository ref)
    {
	_primaryServer = ref;
	_ctx = null;
    }

    public void setValues(Values value) {
	// Every key falls back to a default when it is missing.
	_repoPath = value.getString(REPOSITORY_PATH_KYWD);
	if (_repoPath == null || _repoPath.length() == 0)
	    _repoPath = "WmRepository";

	// createDefaultCnf stores the flag as the string "false", which is read back through
	// getBoolean.
	_remote = value.getBoolean(REPOSITORY_REMOTE_FLAG);
	_hostName = value.getString(REPOSITORY_HOSTNAME);
	_port = value.getInt(REPOSITORY_PORT, 0);

	_retryCount = value.getInt(REPOSITORY_RETRY_COUNT, 1);
	_retryDelay = value.getInt(REPOSITORY_RETRY_DELAY, 500);
	// The fallback applies only when the key is missing; a file from createDefaultCnf supplies
	// 240000 ms.
	_indefLockWait = value.getInt(REPOSITORY_INDEF_LOCKWAIT, 2400000); // 40 minutes
	_maxLockDuration = value.getInt(REPOSITORY_MAX_LOCKDUR, 180000); // 3 minutes
	// Only remote mode builds the cluster list; in local mode _serverCluster keeps its previous
	// value.
	if (_remote) 
    	    	_serverCluster = RepositoryServerConnections.create (value); 
    }

    /**
     * Finds the registry on _port, or on the default port when _port is 0 or less, and removes the
     * "Repository" binding. Lookup failures leave reg null, which becomes the "Could not find
     * registry" error and is then rewrapped by the outer catch.
     */
    public void shutdownRepositoryServer() 
    throws RepositoryException
    {
	Registry reg = null;


	if (JournalLogger.isLogEnabledDebugPlus(5, 103, 67))
	    JournalLogger.logDebugPlus(5, 103, 67, 
					       _thisServer.toString());
	try {
	    // Find the registry based on our port if its running.
	    if (_port > 0) {
		try { 
	    	    reg = LocateRegistry.getRegistry(_port);
		} catch (RemoteException e) {
		}
	    }
	    else {
		try { 
	    	    reg = LocateRegistry.getRegistry();
		} catch (RemoteException e) {
		}
	    }
		
	    if (reg == null) {
		JournalLogger.logDebugPlus (5, 104, 67);
		throw new RepositoryException ("RMI Exception: Could not find registry");
	    } else
	        reg.unbind("Repository");  
	} catch (Exception e) {
	    JournalLogger.logDebugPlus (5, 105, 67, 
					getExceptMsg(e));
    	    throw new RepositoryException ("RMI Exception: Unbinding of remote "+
					   "Repository object failed, " +
					   getExceptMsg(e));
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 106, 67))
	    JournalLogger.logDebugPlus(5, 106, 67, 
					       _serverCluster.getValues().toString());
    }


    /**
     * Writes the encoded list under (id, "Repository"), the same key getClusterInfo reads. When
     * _ctx is null nothing is written.
     */
    protected void updateClusterInfo (int id, RepositoryServerConnections servers) 
    throws RepositoryException
    {
	if (JournalLogger.isLogEnabledDebugPlus(5, 25, 67))
	    JournalLogger.logDebugPlus(5, 25, 67, 
					       servers.getValues().toString());
	try {
	    if (_ctx != null) {
		Values reposServers = servers.getValues();
		if (JournalLogger.isLogEnabledDebugPlus(5, 26, 67))
		    JournalLogger.logDebugPlus(5, 26, 67, 
					       reposServers.toString());
		_ctx.put (id, "Repository", convertValuesToBytes(reposServers));
	    }
	} catch (Exception e) {
	    JournalLogger.logDebugPlus (5, 27, 67, 
				       	getExceptMsg(e));
	    // Before wrapping the error, unlockEntry is called on the same id and key; a
	    // RemoteException from that call is only logged.
	    try {
		_ctx.unlockEntry (id, "Repository");
	    } catch (RemoteException ee) {
		if (JournalLogger.isLogEnabledDebugPlus(5, 28, 67))
	            JournalLogger.logDebugPlus(5, 28, 67, 
					    getExceptMsg(ee));
	    }
    	    throw new RepositoryException (e);
	}
	if (JournalLogger.isLogEnabledDebugPlus(5, 29, 67))
	    JournalLogger.logDebugPlus(5, 29, 67);
    }
}
