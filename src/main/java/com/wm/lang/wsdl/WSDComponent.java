/*
 * Base type for WSDL model components: each subclass reports a numeric component type, a name and,
 * optionally, a QName, and may carry a free-text comment. The static helpers turn the arrays
 * passed to subclass factories into the Vector or QName-keyed Hashtable those subclasses store,
 * and copy a Hashtable's values back into an array.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class WSDComponent implements WSDLKeys {
	String _comment;
	
	public String getComment() {
		return _comment;
	}
	
	public abstract int getComponentType();
	
	public ExtendedElement getExtendedElement(QName qName) {
		return null;
	}
	
	public abstract String getName();
	
	public abstract QName getQName();
	
	public abstract boolean hasQName();
	
	/**
	 * oa needs at least hash.size() slots, or ArrayIndexOutOfBoundsException is thrown; values
	 * land in enumeration order from index 0.
	 */
	public static void hashCopyInto(Hashtable hash, Object[] oa) {
		Enumeration enumeration = hash.elements();
		int i = 0;
		while (enumeration.hasMoreElements()) {
			oa[i] = enumeration.nextElement();
			i++;
		}
	}
	
	public void setComment(String cmt) {
		_comment = cmt;
	}
	
	public void setExtendedElement(ExtendedElement ee) {
		
	}
	
	public static Hashtable toHashtable(WSDComponent[] oa) {
		Hashtable ht = new Hashtable();
    	QName qn = null;

    	// A null or empty array yields null rather than an empty table, so the lookups that use
    	// the result must cope with null.
    	if ( oa == null || oa.length <= 0)
        	return null;
               	
    	for (int i = 0; i < oa.length; i++) {
        	if (oa[i] != null) {
            	qn = oa[i].getQName();
            	if (qn != null)
               		ht.put(qn, oa[i]);
        	}
    	}

    	return ht;
	}
	
	public static Vector toVector(Object[] oa) {
		Vector vec = new Vector();
	
		// Same null-for-empty rule as toHashtable; nulls inside the array are dropped, so {a,
		// null, b} gives a Vector of size 2.
		if ( oa == null || oa.length <= 0)
			return null;
			
		for (int i = 0; i < oa.length; i++) {
			if (oa[i]!= null)
				vec.addElement(oa[i]);
		}
		
		return vec;
	}
}
