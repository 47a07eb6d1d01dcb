package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogListener;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One consumer in the manager's linked list. It filters entries by level and by product id,
 * optionally narrowed to a set of major ids.
 */
public class BasicLogConsumer implements JournalLogConsumer
{
	BasicLogManager _logMan;
	BasicLogConsumer _nextConsumer = null;
	JournalLogListener _listener = null;
	int _filterLevel = Integer.MAX_VALUE;
	Hashtable _filterIds = null;

	/**
	 * Specify the instance of a JournalLogListener to be notified
	 * of the logged entries.  Only one Listener can be registered
	 * per JournalLogConsumer. To remove the specified Listener, 
	 * pass in null.
	 */
	public void setListener(JournalLogListener l)
	{
		_listener = l;
	}
	/**
	 * Set the highest level that passes this consumer's filter.
	 */
	public void setFilterLevel(int l)
	{
		_filterLevel = l;
	}
	/**
	 * Accept all major ids of the given product id.
	 */
	public void addFilterProductId(String id)
	{
		if (_filterIds == null)
			_filterIds = new Hashtable();

		// An empty BitSet (length 0) means every major id of this product. passesFilter and
		// getFilterProductIds both test for length() == 0.
		_filterIds.put(id, new BitSet(0));
	}
	/**
	 * Accept the given major ids of the given product id.
	 */
	public void addFilterProductId(String id, int[] majors)
	{
		BitSet bs = null;
		if (_filterIds == null)
			_filterIds = new Hashtable();
		else
			bs = (BitSet)_filterIds.get(id);

		// A length-0 set means all majors, so it is replaced rather than added to, and this call
		// narrows an all-majors product to the given ids. An empty majors array leaves the set at
		// length 0, which accepts all majors.
		if (bs == null || bs.length() == 0)
			bs = new BitSet(64);

		for (int i=0; i < majors.length; i++)
			bs.set(majors[i]);

		_filterIds.put(id, bs);
	}
	/**
	 * Remove the filter for the given product id.
	 */
	public void removeFilterProductId(String id)
	{
		if (_filterIds == null)
			return;

		_filterIds.remove(id);

		// A null map is the accept-everything default, so removing the last product id widens the
		// filter to all products.
		if (_filterIds.size() == 0)
			_filterIds = null;
	}
	/**
	 * Return the highest level that passes this consumer's filter.
	 */
	public int getFilterLevel()
	{
		return _filterLevel;
	}
	/**
	 * Return a copy of the product id filters, mapping each product id to the
	 * array of its accepted major ids, or to an empty BitSet if all are accepted.
	 */
	public Hashtable getFilterProductIds()
	{
		// The clone is shallow, but each BitSet in the copy is replaced by a new int[] through
		// put, so the live map is not changed. Replacing values under existing keys leaves the key
		// set unchanged while it is being enumerated.
		Hashtable ht = null;
		if (_filterIds != null)
			ht = (Hashtable)_filterIds.clone();

		if (ht == null)
			return ht;

		Enumeration keys = ht.keys();
		String key = null;
		while(keys.hasMoreElements())
		{
			key = (String)keys.nextElement();
			BitSet bs = (BitSet)ht.get(key);
			if (bs.length() == 0)
				continue; // if zero length bitset, all 0 (ie all Major Ids); ie no subset specified

			int count = 0;
			for (int i=0; i < bs.length(); i++)
			{
				if (bs.get(i))
					count++;
			}
			// Example: bits 2 and 5 set gives length() 6, count 2 and ids [2, 5].
			int[] ids = new int[count];
			int iidx = 0;
			for (int i=0; i < bs.length(); i++)
			{
				if (bs.get(i))
					ids[iidx++] = i;
			}

			ht.put(key, ids);
		}

		return ht;
	}
	/**
	 * @param e the Exception describing the failure.
	 */
	public void failureNotify(Exception e)
	{
		_logMan.notifyFailure(e);
	}

	BasicLogConsumer(BasicLogManager man)
	{
		_logMan = man;
		_filterLevel = Integer.MAX_VALUE; // log all levels

	}
	void notifyListener(JournalLogEntry entry)
	{
		if (_listener == null)
			return;

		if (passesFilter(entry.getProductId(), entry.getMajor(), entry.getLevel()))
		{
			_listener.processEntry(entry);
		}
	}
	boolean passesFilter(String pid, int major, int level)
	{
		boolean ok = false;
		// The level is checked first. The default of Integer.MAX_VALUE passes every level.
		if (level <= _filterLevel)
		{
			if (_filterIds == null)
			{
				//default filter, all productIds, all majors
				ok = true;
			}
			else
			{
				// Is the pid in one of the filters?
				if (_filterIds.containsKey(pid))
				{
					// If productId has a bitset, test the major
					BitSet bs = (BitSet)_filterIds.get(pid);
					if ( bs.length() == 0)
					{
						// all majors
						ok = true;
					}
					else if (bs.get(major))
					{
						ok = true;
					}
				}
			}
		}
		return ok;
	}
}
