/*
 * Remote contract for a single named context: each call takes a long transaction id, which the
 * implementation wraps in an MTRemoteTxContext, and values cross the wire as byte arrays that the
 * implementation encodes and decodes with RPCBinCoder2.
 */
package com.wm.app.repo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteRepositoryContext extends Remote 
{
	/**
	 * Lock type that the shorter get overloads in the implementation pass when the caller gives
	 * none.
	 */
	static final int READ = 1;
	/**
	 * Lock wait passed by the shorter get overloads in the implementation when the caller gives
	 * none.
	 */
	static final int INDEFINITE = -1;
	
	boolean 	add(long id, String key, byte[] value) throws RepositoryException, RemoteException;
	boolean 	containsKey(long id, String key) throws RepositoryException, RemoteException;
	byte[][]	elements(long id) throws RepositoryException, RemoteException;
	byte[] 		get(long id, String key,int type, int waitFor) throws RepositoryException, RemoteException;
	int			getContextState(long id) throws RepositoryException, RemoteException;
	String		getKey(long id) throws RepositoryException, RemoteException;
	boolean 	isContextLocked(long id) throws RepositoryException, RemoteException;
	boolean 	isEntryLocked(long id, String key) throws RepositoryException, RemoteException;
	String[]	keys(long id) throws RepositoryException, RemoteException;
	boolean 	lockContext(long id) throws RepositoryException, RemoteException;
	boolean 	lockEntry(long id, String key, int type, int waitFor) 
					throws RepositoryException, RemoteException;
	void 		put(long id,String key, byte[] value) throws RepositoryException, RemoteException;
	boolean 	remove(long id,String key) throws RepositoryException, RemoteException;
	void		setContextState(long id, int setstate) throws RepositoryException, RemoteException;
	void 		unlockContext(long id) throws RepositoryException, RemoteException;
	void 		unlockEntry(long id,String key) throws RepositoryException, RemoteException;
	void 		update(long id,String key, byte[] value) throws RepositoryException, RemoteException;
}
