package com.wm.app.repo;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.queue.MTRemoteTxContext;
import com.wm.util.queue.MTTxContext;
import com.wm.util.queue.MTValuesHash;
import com.wm.util.queue.ValuesHashException;
import com.wm.util.queue.ValuesHashNoLockException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

public class RMIRepositoryContextImpl extends java.rmi.server.UnicastRemoteObject implements RemoteRepositoryContext 
{

	private MTValuesHash 		_context = null;
	private String				_key = null;
	private RPCBinCoder2		_coder = new RPCBinCoder2();
	private RMIRepositoryImpl	_parent = null;
	
	public RMIRepositoryContextImpl() throws RemoteException
	{
		super();
	}
	
	public RMIRepositoryContextImpl(RMIRepositoryImpl parent, String key, MTValuesHash context) throws RemoteException, RepositoryException
	{
		super();
		_parent = parent;
		_context = context;
		_key = key;
	}
	
	/** 
	 * Adds the content of value object to the entry associated with the key object.
	 * 
	 * @param id transaction identifier
	 * @param key Key to associate the value with
	 * @param value The value to place in the _context
	 * @return the result reported by the _context object.
	 * @exception RepositoryException if there is no _context object or the add fails.
	 * @see com.wm.app.repo.RemoteRepositoryContext#add(long, java.lang.String, byte[])
	 */
	public boolean add(long id, String key, byte[] value) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		boolean rc = false;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										79,
										67))
		{
			Object[] o = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(value!=null)
				o[2] = value.toString();
			else
				o[2] = "null";
			JournalLogger.logDebugPlus(
										5,
										79,
										67,
										o);
		}
		if(_context!=null)
		{
			try
			{
				rc = _context.add(tid,key, convertBytesToValues(value));
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
			
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										80,
										67))
		{
			Object o[] = new Object[2];
			o[0] = tid.toString();
			o[1] = key;
			JournalLogger.logDebugPlus(
										5,
										80,
										67,
										o);
		}
		return rc;
	}
	
	/**
	 * Returns <b>true</b> if the context contains an entry associated with the key.
	 * 
	 * @param id transaction identifier
	 * @param key key to look up
	 * @return <b>true</b> if context contains an entry associated with the key.
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#containsKey(long, java.lang.String)
	 */
	public boolean containsKey(long id, String key) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		boolean rc = true;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										85,
										67))
		{
			Object o[] = new Object[2];
			o[0] = tid.toString();
			o[1] = key;
			JournalLogger.logDebugPlus(
										5,
										85,
										67,
										o);
		}
		if(_context!=null)
		{
			try
			{
				rc = _context.containsKey(tid,key);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
			
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										86,
										67))
		{
			Object o[] = new Object[2];
			o[0] = tid.toString();
			o[1] = key;
			JournalLogger.logDebugPlus(
										5,
										86,
										67,
										o);
		}
		return rc;
	}
	
	// convert the byte[] to a Values object
	private synchronized Values convertBytesToValues(byte[] value) throws IOException
	{
		Values	v = null;
		if( value != null)
			{
				v = _coder.decode(new ByteArrayInputStream(value));
			}
		return v;
	}
	
	// convert a Values object into byte[]
	private synchronized byte[] convertValuesToBytes(Values value) throws IOException
	{
		byte[] b = null;
		if(value != null)
		{
			ByteOutputBuffer bob = new ByteOutputBuffer();
			_coder.encode(bob,value);
			b = bob.toByteArray();
		}
		return b;
	}
	
	/**
	* Returns the values in this _context. This method is useful in
	* conjuction with the keys method to get a list of all the key-value pairs
	* contained in the _context.
	* 
	* @param id transaction identifier
	* @return an array of byte arrays
	* containing the values that correspond to all of the keys found in the 
	* _context object.
	* @exception RepositoryException if there is no _context object.
	* @see com.wm.app.repo.RemoteRepositoryContext#elements(long)
	*/
	public synchronized byte[][] elements(long id) throws RepositoryException
	{
		Enumeration enumeration = null;
		Vector elements = new Vector();
		byte[][] selements = null;
		byte[] selem = null;
		MTTxContext	tid= new MTRemoteTxContext(id);
		int maxsize = 0;
		
		if(_context!=null)
		{
			try
			{
				enumeration = _context.elements(tid);
				
				while(enumeration.hasMoreElements())
				{
					selem = convertValuesToBytes((Values)enumeration.nextElement());
					if(selem.length > maxsize)
						maxsize = selem.length;
					elements.addElement(selem);
				}
				selements = new byte[elements.size()][maxsize];
				for (int i = 0; i < elements.size(); i++)
				{ 
					selements[i] = (byte[]) elements.elementAt(i);
				}
				elements.removeAllElements();
				return selements;
			}
			catch(ValuesHashException e)
			{
				enumeration = null;
				throw new RepositoryException(e);
			}
			catch(java.io.IOException e)
			{
				enumeration = null;
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
	}
	
	/**
	 * Returns the entry associated with the key.
	 * 
	 * @param id transaction identifier
	 * @param key key whose value is to be returned
	 * @return The value stored in the Repository context entry.  It will be <b>null</b>
	 * if the entry was not found in the _context object.
	 * 
	 * @exception RepositoryException if there is no _context object.
	 */
	public byte[] get(long id, String key)throws RepositoryException
	{
		return get(id, key, READ, INDEFINITE);
	}
	
	
	
	/**
	 * Returns the entry associated with the key.
	 * 
	 * @param id transaction identifier
	 * @param key key whose value is to be returned
	 * @param type type of locking to do
	 * @return The value stored in the Repository context entry.  It will be <b>null</b>
	 * if the entry was not found in the _context object.
	 * 
	 * @exception RepositoryException if there is no _context object.
	 */
	public byte[] get(long id, String key, int type) throws RepositoryException
	{
		return get(id, key, type, INDEFINITE);
	}

	/**
	 * Returns the entry associated with the key.
	 * 
	 * @param id transaction identifier
	 * @param key key whose value is to be returned
	 * @param type type of locking to do
	 * @param waitFor - length of time to wait to get lock
	 * 
	 * @return The value stored in the Repository context entry.  It will be <b>null</b>
	 * if the entry was not found in the _context object.
	 * 
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#get(long, java.lang.String, int, int)
	 */
	public byte[] get(long id, String key, int type, int waitFor) throws RepositoryException
	{
		Values		v = null;
		byte[]		b = null;
		MTTxContext tid = new MTRemoteTxContext(id);
		
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										77,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			o[2] = new Integer(type).toString();
			JournalLogger.logDebugPlus(
										5,
										77,
										67,
										o);
		}
		if(_context!=null)
		{
			try 
			{
				v = _context.get(tid,key,type,waitFor);
				if(v!=null)
				{
					b = convertValuesToBytes(v);
				}
			}
			catch(ValuesHashNoLockException e)
			{
				throw new RepositoryNoLockException(e);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
				
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										78,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(v != null)
			{
				o[2] = v.toString();
			}
			else
			{
				o[2] = "null";
			}
			JournalLogger.logDebugPlus(
										5,
										78,
										67,
										o);
		}
		return b;
	}
	
	/**
	 * Return the locking state of the _context. 
	 * 
	 * @param id transaction identifier
	 * @return the locking state of the _context. 
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#getContextState(long)
	 */
	public synchronized int getContextState(long id) throws RepositoryException
	{
		int state = 0;
		try
		{
			state = _context.getValuesHashState(new MTRemoteTxContext(id));
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
		return state;
	}
	
	/**
	 * Return the key associated with this context. 
	 * 
	 * @param id transaction identifier
	 * @return the key associated with this context. 
	 * @see com.wm.app.repo.RemoteRepositoryContext#getKey(long)
	 */
	public String getKey(long id)
	{
		MTTxContext	tid = new MTRemoteTxContext(id);
		return _context.getKey(tid);
	}
	
	/**
	 * Return the lock state of the context. 
	 * 
	 * @param id transaction identifier
	 * @return the lock state of the context. 
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#isContextLocked(long)
	 */
	public boolean isContextLocked(long id) throws RepositoryException
	{
		boolean rc = false;
		try 
		{
			rc = _context.isValuesHashLocked(new MTRemoteTxContext(id));
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
		return rc;
	}
	/**
	 * Return the lock state of the entry referred to by key.
	 *  
	 * @param id transaction ID
	 * @param key identifier of the entry to be queried
	 * @return true if this entry is locked; false otherwise.
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#isEntryLocked(long, java.lang.String)
	 */
	public boolean isEntryLocked(long id, String key) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		boolean rc = false;
		try 
		{
			rc = _context.isEntryLocked(tid, key);
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
		return rc;
	}
	
	/**
	 * Returns an array of the keys contained in this _context object.
	 * 
	 * @param id transaction identifier
	 * @return the keys contained in this _context 
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#keys(long)
	 */
	public synchronized String[] keys(long id) throws RepositoryException
	{
		Enumeration enumeration = null;
		Vector keys = new Vector();
		String[] skeys = null;
		MTTxContext tid = new MTRemoteTxContext(id);
			
		if(_context!=null)
		{
			try {
				enumeration = _context.keys(tid);
				
				while(enumeration.hasMoreElements())
				{
					keys.addElement((String)enumeration.nextElement());
		
				}
				skeys = new String[keys.size()];
				keys.copyInto(skeys);
				return skeys;
		
			}
			catch(ValuesHashException e)
			{
				enumeration = null;
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
	}

	/**
	 * Lock this repository context.
	 * @param id transaction identifier
	 * @return the result reported by the _context lock
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#lockContext(long)
	 */
	public boolean lockContext(long id) throws RepositoryException
	{
		boolean rc = false;
		try
		{
			rc = _context.lockValuesHash(new MTRemoteTxContext(id));
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
		return rc;
	}

	/**
	 * Lock entry associated with key
	 * @param id transaction identifier
	 * @param key identifier of the entry to be locked
	 * @param type type of locking to do
	 * @param waitFor - length of time to wait to get lock
	 * @return the result reported by the entry lock
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#lockEntry(long, java.lang.String, int, int)
	 */
	public boolean lockEntry(long id, String key, int type, int waitFor) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		boolean rc = false;
		try
		{
			rc = _context.lockEntry(tid, key, type, waitFor);
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
		return rc;
	}
	
	/**
	 * Stores the value object into this _context object by associating the key object
	 * with the value object.
	 * 
	 * @param id transaction identifier
	 * @param key Key to associate the value with
	 * @param value The value to place in the _context
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#put(long, java.lang.String, byte[])
	 */
	public void put(long id, String key, byte[] value) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		Values		v = null;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										81,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(value != null)
				o[2] = new Integer(value.length).toString();
			else
				o[2] = "null";
			JournalLogger.logDebugPlus(
										5,
										81,
										67,
										o);
		}
		if(_context!=null)
		{
			try 
			{
				v = convertBytesToValues(value);
				_context.put(tid, key, v);
			}
			catch(ValuesHashNoLockException e)
			{
				throw new RepositoryNoLockException(e);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
		
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										82,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(v != null)
			{
				o[2] = v.toString();
			}
			else
			{
				o[2] = "null";
			}
			JournalLogger.logDebugPlus(
										5,
										82,
										67,
										o);
		}
	}
	
	/**
	 * Removes this entry and associated value from the _context 
	 * This method removes the entry with the specified key from this _context.
	 * 
	 * @param id transaction identifier
	 * @param key key that identifies the value to be removed.
	 * @return <b>true</b> if entry was removed; <b>false</b> if an entry was not removed.
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#remove(long, java.lang.String)
	 */
	public boolean remove(long id, String key) throws RepositoryException
	{
		boolean rc = false;
		MTTxContext tid = new MTRemoteTxContext(id);
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										83,
										67))
		{
			Object o[] = new Object[2];
			o[0] = tid.toString();
			o[1] = key;
			JournalLogger.logDebugPlus(
										5,
										83,
										67,
										o);
		}
		if(_context != null)
		{
			try  
			{
				rc = _context.remove(tid,key);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										84,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			o[2] = new Boolean(rc).toString();
			JournalLogger.logDebugPlus(
										5,
										84,
										67,
										o);
		}
		return rc;
	}
	
	/**
	 * Sets the lock state of the _context.
	 * 
	 * @param id transaction identifier
	 * @param state ValuesHash lock state
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#setContextState(long, int)
	 */
	public synchronized void setContextState(long id, int state) throws RepositoryException
	{
		try
		{
			_context.setValuesHashState(new MTRemoteTxContext(id),state);
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Unlock the _context.
	 * @param id transaction identifier
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#unlockContext(long)
	 */
	public void unlockContext(long id) throws RepositoryException
	{
		try
		{
			_context.unlockValuesHash(new MTRemoteTxContext(id));
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}

	}

	/**
	 * Unlock the entry associated with key
	 * @param id transaction identifier
	 * @param key identifier of the entry to be unlocked
	 * @exception RepositoryException
	 * @see com.wm.app.repo.RemoteRepositoryContext#unlockEntry(long, java.lang.String)
	 */
	public void unlockEntry(long id, String key) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		try
		{
			_context.unlockEntry(tid, key);
		}
		catch(ValuesHashException e)
		{
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Changes the value object into this _context object by associating the key object
	 * with the new value object.
	 * 
	 * @param id transaction identifier
	 * @param key Key to associate the value with
	 * @param value The value to place in the _context
	 * @exception RepositoryException if there is no _context object.
	 * @see com.wm.app.repo.RemoteRepositoryContext#update(long, java.lang.String, byte[])
	 */
	public void update(long id, String key, byte[] value) throws RepositoryException
	{
		MTTxContext tid = new MTRemoteTxContext(id);
		Values		v = null;
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										81,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(value != null)
				o[2] = new Integer(value.length).toString();
			else
				o[2] = "null";
			JournalLogger.logDebugPlus(
										5,
										81,
										67,
										o);
		}
		if(_context!=null)
		{
			try 
			{
				v = convertBytesToValues(value);
				_context.update(tid, key, v);
			}
			catch(ValuesHashNoLockException e)
			{
				throw new RepositoryNoLockException(e);
			}
			catch(ValuesHashException e)
			{
				throw new RepositoryException(e);
			}
			catch(Exception e)
			{
				throw new RepositoryException(e);
			}
		}
		else
		{
			throw new RepositoryException("No Repository context object");
		}
		
		if(JournalLogger.isLogEnabledDebugPlus(
										5,
										82,
										67))
		{
			Object o[] = new Object[3];
			o[0] = tid.toString();
			o[1] = key;
			if(v != null)
			{
				o[2] = v.toString();
			}
			else
			{
				o[2] = "null";
			}
			JournalLogger.logDebugPlus(
										5,
										82,
										67,
										o);
		}
	}
}
