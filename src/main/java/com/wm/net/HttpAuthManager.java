/*
 * Keeps one process-wide registry of AuthenticationHandlerFactory objects in a Vector, ordered by
 * descending weight. The lookup, listing, registering and unregistering methods each synchronize
 * on that Vector. getAuthHandler asks each factory in turn whether it can process an auth header
 * and creates a handler from the first that says yes, so heavier factories win. It returns null
 * for a null header or when no factory accepts it.
 */
package com.wm.net;

import java.util.Enumeration;
import java.util.Vector;

public class HttpAuthManager {
	
	static Vector gListeners;
	

		static {
			init();
		}
	
	static AuthenticationHandler getAuthHandler(String authHdr)
	{
		if(authHdr == null)
			return null;
		
		String newAuth = null;
		synchronized (gListeners) {
		Enumeration e = gListeners.elements();	
		while(e.hasMoreElements())
		{
			AuthenticationHandlerFactory hal = (AuthenticationHandlerFactory)e.nextElement();
			if(hal.canProcess(authHdr))
				return hal.create();
		}		

		}
		return null;
	}
	
	
	static void init()
	{
		if(gListeners == null) {
			gListeners = new Vector();
		}
	}
	
	static String[] listListeners()
	{
		String [] names = null;
		synchronized (gListeners)
		{	
			int size = gListeners.size();
			names = new String[size];
			for(int i=0; i<size; i++)
			{
				AuthenticationHandlerFactory fac = 
					(AuthenticationHandlerFactory)gListeners.elementAt(i);
				names[i] = fac.getName();				
			}
			return names;
		}
	}

	/**
	 * Inserts before the first factory of lower weight, or at the end, so a new factory goes after
	 * those of equal weight. Example: weights 5,3 plus a new 4 gives 5,4,3. An equal-weight
	 * factory with the same name makes the call return true without adding anything.
	 */
	public static boolean registerHandlerFactory(AuthenticationHandlerFactory fac)		
	{
		if(fac == null)
			return false;
		
		int wt = fac.getWeight();

		synchronized (gListeners)
		{
			int size = gListeners.size();
			int index;
			if(size == 0) 
				index = 0;
			else {
				// keep factories ordered by descending weight
				index = size;
				for(int i=0; i<size; i++)
				{
					AuthenticationHandlerFactory listener = 
						(AuthenticationHandlerFactory)gListeners.elementAt(i);
					if(wt == listener.getWeight())
					{
						if(fac.getName().equals(listener.getName()))
							return true;
					}
					else if(wt > listener.getWeight())
					{
						index = i;
						break;
					}
				}
			}
			gListeners.insertElementAt(fac, index);	 
			return true;
		}
	}

	/**
	 * Removes only the first factory with that name. A null name returns true.
	 */
	public static boolean unregisterHandlerFactory(String name)
	{	
		if(name == null)
			return true;
		
		synchronized (gListeners)
		{	
			int size = gListeners.size();
			for(int i=0; i<size; i++)
			{
				AuthenticationHandlerFactory listener = 
					(AuthenticationHandlerFactory)gListeners.elementAt(i);
				if(name.equals(listener.getName()))
				{
					gListeners.removeElementAt(i);
					return true;
				}
			}
			return false;
		}
	}

}
