/*
 * Holds a whitespace-separated list value as an array of per-item canonical values, along with the
 * original lexical text and the item type code. The setCanonicalValue overloads split the text
 * into tokens and build each item with CanonicalValue.createCanonicalValue. The overloads that
 * take an ElementNode use it only for item types 17 and 18, the codes VQName and VNotation report,
 * and otherwise fall back to the two-argument form. equals compares lists as multisets by counting
 * occurrences in toHashTable, while size and toString work from the stored text.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class VList extends CanonicalValue 
{
	
	/**
	 * Item values in token order; while this is null, equals returns false.
	 */
	CanonicalValue[] _cValueArray = null;
	/**
	 * Text exactly as passed in; toString returns it and size splits it into tokens again.
	 */
	String _lexRep = null;
    int _itemType; // primitive data type

	public boolean equals(CanonicalValue cValue) 
	{
		if (_cValueArray != null && cValue instanceof VList) 
		{
			CanonicalValue[] cArray = ((VList)cValue).getValueArray();
			
			// Lists of different lengths cannot hold the same items, so the counting is skipped.
			if (cArray == null || _cValueArray.length != cArray.length) 
				return false;
				
			Hashtable hash1 = toHashTable(_cValueArray);
			Hashtable hash2 = toHashTable(cArray);			
	
			if (hash1 == null || hash2 == null) 
				return false;
			
			// Each distinct item of the other list must appear in this one with the same count,
			// e.g. [a b a] and [b a a] both give {a=2, b=1}.
			Enumeration e = hash2.keys();
			Object key;
			
			while (e.hasMoreElements()) 
			{
				key = e.nextElement();
				
				if (!hash1.containsKey(key)) 
					return false;
				
				if (!hash1.get(key).equals(hash2.get(key))) 
					return false;
			}
			
			return true;
		} 
		else 
		{
			return false;
		}
	
	}
	
	public int getItemType() 
	{
		return _itemType;
	}
	
	public int getType() 
	{
		return 19;
	}
	
	public CanonicalValue[] getValueArray() 
	{
		return _cValueArray;
	}
	
	public void setCanonicalValue(String lexRep) throws NSException 
	{
	}

	// String version of list of Canonical Values
	public void setCanonicalValue(String lexRep, int pType) 
		throws NSException
	{
        // Default delimiters are space, tab, newline, carriage return and form feed, and runs of
        // them produce no empty items, so " 1  2 " gives two tokens.
        StringTokenizer st = new StringTokenizer(lexRep);
       	int len = st.countTokens();
       	String token = null;
       	// Sized from the token count before parsing, so the index stays within bounds.
       	_cValueArray = new CanonicalValue[len];
        int i = 0;
        try 
        {
			while(st.hasMoreTokens()) 
			{
	        	token = st.nextToken();
	        	_cValueArray[i] = CanonicalValue.createCanonicalValue(pType, token);
	        	i++;
        	}
        	// The text and item type are stored only after every token has parsed; if a token
        	// fails, they keep their prior values.
        	_lexRep = lexRep;
        	_itemType = pType;
		} 
		catch (NoSuchElementException e) 
		{
			// Rewrapped so that callers only ever see NSException.
			throw new NSException(e.toString());
		} 
		catch (NSException e) 
		{
			throw e;
		}	
	}

	public void setCanonicalValue(String lexRep, int pType, ElementNode eNode) 
		throws NSException
	{
		// QName and NOTATION items need the element node, so only these two codes build items with
		// it here.
		if (pType == 18 ||
			pType == 17)
		{
	        StringTokenizer st = new StringTokenizer(lexRep);
        	int len = st.countTokens();
        	String token = null;
        	_cValueArray = new CanonicalValue[len];
        	int i = 0;
        	try 
        	{
				while(st.hasMoreTokens()) 
				{
					token = st.nextToken();
					_cValueArray[i] = CanonicalValue.createCanonicalValue(pType, token, eNode);
					i++;
				}	
				_lexRep = lexRep;
				_itemType = pType;
			} 
			catch (NoSuchElementException e) 
			{
				throw new NSException(e.toString());
			} 
			catch (NSException e) 
			{
				throw e;
			}
        }
		else	
			setCanonicalValue(lexRep, pType);	
	}

	/**
	 * Same as the three-argument form, but qname is also passed to each item's factory call.
	 */
	public void setCanonicalValue(String lexRep, int pType, ElementNode eNode, QName qname) 
		throws NSException
	{
		if (pType == 18 ||
			pType == 17)
		{
			StringTokenizer st = new StringTokenizer(lexRep);
			int len = st.countTokens();
			String token = null;
			_cValueArray = new CanonicalValue[len];
			int i = 0;
			try 
			{
				while(st.hasMoreTokens()) 
				{
					token = st.nextToken();
					_cValueArray[i] = CanonicalValue.createCanonicalValue(pType, token, eNode, qname);
					i++;
				}	
				_lexRep = lexRep;
				_itemType = pType;
			} 
			catch (NoSuchElementException e) 
			{
				throw new NSException(e.toString());
			} 
			catch (NSException e) 
			{
				throw e;
			}		
		}
		else	
			setCanonicalValue(lexRep, pType);	
	}

	public int size() 
	{
       	if (_lexRep != null) 
       	{  
           	StringTokenizer st = new StringTokenizer(_lexRep);
           	return st.countTokens();
       	}
			// Returns -1 when the list was never set, which is distinct from the 0 of an empty
			// list.
			return -1;
	}
	
	/*
	* Part of the equals algorithm:
	* "for each value v in the unique value set of one list, 
	* the number of occurrences of that value v in one instance 
	* value is equal to the number of occurrences of that value ... 
	* in the other instance value"
	*/
	private static Hashtable toHashTable(CanonicalValue[] cArray)
	{
		if (cArray == null) 
			return null;
		
		int length = cArray.length;
		Hashtable hash = new Hashtable();
		
		int count=0;
		for (int i=0; i<length; i++) 
		{	
			// Only the first occurrence of a key counts its later duplicates. Keys come from
			// toString, matches are found with equals, and counts are stored as decimal strings,
			// e.g. [x y x] gives {x="2", y="1"}.
			if (!(hash.containsKey(cArray[i].toString()))) 
			{	
				count=0;
				String key = cArray[i].toString();
				count++;
				hash.put(key,Integer.toString(count));
				for (int j=i+1; j<length; j++)
				{			
					if (cArray[i].equals(cArray[j])) 
					{	
				    	count++;
				    	hash.put(key,Integer.toString(count));
					}	
				}
			}
		}
		
		return hash;
	}

	public String toString() 
	{
		return _lexRep;
	}

}
