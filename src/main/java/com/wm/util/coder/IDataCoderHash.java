/*
 * Maps keys to int values with a chained hash table of 113 buckets. String keys match by equals
 * and all other keys only by identity; in both cases the stored hash code must match too. get
 * returns -1 when nothing matches, and put overwrites the value of a matching entry. When the
 * count reaches the table length, the table grows once, to 16 times its size plus one.
 */
package com.wm.util.coder;

final class IDataCoderHash
{
	IDataCoderHashEntry [] hash = new IDataCoderHashEntry[113];
	int count = 0;
	boolean rehashed = false;
	
	int get(Object key) {
		IDataCoderHashEntry [] h = hash;
		int hc = key.hashCode();
		// Masking the sign bit keeps the index non-negative. Example: hash code 230 falls in
		// bucket 4 (230 - 2 * 113).
		int idx = (hc & 0x7FFFFFFF) % h.length;
		IDataCoderHashEntry e;
		
		boolean useEqMethod = false;
		if( key instanceof String ) { useEqMethod = true; }
		
		if(useEqMethod) {
	    	for(e=h[idx] ; e != null ; e=e.next)
	        	if((e.hc==hc) && e.key.equals(key))
		    		return e.value;
		} else {
	    	for(e=h[idx] ; e != null ; e=e.next) {
	        	if((e.hc==hc) && e.key==key)
		    		return e.value;
	        }
		}
		return -1;
	}
	
	void put(Object key, int value)
	{
		IDataCoderHashEntry e;
		
		IDataCoderHashEntry [] h = hash;
		int hc = key.hashCode();
		int idx = (hc & 0x7FFFFFFF) % h.length;
		
		boolean useEqMethod = false;
		if( key instanceof String ) { useEqMethod = true; }
		
		if(useEqMethod) {	    
			// Check if present
			for(e=h[idx] ; e != null ; e=e.next) {
				if((e.hc==hc) && e.key.equals(key)) {
					e.value = value;
					return;	
				}
			}
		} else {
	    	for (e=h[idx] ; e != null ; e=e.next) {
	        	if((e.hc==hc) && e.key==key) {
		    		e.value = value;
		    		return;
	       		}
	        }
		}
		
		// Add
		if(count >= h.length && !rehashed) { rehash(); rehashed = true; idx = (hc & 0x7FFFFFFF) % hash.length;}
	    
		e = new IDataCoderHashEntry();
		e.hc = hc;
		e.key = key;
		e.value = value;
		e.next = hash[idx];
		hash[idx] = e;
		count++;
	}
	
	protected void rehash() {
		int oldCapacity = hash.length;
		IDataCoderHashEntry[] oldTable = hash;
		
		int newCapacity = (oldCapacity << 4) + 1;
		IDataCoderHashEntry[] newTable = new IDataCoderHashEntry[newCapacity];
		
		hash = newTable;
		
		for(int i=oldCapacity ; i-->0 ;) {
	    	for(IDataCoderHashEntry old = oldTable[i] ; old != null ; ) {
				IDataCoderHashEntry e = old;
				old = old.next;      
				int index = (e.key.hashCode() & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
	    	}
	    }
	}
}
