package com.wm.util;

/**
 * Basic name implementation.
 * Instances are interned, so equal Names are shared.
 */
public final class Name {

	/**
	 * Internal representation of value.
	 */
    String s;

	/**
	 * When this name was created, it's hash code was calculated.
	 */
	int hash;

	/**
	 * Backing FastHash for Names.  Holds the interned instances.
	 */
	final static FastHash names = new FastHash(2003);

	/**
	 * Internal method to create a new Name.  Takes a pre-calced hashCode.
	 * 
	 * @param s
	 * @param h
	 */
	Name(String s, int h) {
		this.s = s;
		hash = h;
	}

	/**
	 * Create a name based on a String.
	 * 
	 * @param  s  value
	 */
	public static Name create(String s) {
		if (s == null)
			return null;
		
		int h = 0, l = s.length();
        
		for (int i = 0; i < l; i++)
			h = h * 37 + s.charAt(i); 
		
		Name n = (Name) names.findEntry(s, h);
		
		if (n != null)
			return n;
		else {
			n = new Name(s, h);
			
			// Synchronise on FastHash
			synchronized (names) {
				Name n2 = (Name) names.get(n);
				
				if (n2 != null)
					return n2;
				else {
					names.put(n, n);
					
					return n;
				}
			}
		}
	}

	/**
	 * Equality based on s.
	 */
	public final boolean equals(Object that) {
		return equals(that, true);
	}

	/**
	 * Test the equality of this object and the supplied object. If the object under
	 * test is a Name then only the Strings that these objects wrap are tested for
	 * equality.
	 * 
	 * @param that    Object to compare this object with.
	 * @param useCase Use case with equality check.
	 * @return true if the two objects are equivalent, false otherwise.
	 */
	public final boolean equals(Object that, boolean useCase) {
		if (this == that)
			return true;
		else if (that == null || getClass() != that.getClass())
			return false;
		else {
			if (useCase)
				return s.equals(((Name) that).s);
			else
				return s.equalsIgnoreCase(((Name) that).s);
		}
	}

	public int hashCode() {
		return hash;
	}

	/**
	 * Returns the wrapped String.
	 */
	public String toString() {
        return s;
	}


}
