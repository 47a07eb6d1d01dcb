/*
 * Forwards repository operations to a remote repository client that comes from the config. Each
 * operation runs in a loop: a RemoteException calls reconnect(), which replaces _remoteRepository
 * with a new client from _config, and the call is then repeated. Any other exception ends the loop
 * wrapped in RepositoryException, and so does a RepositoryException thrown by reconnect. Remote
 * contexts are wrapped in RMIRepositoryContext and then RepositoryContext, key arrays in
 * RepositoryEnumerator, while refreshContext returns the remote context unwrapped.
 */
package com.wm.app.repo;

import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * Repository backed by a remote repository accessed over RMI.
 */
public class RMIRepository extends RepositoryBase {

    /**
     * Current client; reconnect replaces it, so calls always use the latest connection.
     */
    private RemoteRepository _remoteRepository = null;
    private RepositoryConfig _config = null;

    public RMIRepository(RepositoryConfig config) throws RepositoryException {
	_config = config;
	// The first connection is made here, and its failure reaches the caller.
	_remoteRepository = config.initRemoteRepositoryClient();
    }

    @Override
    public boolean contextExists(String key) throws RepositoryException {
	boolean rc = false;
	// The loop ends only when the call succeeds or an exception other than RemoteException
	// escapes.
	while (true) {
	    try {
		rc = _remoteRepository.contextExists(key);
		break;
	    } catch (RemoteException re) {
		reconnect();
	    } catch (Exception e) {
		throw new RepositoryException(e);
	    }
	}
	return rc;
    }

    @Override
    public RepositoryContext createContext(String key) throws RepositoryException {
	RepositoryContextBase rcContext = null;
	while (true) {
	    try {
		rcContext = new RMIRepositoryContext(_remoteRepository.createContext(key), this);
		break;
	    } catch (RemoteException re) {
		reconnect();
	    } catch (Exception e) {
		throw new RepositoryException(e);
	    }
	}
	return new RepositoryContext(rcContext);
    }


    @Override
    public void deleteContext(RepositoryContext rc) throws RepositoryException {
	if (rc == null)
	    throw new RepositoryException("context does not exist");
	// The flag makes sure the context is locked only once, even when the delete is retried after a
	// reconnect.
	boolean locked = false;
	while (true) {
	    try {
		if (!locked) {
		    rc.lockContext();
		    locked = true;
		}
		_remoteRepository.deleteContext(rc.getKey());
		// The state is set to 0 only after the remote delete has succeeded.
		rc.setContextState(0);
		break;
	    } catch (RemoteException re) {
		try {
		    reconnect();
		} catch (RepositoryException ce) {
		    // The lock is released before either failure is rethrown, just as it is after success
		    // below.
		    rc.unlockContext();
		    throw ce;
		}
	    } catch (Exception e) {
		rc.unlockContext();
		throw new RepositoryException(e);
	    }
	}
	rc.unlockContext();

    }

    @Override
    public void deleteContext(String key) throws RepositoryException {
	// Looks the context up first so that the locking path of the overload above applies.
	deleteContext(getContext(key));
    }

    @Override
    public RepositoryContext getContext(String key) throws RepositoryException {
	RepositoryContextBase rcContext = null;
	while (true) {
	    try {
		rcContext = new RMIRepositoryContext(_remoteRepository.getContext(key), this);
		break;
	    } catch (RemoteException re) {
		reconnect();
	    } catch (Exception e) {
		throw new RepositoryException(e);
	    }
	}
	return new RepositoryContext(rcContext);	    
    }

    /**
     * @return Enumeration of context keys.
     */

    @Override
    public Enumeration keys() throws RepositoryException {
	Enumeration key = null;
	while (true) {
	    try {
		key = new RepositoryEnumerator(_remoteRepository.keys());   
		break;
	    } catch (RemoteException re) {
		reconnect();
	    } catch (Exception e) {
		throw new RepositoryException(e);
	    }
	}
	return key;
    }

    /*
     * Reconnect to the remote repository if the connection is broken
     */
    private synchronized void reconnect()  throws RepositoryException{
    _remoteRepository=_config.initRemoteRepositoryClient();
    }

    /*
     * Returns the remote context as is, without wrapping it in a
     * RepositoryContext.
     */
    public RemoteRepositoryContext refreshContext(String key) throws RepositoryException {
	RemoteRepositoryContext rcContext = null;
	while (true) {
	    try {
		rcContext = _remoteRepository.getContext(key);
		break;
	    } catch (RemoteException re) {
		reconnect();
	    } catch (Exception e) {
		throw new RepositoryException(e);
	    }
	}
	return rcContext;
    }

    /**
     * Walks the array of keys returned by one remote call. For keys {"a","b"}, hasMoreElements is
     * true twice and then false, and any later nextElement call returns null.
     */
    class RepositoryEnumerator implements Enumeration {

	private String[] _keys = null;
	private int _idx = 0;

	public RepositoryEnumerator(String[] keys) {
	  _idx = 0;
	  _keys = keys;
	}

	public boolean hasMoreElements() {
	  return _idx < _keys.length;
	}

	public Object nextElement() {
	  Object obj = null;
	  if (_idx < _keys.length) {
	    obj = _keys[_idx++]; 
	  }
	  return obj;
	}
	
     }

}
