/*
 * Each public method encodes its Values argument at most once, then loops on the remote call until
 * it returns. After a RemoteException the loop replaces the remote reference with
 * RMIRepository.refreshContext(_key) and tries again. The loop ends only when a call returns or
 * refresh throws RepositoryException. Results arrive as byte arrays or strings and are decoded
 * after the call.
 */
package com.wm.app.repo;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.Values;
import com.wm.util.coder.RPCBinCoder2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Client side of a context held by a repository server. Every call goes to the
 * RemoteRepositoryContext with the transaction id of the calling thread, so locks are held per
 * thread as in a local repository; Values travel as RPCBinCoder2 bytes. When the connection
 * breaks, the context is fetched again from the current primary server and the call repeated.
 */
public class RMIRepositoryContext extends RepositoryContextBase
{
	/**
	 * High half of every transaction id of this process: random, so that threads of different
	 * client processes never share an id on the server.
	 */
	private static final long _clientId = ((long)(new Random().nextInt(Integer.MAX_VALUE)) + 1) << 32;

	private RemoteRepositoryContext _context = null;
	private RMIRepository _repository = null;
	/**
	 * The context key, fetched once in the constructor. It stays the same across refreshes and is
	 * the only thing refresh needs to find the context again.
	 */
	private String _key = null;
	/**
	 * One coder serves both directions, so the two convert methods are synchronized on this object
	 * to keep concurrent threads off it.
	 */
	private RPCBinCoder2 _coder = new RPCBinCoder2();

	public RMIRepositoryContext(RemoteRepositoryContext context, RMIRepository repository)
		throws RemoteException, RepositoryException
	{
		_context = context;
		_repository = repository;
		// This call has no retry loop, so a RemoteException here reaches the caller; refresh
		// cannot work until _key is set.
		_key = context.getKey(txId());
	}

	/**
	 * The transaction id of the calling thread.
	 */
	private long txId()
	{
		// The low 32 bits of _clientId are zero, so the thread id fills them; a random value of 5
		// and thread id 12 give 0x50000000C. The same thread gets the same id on every try.
		return _clientId | (Thread.currentThread().getId() & 0xffffffffL);
	}

	private void refresh() throws RepositoryException
	{
		_context = _repository.refreshContext(_key);
	}

	private synchronized byte[] convertValuesToBytes(Values value) throws RepositoryException
	{
		// A null Values is sent as null bytes, and null bytes decode to null, so a null stays null
		// both ways.
		if (value == null)
			return null;
		try {
			ByteOutputBuffer bob = new ByteOutputBuffer();
			_coder.encode(bob, value);
			return bob.toByteArray();
		}
		catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private synchronized Values convertBytesToValues(byte[] value) throws RepositoryException
	{
		if (value == null)
			return null;
		try {
			return _coder.decode(new ByteArrayInputStream(value));
		}
		catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	public boolean add(String ctxKey, Values value) throws RepositoryException
	{
		// The value is encoded before the loop, so every retry resends the same bytes and an
		// encoding error is never retried.
		byte[] b = convertValuesToBytes(value);
		while (true) {
			try {
				return _context.add(txId(), ctxKey, b);
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public boolean containsKey(String ctxKey) throws RepositoryException
	{
		while (true) {
			try {
				return _context.containsKey(txId(), ctxKey);
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public Enumeration elements() throws RepositoryException
	{
		byte[][] elems = null;
		while (true) {
			try {
				// Decoding happens after the loop, so a decoding failure is thrown once rather
				// than retried.
				elems = _context.elements(txId());
				break;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
		Vector v = new Vector();
		for (int i = 0; i < elems.length; i++)
			v.addElement(convertBytesToValues(elems[i]));
		return v.elements();
	}

	public Values get(String ctxKey, int op, int secs) throws RepositoryException
	{
		while (true) {
			try {
				// Only RemoteException is caught, so a RepositoryException from decoding leaves
				// the loop at once.
				return convertBytesToValues(_context.get(txId(), ctxKey, op, secs));
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public int getContextState() throws RepositoryException
	{
		while (true) {
			try {
				return _context.getContextState(txId());
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public String getKey() throws RepositoryException
	{
		// Answers from the cached key without a remote call, so it works even while the server
		// cannot be reached.
		return _key;
	}

	public boolean isContextLocked() throws RepositoryException
	{
		while (true) {
			try {
				return _context.isContextLocked(txId());
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public boolean isEntryLocked(String ctxKey) throws RepositoryException
	{
		while (true) {
			try {
				return _context.isEntryLocked(txId(), ctxKey);
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public Enumeration keys() throws RepositoryException
	{
		String[] keys = null;
		while (true) {
			try {
				keys = _context.keys(txId());
				break;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
		// The array is copied into a Vector, so the enumeration lists the keys as they were at the
		// call.
		Vector v = new Vector();
		for (int i = 0; i < keys.length; i++)
			v.addElement(keys[i]);
		return v.elements();
	}

	public boolean lockContext() throws RepositoryException
	{
		while (true) {
			try {
				// The server sees the calling thread's id, so the lock belongs to that thread; an
				// unlock from another thread sends a different id.
				return _context.lockContext(txId());
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public boolean lockEntry(String ctxKey, int op, int secs) throws RepositoryException
	{
		while (true) {
			try {
				// op and secs are passed to the server unchanged.
				return _context.lockEntry(txId(), ctxKey, op, secs);
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public void put(String name, Values store) throws RepositoryException
	{
		// As in add, the value is encoded once before the retry loop.
		byte[] b = convertValuesToBytes(store);
		while (true) {
			try {
				_context.put(txId(), name, b);
				return;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public boolean remove(String ctxKey) throws RepositoryException
	{
		while (true) {
			try {
				return _context.remove(txId(), ctxKey);
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public void setContextState(int stat) throws RepositoryException
	{
		while (true) {
			try {
				// The new state goes to whichever remote reference is current after any refresh.
				_context.setContextState(txId(), stat);
				return;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public void unlockContext() throws RepositoryException
	{
		while (true) {
			try {
				_context.unlockContext(txId());
				return;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public void unlockEntry(String ctxKey) throws RepositoryException
	{
		while (true) {
			try {
				_context.unlockEntry(txId(), ctxKey);
				return;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}

	public void update(String name, Values value) throws RepositoryException
	{
		// The value is encoded once, and a broken connection resends the same bytes to the
		// refreshed context.
		byte[] b = convertValuesToBytes(value);
		while (true) {
			try {
				_context.update(txId(), name, b);
				return;
			}
			catch (RemoteException e) {
				refresh();
			}
		}
	}
}
