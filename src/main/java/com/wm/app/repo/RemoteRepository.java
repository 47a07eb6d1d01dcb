/*
 * Remote contract for the repository as a whole: contexts are created, fetched, tested and deleted
 * by name, and the returned RemoteRepositoryContext objects carry the per-entry operations. The
 * remaining calls report the configuration, server state, liveness and primary status, list all
 * store keys, or pass a new primary reference.
 */
package com.wm.app.repo;

import com.wm.util.Values;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteRepository extends Remote 
{
	
	boolean 				contextExists(String context) throws RemoteException, RepositoryException;
	RemoteRepositoryContext createContext(String context) throws RemoteException, RepositoryException;
	void 					deleteContext(String context) throws RemoteException, RepositoryException;
	RemoteRepositoryContext getContext(String context) throws RemoteException, RepositoryException;
	Values 					getRepoConfig() throws RemoteException, RepositoryException;
	int						getServerState() throws RemoteException, RepositoryException;
	boolean 				isAlive() throws RemoteException, RepositoryException;
	boolean 				isPrimaryServer() throws RemoteException, RepositoryException;
	String[]				keys() throws RemoteException, RepositoryException;
	void					setNewPrimaryRef(RemoteRepository ref) throws RemoteException, RepositoryException;
}
