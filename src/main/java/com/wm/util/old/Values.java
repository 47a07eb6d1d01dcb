/*
 * A String-keyed value set that keeps its keys in insertion order: a Hashtable holds the values
 * and a List holds the same keys in order, and every add, remove and rename updates both. A null
 * value is stored as a NullObject placeholder and read back as null. getNode and putNode walk
 * slash-separated paths through nested Values, where a segment may carry an [n] index into an
 * array. A second, lazily created table holds private data that size, equals and hashCode ignore.
 * compare orders sets by the String stored under sortKey, which lets Sortable code order them.
 */
package com.wm.util.old;

import com.wm.util.List;
import com.wm.util.coder.Codable;
import com.wm.util.sort.Sortable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Value set is a hashtable of Object items referred to
 * by a String
 */
 
public class Values implements Sortable, Codable, Serializable
{
// Values constructor 
/** 
* Constructs a value set
* */
public 	Values()
	{
	this(0);
	}
	
public Values(int size) 
	{ 
	// A non-positive size falls back to 20, so new Values(0) and the no-argument constructor both
	// start with room for 20 keys.
	if (size <=0) size=20;
	orderedKeys = new List(size);
	hash = new Hashtable(size);
	}

public Values(Hashtable h)
	{
	this(h.size());
	copyFrom(h);
	}

public Values(Object source[][])
	{
	this(source.length);
	for (int i=0; i<source.length; i++) 
		{
		// Rows that are not key/value pairs are skipped, and a row with a null value is also
		// skipped rather than stored as the null placeholder.
		if (source[i].length!=2) continue;
		if (source[i][1] != null) put((String)source[i][0], source[i][1]);
		}
	}

public synchronized Object clone() 

	{
	// The copy is shallow and shares privData by reference. Its starting size is len plus half of
	// len+1, e.g. 10 keys give 15.
	int len = size();
	
	// create a new value map sized to withstand substantial (1.5x) growth
	
	Values v = new Values (len + (len+1 >> 1));

	for(Enumeration e = keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		v.put(key,get(key));
		}
	v.privData = privData;
	return(v);
	}

/**
 * Only the sort key value is compared; the direction and position arguments are ignored, and a
 * missing or non-String value on either side counts as equal.
 */
public int compare(Sortable o, boolean objectAscDesc, int firstOrSecond) 
	{
	if (!(o instanceof Values)) return(0);
	
	String skey = getSortKeyValue();
	String ctskey = ((Values)o).getSortKeyValue();
	if (skey==null || ctskey == null) return(0);
	return (skey.compareTo(ctskey));
	}

public boolean contains(Object element) 
	{ 
	return(hash.contains(element)); 
	}

public boolean containsKey(String key) 
	{ 
	return(hash.containsKey(key)); 
	}

public Values copyFrom(Values v) 
	{ 
	if (v==null) return(null);
	for(Enumeration e = v.keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		put(key,v.get(key));
		}

	privData = v.privData;
	return(this); 
	}

public Values copyFrom(Hashtable h) 
	{ 
	if (h==null) return(null);
	for(Enumeration e = h.keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		put(key,h.get(key));
		}
	return(this);
	}
	
public Enumeration elements() 
	{ 
	return(hash.elements());	
	}

public synchronized boolean equals(Object o) 
	{
	if (o==this) return(true);
	if (o==null || !(o instanceof Values)) return (false);
	Values v = (Values) o;
	// With equal sizes, each key here is looked up in v; a key that v lacks reads as null there.
	if (size() != v.size()) return(false);
	
	for(Enumeration e = keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		Object o1=get(key);
		Object o2=v.get(key);
		if (!match(o1,o2)) return(false);
		}
	return(true);
	}
	

public Object get(int idx) 
	{	
	return (get( (String)orderedKeys.elementAt(idx ) ) );	
	}

public Object get(String key) 
	{	
	Object o = hash.get(key); 
	// Because of this, get returns null both for a stored null and for an absent key; containsKey
	// tells them apart.
	if (o instanceof NullObject) return(null);
	return( o);	
	}

public boolean getBoolean(String key) 
	{	
	Object o =get(key);	
	if (o instanceof Boolean) return( ((Boolean)o).booleanValue() );	
	// A String value converts through Boolean's constructor, so only "true" in any letter case
	// yields true.
	if (o instanceof String) return(new Boolean(o.toString()).booleanValue());
	return(false);
	}

public String getHashId() 
	{	
	return(Integer.toString(hashCode()));	
	}

/**
 * int and long values are stored as decimal strings by put, and these getters parse them back,
 * returning the default on any parse failure.
 */
public int getInt(String key) 
	{ 
	return (getInt(key,-1)); 
	}

public int getInt(String key, int defaultVal) 
	{ 
	Object o = get(key); 
	if (o==null) return(defaultVal);
	try
		{
		return (Integer.parseInt(o.toString()));
		} catch (Exception e)
		{
		return(defaultVal);
		}
	}

public long getLong(String key) 
	{ 
	return (getLong(key,-1)); 
	}

public long getLong(String key, long defaultVal) 
	{ 
	Object o = get(key); 
	if (o==null) return(defaultVal);
	try
		{
		return (Long.parseLong(o.toString()));
		} catch (Exception e)
		{
		return(defaultVal);
		}
	}

/**
 * Empty tokens are dropped by StringTokenizer, so "/b/1" and "b/1" reach the same value. The walk
 * stops at the first non-Values value and returns it even if path segments remain.
 */
public Object getNode(String node) 
	{
	if (node == null || node.length()==0) return(null);
	StringTokenizer st = new StringTokenizer(node, "/");
	Values nextVal = this;
	Object next = null;

	while (st.hasMoreTokens() )
		{
		int iPos,iePos;
		int index = -1;
		String t = st.nextToken(); 
		// An index is recognised only when '[' comes after at least one name character; "a[2]"
		// looks up key "a" and then element 2.
		if ((iPos=t.indexOf('['))>0)
			{
			iePos = t.indexOf(']',iPos);
			index = Integer.parseInt(t.substring(iPos+1,iePos));
			t = t.substring(0,iPos);
			}
				
		if ((next = nextVal.get(t)) == null) return(null);
		// The index is applied only when the value is an array; otherwise it is ignored.
		if ((next instanceof Object[]) && index >= 0) next = ((Object[])next)[index];
		
		if (next instanceof Values)
			{
			nextVal = (Values)next; 
			} else 
			{
			break;
			}
    	}
	
	return(next);
	}

public String getNonEmptyString(String key) 
	{	
	String s = getTrimmedString(key);	
	if (s!=null && s.length()==0) s = null;
	return(s);
	}

public Object getPrivate(String key) 
	{
	if (privData == null) return(null);
	return(privData.get(key));
	}


public String getSortKey() 
	{
	return(sortKey);
	}

public String getSortKeyValue() 
	{
	Object o = get(sortKey);
	if (o instanceof String) 
		return ((String)o);
	else
		return null;
	}

public String getString(String key) 
	{	
	Object o =get(key);	
	if (o instanceof String)  return( (String)o  );	
	if (o == null) return(null);
	return(o.toString());
	}

public String[] getStringArray(String key) 
	{
	Object o = get(key);	
	if (o instanceof String[]) return((String[])o);
	return(null);
	}

public String[][] getStringTable(String key) 
	{
	Object o = get(key);
	if (o instanceof String[][]) return((String [][])o);
	return(null);
	}

public String getTrimmedString(String key) 
	{	
	String s = getString(key);	
	return(s==null?s:s.trim());
	}

public Object getValue(String key) 
	{	
	return get(key);	
	}

public String[] getValueKeys() 
	{
	Vector foo = new Vector(size());
	for(Enumeration e = keys(); e.hasMoreElements(); ) foo.addElement(e.nextElement());
	String[] s = new String[foo.size()];
	foo.copyInto(s);
	return(s);
	}

public Values getValues(String key) 
	{	
	Object o = get(key);	
	if (o instanceof Values) return ((Values)o);	
	return(null);	
	}

public Values[] getValuesArray(String key) 
	{
	Object o = get(key);	
	if (o instanceof Values[]) return((Values[])o);
	return(null);
	}

/** 
 * Hashes the contents of this Values; a value that is this Values itself
 * counts as a constant.
 * */


public synchronized int hashCode() 
	{	
	int h = 0;
	for(Enumeration e = keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		Object o = get(key);
		// A value that is this Values itself adds a fixed 11 instead of recursing. The total is a
		// sum and so does not depend on key order.
		if (o == this) h+=11; else h+=hashCode(o);
		}

	return(Math.abs(h));

	}

private int hashCode(Object o) 
	{	
	if (o == null) return(1);
	
	if (o instanceof Object[]) 
		{
		int h = 0;
		Object a[] = (Object [])o;
		for(int i=0; i<a.length; i++) 
			{
			if (a[i] != null) h+=13*(a[i]).hashCode();
			else              h+=1;
			}
		return(h);
		}
	
	if (o instanceof String) 
		{
		String s = (String) o;
		int h = 0;
		// A String hashes as 13 times the sum of its chars, e.g. "ab" gives 13*(97+98)=2535.
		for (int i=0, len=s.length(); i<len; h+=s.charAt(i++));
		return(13*h);
		}
	
	return (o.hashCode());
	}

public boolean isEmpty() 
	{ 
	return(size()==0); 
	}

public synchronized Enumeration keys() 
	{
	// Keys come back in insertion order; a replaced key keeps its first position.
	return( new ValuesEnumerator(orderedKeys));
	}
/**
 * For testing....
 * */
 
public static void main(String args[])
	{
	Values v = new Values();
	Values b = new Values();
	b.put("1","one");
	v.put("b",b);
	System.out.println("1) " +v.getNode("/b/1"));
	System.out.println("2) " +v.getNode("b/1"));

	v.putNode("b/x","xval");
	v.putNode("c/x","xval");
	v.putNode("/c/y","yval");
	v.putNode("/c/z","zval");
	v.putNode("/c/a/b/c","abc");

	System.out.println("--( "+v+" )--");
	
	}

private boolean match(Object o1, Object o2) 
	{	
	if ((o1 == null) || (o2 == null)) 
		{
		if (o1 == o2) return (true); else return(false);
		}
	
	// Values of different classes never match, even if their equals would accept each other;
	// arrays match element by element.
	if ((o1.getClass() != o2.getClass()))  return(false);
	if (o1 instanceof Object[]) return(match((Object[])o1 ,(Object[])o2));
	return(o1.equals(o2));	
	}

private boolean match(Object o1[], Object o2[]) 
	{
	if (o1.length != o2.length) return(false);
	
	for (int i=0; i<o1.length; i++) 
		{	
		if (!match( o1[i] ,o2[i])) return(false);		
		}
	
	return(true);
	}

public synchronized Object put(Object v) 
	{ 
	// Unkeyed values get generated keys "__0", "__1" and so on from nextNum.
	return (put("__"+(nextNum++), v)); 
	}

public Object put(String key, int val) 
	{ 
	return(put(key,Integer.toString(val))); 
	}

public Object put(String key, long val) 
	{ 
	return(put(key,Long.toString(val))); 
	}

public synchronized Object put(String key, Object val) 
	{
	Object o;
	if (val==null) 
		{
		o = hash.put((Object)key,(Object)NullObject.getNullObject());
		} else {
		o = hash.put((Object)key,val);
		}
	// A null previous value means the key is new, so it is appended to the order; otherwise it
	// keeps its position. The returned previous value may be the null placeholder itself.
	if (o==null) 
		{
		orderedKeys.addElement(key); 
		} else 
		{
		orderedKeys.setElementAt(key,orderedKeys.indexOf(key));
		}

	return(o);
	}

public Object putNode(String node, Object value) 
	{
	if (node == null || node.length()==0) return(null);
	StringTokenizer st = new StringTokenizer(node, "/");
	Values nextVal = this;
	Object next = null;

	while (st.hasMoreTokens() )
		{
		int iPos,iePos;
		int index = -1;
		boolean array = false;
		String t = st.nextToken(); 
		// The last segment is stored directly, without any index parsing, in the current Values;
		// e.g. "c/a/b/c" creates c, a and b as nested Values, then stores the value under "c" in
		// b.
		if (!st.hasMoreTokens())
			{
			nextVal.put(t,value);
			break;
			}
		
		if ((iPos=t.indexOf('['))>0)
			{
			iePos = t.indexOf(']',iPos);
			index = Integer.parseInt(t.substring(iPos+1,iePos));
			t = t.substring(0,iPos);
			array = true;
			}
				
		if ((next = nextVal.get(t)) == null) 
			{
			if (array) 
				{
				// A missing indexed segment becomes a Values array of length index+1 with only
				// that slot filled, e.g. "x[2]" gives three slots with slot 2 set.
				next = new Values[Math.max(0,index+1)];
				if (index >= 0) ((Values[])next)[index] = new Values();
				} else
				next = new Values();
			nextVal.put(t,next);			
			}
		
		if ((next instanceof Object[]) && index >= 0) next = ((Object[])next)[index];
		
		if (next instanceof Values)
			{
			nextVal = (Values)next; 
			} else 
			{
			// Reaching an existing non-Values segment ends the walk without storing the value. The
			// method returns the last intermediate node reached, or null for a single-segment
			// path.
			break;
			}
    	}
	
	return(next);
	}

public synchronized Object remove(String s) 
	{ 
	orderedKeys.removeElement(s);
	// The returned value is raw, so a stored null comes back as the placeholder rather than null.
	return(hash.remove(s)); 
	}

public void removePrivate(String key) 
	{
	if (privData != null) privData.remove(key);
	}

public synchronized void renameKey(String oldKey, String newKey) 
	{
	if (!this.containsKey(oldKey)) return;
	// Any existing newKey entry is dropped from the order and its value is overwritten. The
	// renamed key takes oldKey's position; e.g. order [a,b,c] with renameKey("c","a") becomes
	// [b,a].
	if (!oldKey.equals(newKey)) orderedKeys.removeElement(newKey);
	int idx = orderedKeys.indexOf(oldKey);
	orderedKeys.setElementAt(newKey, idx);
	Object o = hash.remove(oldKey);
	hash.put(newKey,o);	
	}

public void setPrivate(String key, Object o) 
	{
	if (privData == null) privData = new Hashtable(3);
	privData.put(key,o);
	}

public void setSortKey(String key) 
	{
	sortKey = key;
	}

public void setValue(String key, Object val) 
	{	
	put(key,val);	
	}

public int size() 
	{	
	return(orderedKeys.size());
	}

public synchronized Enumeration sortedKeys() 
	{
	// Sorting works on a snapshot array of the keys, so later changes do not affect this
	// enumeration.
	return( new SortedValuesEnumerator(getValueKeys()));
	}

public synchronized String toString() 
	{
	// have to avoid recursion when a Values contains itself.
	
	if (recurse_flag) return(" >>> Values object recursed <<< ");
    // The flag belongs to each instance, so only a Values that reaches itself again prints the
    // marker; distinct nested sets print normally.
    recurse_flag = true;
	
	StringBuffer sb = new StringBuffer(" >>>");
	
	for(Enumeration e = keys(); e.hasMoreElements(); ) 
		{
		String key =(String)e.nextElement();
		Object val = get(key);
		if (val instanceof Object[]) 
			{
			Object v[] = (Object[]) val;
			StringBuffer ab = new StringBuffer();
			for (int j=0; j<v.length; j++) 			 
				ab.append("[").append(j).append("]").append(v[j]).append(j<v.length-1?",":"");
			val = ab.toString();
			}
		sb.append(key).append("=").append(val).append(e.hasMoreElements()?", ":"");
		}
	sb.append("<<< ");
	recurse_flag = false;
	return(sb.toString());
	}

	/**
	 * Counter for the generated keys of put(Object); it only grows.
	 */
	int nextNum = 0;
    String sortKey = "name";
    private boolean recurse_flag = false;

	 /**
	  * hash holds the values; privData stays null until setPrivate first needs it.
	  */
	 Hashtable hash, privData;
	 /**
	  * Must list exactly the keys in hash, once each, since size and keys read from it.
	  */
	 List orderedKeys;
}
